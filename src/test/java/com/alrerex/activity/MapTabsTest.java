/*
 * Tests the map and list tabs end to end through CSTabActivity, with Host.prepare supplying the
 * server, permissions and device location in each test. Each test calls open to build a fresh tab
 * screen on the wanted tab. open stores that tab's MapActivityGroup in group, which later steps
 * use to start children and to feed in drawer results. Report fetches run as AsyncTasks on worker
 * threads, so every step that starts one is followed by untilFetched, which polls the static task
 * field that MapScreen keeps. Dialogs and started activities are read from Robolectric's shadows.
 */
package com.alrerex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.alrerex.Host;
import com.alrerex.entity.IssueEntity;
import com.alrerex.network.HttpMultipartRequest;
import com.alrerex.utility.HTTPCalls;
import com.alrerex.utility.JSONParser;
import com.alrerex.utility.Utility;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.syvonor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The My City and My Reports tabs (MapActivityGroup hosting MapScreen) and the report detail, as
 * a user reaches them through the tab screen, against the stand-in reporting server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTabsTest {

	/**
	 * Set by each test from Host.prepare; author needs it to reach the preferences.
	 */
	private Application app;
	/**
	 * tabs and group are both set by open; a second call to open replaces them.
	 */
	private CSTabActivity tabs;
	private MapActivityGroup group;

	@Test
	public void myCityFindsReportsNearTheDeviceAndNearATypedAddress() throws Exception {
		app = Host.prepare();
		author("Zoe", "Keeper", "zoe@example.org");
		// This report is placed far from the device fix at LAT/LNG. It must be missing from the
		// nearby list and appear only after the address search below.
		String zooId = send(issue("2", "Graffiti", "Tags on the zoo gate", "37.7331", "-122.5029", ""));
		// Gives this report a picture, which the search result later shows as a thumbnail.
		upload(zooId);

		// The list view, as last chosen on the My Reports tab, which shares that choice.
		Utility.CURRENT_VIEW_MYREPORTS = "List";
		MapScreen city = open("MyCity");
		List<Integer> near = ids(city);
		// Reports 1, 2 and 3 come from the server's own data near the device.
		assertTrue(near.containsAll(Arrays.asList(1, 2, 3)));
		assertFalse(near.contains(Integer.valueOf(zooId)));
		assertShown(city, R.id.ListViewContent);
		// The list content is shown first because the view choice is shared with My Reports, and
		// the adapter holds one row per id.
		assertEquals(near.size(), ((ListView) city.findViewById(R.id.Issuelistview)).getAdapter().getCount());
		// Switching to the map may start a fetch; untilFetched waits for it before the markers are
		// counted.
		city.findViewById(R.id.mapviewtab).performClick();
		untilFetched();
		assertShown(city, R.id.mapViewContent);
		assertEquals(near.size(), markers(city));

		city.findViewById(R.id.optionstab).performClick();
		((EditText) city.findViewById(R.id.optionsDrawerAddressEntry)).setText("1 Zoo Rd");
		// Submitting the typed address searches around it instead of around the device, so only
		// the report sent above is found: one marker and one row.
		city.findViewById(R.id.optionsDrawerSubmitButton).performClick();
		untilFetched();
		assertEquals(1, markers(city));
		assertEquals(Arrays.asList(Integer.valueOf(zooId)), ids(city));
		assertNotNull(((IssueEntity) city.listAdapter.getItem(0)).ThumbnailImage);

		// Back to the reports near the device, from the drawer.
		city.findViewById(R.id.optionstab).performClick();
		city.findViewById(R.id.optionsUseCurrentLocation).performClick();
		untilFetched();
		// Choosing the current location closes the drawer and brings back exactly the earlier
		// list, in the same order.
		assertFalse(((SlidingDrawer) city.findViewById(R.id.optionsDrawer)).isOpened());
		assertEquals(near, ids(city));
	}

	@Test
	public void myCityKeepsItsModeWhenItsRecreatedIntentHoldsANewString() throws Exception {
		app = Host.prepare();
		MapScreen city = open("MyCity");
		// As when the system recreates the screen from a parcel: the extra is a new string.
		group.startChildActivity("MyCity", new Intent(city.getIntent()).putExtra("MapType", new String("MyCity")));
		untilFetched();
		// The new front child was started with an equal but new string, and it must still have the
		// options tab that open's My City screen had. This shows the mode was taken from the
		// string's content.
		assertNotNull(current("MyCity").findViewById(R.id.optionstab));
	}

	@Test
	public void aFetchThatCancelsARunningOneLeavesNoLoadingDialogOnScreen() throws Exception {
		app = Host.prepare();
		MapScreen city = open("MyCity");
		// The first click starts a fetch. Its task is captured before the second click starts
		// another fetch that cancels it.
		city.findViewById(R.id.refreshButton).performClick();
		AsyncTask<?, ?, ?> first = fetch();
		city.findViewById(R.id.refreshButton).performClick();
		// Waiting on the first task, then on the latest one, covers both the cancelled fetch and
		// the finishing fetch before the dialogs are checked.
		Host.until(() -> first.getStatus() == AsyncTask.Status.FINISHED);
		untilFetched();
		// Every dialog ever shown must now be closed, so a cancelled fetch must not leave its
		// loading dialog open.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
	}

	@Test
	public void myReportsRefreshMergesTheUsersReportsFromTheServer() throws Exception {
		app = Host.prepare();
		author("Rita", "Refresh", "rita@example.org");
		// Sent from elsewhere, more than the widest map view away; the server knows it, the phone not.
		String farId = send(issue("6", "Other", "Fallen tree on the county road", "38.6000", "-121.5000", ""));
		// Sent from this phone and stored as the report form stores it, without a status yet.
		IssueEntity here = issue("1", "Pothole", "Pothole at the library steps", "37.7790", "-122.4160",
				"2013-07-01T10:00:00");
		here.IssueId = Integer.parseInt(send(here));
		// Only this report is stored on the phone, so before the refresh the list has one row.
		Utility.DATABASE.createReport(here);

		MapScreen mine = open("MyReport");
		assertEquals(1, mine.listAdapter.getCount());
		// One report: the map around it.
		assertCentre(mine, -122.4160, 37.7790);

		mine.findViewById(R.id.refreshButton).performClick();
		untilFetched();
		// Refresh adds the server's other report for this user and fills in the local report's
		// status. The stored order is the local report first, then the one sent from elsewhere.
		ArrayList<IssueEntity> stored = Utility.DATABASE.getAllMyReports();
		assertEquals(2, stored.size());
		assertEquals(here.IssueId, stored.get(0).IssueId);
		assertEquals("Open", stored.get(0).StatusType);
		assertEquals(Integer.parseInt(farId), stored.get(1).IssueId);
		assertEquals(2, mine.listAdapter.getCount());
		assertEquals(2, markers(mine));
		// Several reports spread wider than the widest view: that view around the last (oldest) one.
		assertCentre(mine, -121.5, 38.6);

		// The report from the server has no picture on this phone: its tap shows the no-image picture.
		detail(mine, 1, "Fallen tree on the county road").findViewById(R.id.IssueImage).performClick();
		// The tap asks the tab screen to start FullIssueImage. untilStarted pops started intents
		// until that one appears.
		untilStarted(FullIssueImage.class);
	}

	@Test
	public void pendingDraftsComeFirstNewestFirstThenTheSubmittedOnes() throws Exception {
		app = Host.prepare();
		author("Paul", "Pending", "paul@example.org");
		// Drafts are only saved on the phone and never sent, so they have no server id.
		draft(issue("1", "Pothole", "Old draft", "37.7760", "-122.4180", "2013-07-01T08:00:00"));
		draft(issue("1", "Pothole", "New draft", "37.7761", "-122.4181", "2013-07-02T08:00:00"));
		for (String[] r : new String[][] { { "Older report", "2013-06-01T08:00:00" },
				{ "Newer report", "2013-06-02T08:00:00" } }) {
			IssueEntity sent = issue("3", "Streetlight Out", r[0], "37.7770", "-122.4170", r[1]);
			sent.IssueId = Integer.parseInt(send(sent));
			Utility.DATABASE.createReport(sent);
		}

		MapScreen mine = open("MyReport");
		// Drafts come first, newest first, then the submitted reports, newest first. The
		// instructions for pending reports show because drafts exist.
		assertEquals(Arrays.asList("New draft", "Old draft", "Newer report", "Older report"), descriptions(mine));
		assertShown(mine, R.id.pendingReportsInstructions);

		// The last row is the second submitted report.
		ReportDetailScreen detail = detail(mine, 3, "Older report");
		// Row 3 minus the two draft rows gives position 1 among the submitted reports, with Newer
		// report at 0. The default of -9 would show that the extra is missing.
		assertEquals(1, detail.getIntent().getIntExtra("#myReportPosition", -9));
		detail.findViewById(R.id.BackButton).performClick();

		// A draft row offers the pending-report drawer instead.
		tap((MapScreen) current("MyReport"), 1);
		Intent drawer = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(DrawerScreen.class.getName(), drawer.getComponent().getClassName());
		// The drawer is opened with request code 34, which the next test passes back to the
		// group's onActivityResult together with the chosen action.
		assertEquals(34, drawer.getIntExtra("DrawerSequence", 0));
	}

	@Test
	public void pendingDraftsAreEditedAndSubmittedOneOrAllSkippingIncompleteOnes() throws Exception {
		app = Host.prepare();
		author("Sam", "Submit", "sam@example.org");
		draft(issue("5", "Abandoned Vehicle", "Van parked for weeks", "37.7765", "-122.4175", "2013-07-01T08:00:00"));
		draft(issue("4", "Illegal Dumping", "", "37.7766", "-122.4176", "2013-07-02T08:00:00"));
		draft(issue("1", "Pothole", "Pothole by the bus stop", "37.7767", "-122.4177", "2013-07-03T08:00:00"));
		MapScreen mine = open("MyReport");

		// Rows: pothole, dumping (no description), van. Edit opens the form with the draft.
		tap(mine, 1);
		// Feeds the drawer's answer straight to the group, as if the drawer opened for row 1 had
		// finished with this action.
		group.onActivityResult(34, Activity.RESULT_OK, new Intent().putExtra("Action", 11));
		Intent form = shadowOf((Activity) tabs).getNextStartedActivity();
		// Other activities may have been started first. Each call pops one intent, and running out
		// gives null, which throws.
		while (!ReportingScreen.class.getName().equals(form.getComponent().getClassName())) {
			form = shadowOf((Activity) tabs).getNextStartedActivity();
		}
		assertEquals("Illegal Dumping", form.getStringExtra("IssueReportType"));
		// Row 1 is the draft at index 1 of PENDING_REPORTS, so the form is bound to that draft's
		// id.
		assertEquals(Utility.PENDING_REPORTS.get(1).Id, form.getIntExtra("PendingId", 0));

		// Submit one: the pothole.
		tap(mine, 0);
		group.onActivityResult(34, Activity.RESULT_OK, new Intent().putExtra("Action", 12));
		// The wait ends when the pothole is stored as a sent report and the latest dialog, the
		// sending progress, has closed.
		Host.until(() -> Utility.DATABASE.getAllMyReports().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		// Submit all: the van is sent, the dumping draft is skipped and said so.
		tap(mine, 0);
		group.onActivityResult(34, Activity.RESULT_OK, new Intent().putExtra("Action", 6));
		// The alert tells the user that drafts were skipped; the dumping draft is the only one
		// without a description.
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.alert_pending_incomplete)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		assertEquals(Arrays.asList("Illegal Dumping"), types(Utility.DATABASE.getAllPendingReports()));
		ArrayList<IssueEntity> sent = Utility.DATABASE.getAllMyReports();
		// The sent order follows the order of submission: the pothole on its own first, then the
		// van.
		assertEquals(Arrays.asList("Pothole", "Abandoned Vehicle"), types(sent));
		for (IssueEntity report : sent) {
			// Each stored report's description is checked against the server's copy, fetched by
			// id.
			IssueEntity onServer = JSONParser.parseReportDetails(
					HTTPCalls.GetReportDetailByID(String.valueOf(report.IssueId)), app);
			assertEquals(report.Description, onServer.Description);
		}
		// The remaining draft's empty description comes first, then the sent reports newest first
		// by DateCreated: the pothole, then the van.
		assertEquals(Arrays.asList("", "Pothole by the bus stop", "Van parked for weeks"), descriptions(mine));
	}

	@Test
	public void reportDetailShowsTheReportAndCountsAVote() throws Exception {
		app = Host.prepare();
		MapScreen city = open("MyCity");
		// The report's marker: a tap shows its callout, a tap on the callout opens the detail.
		MapView map = loadedMap(city);
		IssueEntity report = (IssueEntity) city.listAdapter.getItem(ids(city).indexOf(2));
		// Map points take longitude as x and latitude as y; the result is the screen position
		// where report 2's marker is drawn.
		Point at = map.toScreenPoint(new Point(Double.parseDouble(report.Longitude), Double.parseDouble(report.Latitude)));
		map.getOnSingleTapListener().onSingleTap((float) at.getX(), (float) at.getY());
		assertTrue(map.getCallout().isShowing());
		// Lets the callout's pending layout and posted work run before its content is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((View) map.findViewById(R.id.callout_title).getParent()).performClick();
		// The callout click starts the detail as the group's new front child.
		ReportDetailScreen detail = (ReportDetailScreen) current("MyCity");
		View screen = detail.getWindow().getDecorView();
		Host.until(() -> Host.texts(screen).toString().contains("Assigned to the graffiti abatement team."));
		List<String> texts = Host.texts(screen);
		assertTrue(texts.containsAll(Arrays.asList("Graffiti", app.getString(R.string.label_issue_id, 2),
				"In Progress", "Graffiti on the bus shelter facing Market Street.")));
		assertTrue(texts.toString().contains("1390 Market St"));
		assertTrue(texts.toString().contains(app.getString(R.string.label_date_created) + " Jun"));
		// Read after the detail has loaded, from the static REPORT_DETAILS that the detail screen
		// fills.
		int votes = Utility.REPORT_DETAILS.Votes;

		detail.findViewById(R.id.ThumbsUpImage).performClick();
		// The shown count must rise by one, and the server's count read below must agree with it.
		Host.until(() -> Host.texts(screen).contains("+" + (votes + 1)));
		assertEquals(votes + 1, JSONParser.parseReportDetails(HTTPCalls.GetReportDetailByID("2"), app).Votes);

		detail.findViewById(R.id.IssueImage).performClick();
		untilStarted(FullIssueImage.class);

		detail.findViewById(R.id.BackButton).performClick();
		assertTrue(current("MyCity") instanceof MapScreen);
		untilFetched();
		// Going back from the group's first child leaves this tab for the new-report tab.
		group.back();
		assertEquals(Utility.TAB_INDEX_NEW_REPORT, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void aCityReportWhoseDetailCannotBeFetchedShowsItsListEntry() throws Exception {
		app = Host.prepare();
		MapScreen city = open("MyCity");
		IssueEntity report = (IssueEntity) city.listAdapter.getItem(0);
		Utility.URL_GETREPORT = "http://127.0.0.1:9/GetReport"; // nothing listens there
		tap(city, 0);
		ReportDetailScreen detail = (ReportDetailScreen) current("MyCity");
		// The fetch by id fails, so the detail must fall back to the text of the list entry it was
		// opened from.
		Host.until(() -> Host.texts(detail.getWindow().getDecorView()).contains(report.Description));
	}

	@Test
	public void currentLocationMovesTheLocationMapToAnAccurateFix() throws Exception {
		app = Host.prepare();
		EditLocationScreen location = Robolectric.buildActivity(EditLocationScreen.class,
				new Intent(app, EditLocationScreen.class).putExtra("CreateLocation", true)).setup().get();
		// Done becomes enabled once the screen is ready, and the drawer result is sent only after
		// that.
		Host.until(() -> location.findViewById(R.id.instructionsButtonDone).isEnabled());
		// "Use current location" in the drawer, then the GPS gets a fix 10 m wide across town.
		shadowOf(location).callOnActivityResult(32, Activity.RESULT_OK, new Intent().putExtra("Action", 8));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.7840);
		fix.setLongitude(-122.4070);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// The fix goes to this activity's own location manager, which Host gave the starting fix;
		// the new fix is 10 m accurate.
		shadowOf((LocationManager) location.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		Point centre = ((MapView) location.findViewById(R.id.mapView)).getCenter();
		// The new latitude differs from LAT by about 0.009, far beyond the 1e-3 tolerance, so the
		// map must have moved to the new fix.
		assertEquals(37.7840, centre.getY(), 1e-3);
		assertEquals(-122.4070, centre.getX(), 1e-3);
	}

	/**
	 * Builds the tab screen, switches to a map tab and waits for its reports.
	 */
	private MapScreen open(String mapType) throws Exception {
		// Builds a new tab screen on each call; the tab's group is then looked up by map type in
		// MapActivityGroup.group.
		tabs = Robolectric.buildActivity(CSTabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTab(mapType.equals("MyCity") ? Utility.TAB_INDEX_MY_CITY : Utility.TAB_INDEX_MY_REPORTS);
		group = (MapActivityGroup) MapActivityGroup.group.get(mapType);
		untilFetched();
		return (MapScreen) current(mapType);
	}

	/** The group's child in front, given the parent Robolectric keeps apart from the one LocalActivityManager sets. */
	private static Activity current(String mapType) {
		TabActivityGroup group = MapActivityGroup.group.get(mapType);
		Activity child = group.getLocalActivityManager().getCurrentActivity();
		shadowOf(child).setParent(group);
		return child;
	}

	/** Waits until the map screens' last report fetch has finished. */
	private static void untilFetched() throws Exception {
		// Null means no fetch was ever started. fetch is read twice, so a task started between the
		// two reads is the one judged.
		Host.until(() -> fetch() == null || fetch().getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The map screens' last report fetch. */
	private static AsyncTask<?, ?, ?> fetch() {
		try {
			Field task = MapScreen.class.getDeclaredField("getReportsHttp");
			task.setAccessible(true);
			// The field is static, hence get(null); a missing or renamed field fails the test as
			// an IllegalStateException.
			return (AsyncTask<?, ?, ?>) task.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the detail of a My Reports row and waits until it shows the text. */
	private static ReportDetailScreen detail(MapScreen mine, int row, String shown) throws Exception {
		tap(mine, row);
		ReportDetailScreen detail = (ReportDetailScreen) current("MyReport");
		Host.until(() -> Host.texts(detail.getWindow().getDecorView()).contains(shown));
		return detail;
	}

	/** Waits until the tab screen is asked to start the activity. */
	private void untilStarted(Class<? extends Activity> activity) throws Exception {
		Host.until(() -> {
			// Each poll pops one started intent, so intents started before the wanted one are
			// dropped on the way.
			Intent next = shadowOf((Activity) tabs).getNextStartedActivity();
			return next != null && activity.getName().equals(next.getComponent().getClassName());
		});
	}

	private static void tap(MapScreen screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.Issuelistview);
		// No row view is passed; the position and the id are both the row index.
		list.performItemClick(null, row, row);
	}

	private static List<Integer> ids(MapScreen screen) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < screen.listAdapter.getCount(); i++) {
			ids.add(((IssueEntity) screen.listAdapter.getItem(i)).IssueId);
		}
		return ids;
	}

	private static List<String> descriptions(MapScreen screen) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < screen.listAdapter.getCount(); i++) {
			texts.add(((IssueEntity) screen.listAdapter.getItem(i)).Description);
		}
		return texts;
	}

	private static List<String> types(List<IssueEntity> reports) {
		List<String> types = new ArrayList<String>();
		for (IssueEntity report : reports) {
			types.add(report.ReportType);
		}
		return types;
	}

	private static int markers(MapScreen screen) {
		MapView map = (MapView) screen.findViewById(R.id.mapView);
		// Layer 1 holds the report markers, one graphic per report.
		return ((GraphicsLayer) map.getLayers()[1]).getGraphics().length;
	}

	private static void assertShown(MapScreen screen, int id) {
		assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		// The list and map contents exclude each other; for the pending instructions, only their
		// own visibility is checked.
		int other = id == R.id.mapViewContent ? R.id.ListViewContent : R.id.mapViewContent;
		if (id != R.id.pendingReportsInstructions) {
			assertEquals(View.GONE, screen.findViewById(other).getVisibility());
		}
	}

	/** The screen's map, once it has loaded on its worker thread and the screen takes taps on it. */
	private static MapView loadedMap(MapScreen screen) throws Exception {
		MapView map = (MapView) screen.findViewById(R.id.mapView);
		// The map loads on a worker thread, so all three conditions are polled until they hold
		// together.
		Host.until(() -> map.isLoaded() && map.getExtent() != null && map.getOnSingleTapListener() != null);
		return map;
	}

	private static void assertCentre(MapScreen screen, double x, double y) throws Exception {
		Envelope extent = loadedMap(screen).getExtent();
		// The loaded map centres on whole pixels of its tile level and fits the width to its view.
		assertEquals(x, extent.getCenter().getX(), 0.05);
		assertEquals(y, extent.getCenter().getY(), 0.05);
	}

	/** The user's details as the report form saves them. */
	private void author(String first, String last, String email) {
		// commit writes synchronously, so the values are stored before the report is sent.
		app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("FirstName", first)
				.putString("LastName", last).putString("Email", email).commit();
	}

	private static IssueEntity issue(String typeId, String type, String description, String lat, String lng,
			String created) {
		IssueEntity issue = new IssueEntity();
		issue.ReportTypeId = typeId;
		issue.ReportType = type;
		issue.Description = description;
		issue.Latitude = lat;
		issue.Longitude = lng;
		// The landmark is always empty; the description and the date are used as given, even when
		// they are empty.
		issue.Landmark = "";
		issue.DateCreated = created;
		return issue;
	}

	/** Sends a report as the report form does; returns the server's id. */
	private String send(IssueEntity issue) {
		// The id comes back as a string; callers parse it with Integer.parseInt where an int is
		// needed.
		return JSONParser.parseThreeOneOne(HTTPCalls.createThreeOneOne(app, issue), app);
	}

	/** Saves a draft as "save for later" does. */
	private static void draft(IssueEntity issue) {
		// The list of pictures is empty, so the draft has none.
		Utility.DATABASE.savePendingReport(issue, new ArrayList<Uri>());
	}

	/** Adds a picture to a report as the report form's upload does. */
	private static void upload(String reportId) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 64 by 48 all-black JPEG made in memory is enough for the thumbnail check.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Hashtable<String, String> data = new Hashtable<String, String>();
		// The request travels as the text part named xml, carrying the app key and this report's
		// id; Output asks for a JSON reply.
		data.put("xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?><CsRequest><ApiAuthKey>" + Utility.APP_KEY
				+ "</ApiAuthKey><ApiRequestType>CreateReportTypeMedia</ApiRequestType><ApiRequestVersion>1"
				+ "</ApiRequestVersion><ReportId>" + reportId + "</ReportId><MediaType>IMAGE</MediaType>"
				+ "<MediaExtension>JPG</MediaExtension></CsRequest>");
		data.put("Output", "Json");
		// The picture is the file part named image; send throws if the upload fails, which fails
		// the test.
		new HttpMultipartRequest(Utility.URL_CREATEREPORTMEDIA, data, "image", "issue_image.jpg",
				"application/octet-stream", new ByteArrayInputStream(jpeg.toByteArray())).send();
	}
}
