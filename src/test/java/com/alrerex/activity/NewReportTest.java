/*
 * Drives the report flow under Robolectric, which launches nothing itself. A screen's
 * started-for-result intent is taken with next(), the matching activity is built from it and
 * clicked through, and its result goes back to the caller with returnResult, so steps must follow
 * the order the app starts them. MediaStoreProvider is registered before each test so captured
 * media get content URIs backed by files. Screens share state through Utility statics (media
 * lists, REPORT_DETAILS, DATABASE, the report flags), which tests read after submit and tearDown
 * resets. The other tests start one screen directly and check a single step.
 */
package com.alrerex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrerex.Host;
import com.alrerex.entity.IssueEntity;
import com.alrerex.utility.HTTPCalls;
import com.alrerex.utility.JSONParser;
import com.alrerex.utility.Utility;
import com.esri.android.map.MapView;
import com.syvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The New Report tab's job: from "Report an issue" to a report on the server, and the ways it
 * stops short (validation, a failed submit, save for later).
 */
@RunWith(RobolectricTestRunner.class)
public class NewReportTest {

	/**
	 * Typed into the location drawer's address entry; the form later must show this text in its
	 * address field before the test goes on.
	 */
	private static final String ADDRESS = "845 Market St";

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Routes the app's insert, query and stream calls on media store URIs to
		// MediaStoreProvider; it is set up per test because each test gets a fresh application.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		// A process starts with these off; the sandbox keeps statics from test to test.
		Utility.REPORT_SUBMITTED = false;
		Utility.REPORT_SAVED = false;
	}

	@Test
	public void photoReportReachesTheServerAndMyReports() throws Exception {
		// setup() runs create, start, resume and visible; the tab host's current local activity is
		// the home screen that starts each step.
		ActivityController<CSTabActivity> tabs = Robolectric.buildActivity(CSTabActivity.class).setup();
		ReportIssueHomeScreen home = (ReportIssueHomeScreen) tabs.get().getLocalActivityManager().getCurrentActivity();

		// Report an issue → create media → take a photo
		home.findViewById(R.id.reportanissuebutton).performClick();
		// The drawer's intent is the first thing the Report button starts; each next() call
		// removes the entry it returns.
		IntentForResult drawer = next(home);
		// The drawer presses createMedia, then createImageButton, and finishes; its result tells
		// home which media to ask for.
		Activity media = drawer(drawer.intent, R.id.createMedia, R.id.createImageButton);
		returnResult(home, drawer, media);

		IntentForResult cameraStart = next(home);
		assertEquals(CameraScreen.class.getName(), cameraStart.intent.getComponent().getClassName());
		CameraScreen camera = Robolectric.buildActivity(CameraScreen.class, cameraStart.intent).setup().get();
		// The preview container's first child holds the Camera the screen opened, needed both for
		// the autofocus check and as the callback's camera argument.
		Camera device = ((Preview) ((ViewGroup) camera.findViewById(R.id.camerapreview))
				.getChildAt(0)).mCamera;
		camera.findViewById(R.id.cameracapturebutton).performClick();
		assertTrue(shadowOf(device).hasRequestedAutoFocus());
		// Robolectric's camera hands its picture callbacks no bytes: the test plays the sensor's JPEG.
		camera.writeImage.onPictureTaken(jpeg(1600, 1200), device);
		camera.findViewById(R.id.cameradonebutton).performClick();
		// Kept to compare with the bytes the server serves and with the Image column of the saved
		// report.
		Uri photo = shadowOf(camera).getResultIntent().getData();
		returnResult(home, cameraStart, camera);

		// The location screen: enter an address, the map moves there, Done
		IntentForResult locationStart = next(home);
		// windowFocusChanged(true) comes after setup; the drawer that the location screen then
		// starts is the next entry below.
		EditLocationScreen location = Robolectric.buildActivity(EditLocationScreen.class, locationStart.intent)
				.setup().windowFocusChanged(true).get();
		// Taken through home because next() reads one queue shared by the whole app, not the
		// location screen's own.
		IntentForResult locationDrawer = next(home);
		// The drawer presses enterAddress and its result goes to the location screen, which
		// started it.
		returnResult(location, locationDrawer, drawer(locationDrawer.intent, R.id.enterAddress));
		Host.until(() -> location.findViewById(R.id.instructionsButtonDone).isEnabled());
		((EditText) location.findViewById(R.id.optionsDrawerAddressEntry)).setText(ADDRESS);
		location.findViewById(R.id.optionsDrawerSubmitButton).performClick();
		// The address submit shows a dialog; Done is pressed only once it has closed, so the
		// returned location is the address's, checked through IssueLat below.
		Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		location.findViewById(R.id.instructionsButtonDone).performClick();
		returnResult(home, locationStart, location);

		// The report form: a type, a description, the author, Submit
		Intent formStart = next(home).intent;
		// The latitude Done returned reaches the form's intent as IssueLat; it is compared within
		// 1e-6 degrees.
		assertEquals(37.7840, formStart.getDoubleExtra("IssueLat", 0), 1e-6);
		// The tab host is paused while the form is in front; resume below lets it react to the
		// finished submit.
		tabs.pause();
		ReportingScreen form = Robolectric.buildActivity(ReportingScreen.class, formStart).setup().get();
		Spinner types = form.findViewById(R.id.IssueSpinner);
		TextView address = form.findViewById(R.id.addressText);
		// Both the report types and the address text arrive after setup, so the test waits for
		// both before choosing a type.
		Host.until(() -> types.isEnabled() && address.getText().toString().contains(ADDRESS));
		// One thumbnail: the single photo taken with the camera.
		assertEquals(1, ((ViewGroup) form.findViewById(R.id.mediaThumbs)).getChildCount());
		// Any position above 0; the validation test shows an untouched spinner counts as no type
		// chosen.
		types.setSelection(1);
		fill(form, "Deep pothole in the bike lane", "Ada", "Lovelace", "ada@example.org");
		form.findViewById(R.id.submitReportButton).performClick();
		// The form finishes only once the submit has gone through; a failed one keeps it open with
		// a dialog, as the failed-submit test shows.
		Host.until(form::isFinishing);

		// Reads the report back from the server by the id the app stored in REPORT_DETAILS, so
		// what was sent is checked, not what the form held.
		IssueEntity sent = JSONParser.parseReportDetails(
				HTTPCalls.GetReportDetailByID(String.valueOf(Utility.REPORT_DETAILS.IssueId)), form);
		assertEquals("Deep pothole in the bike lane", sent.Description);
		assertEquals(types.getItemAtPosition(1), sent.ReportType);
		assertEquals(37.7840, Double.parseDouble(sent.Latitude), 1e-6);
		// The served image must equal the photo written through MediaStoreProvider byte for byte,
		// so it was uploaded neither recompressed nor cut short.
		try (InputStream served = new URL(sent.ImageUrl).openStream();
				InputStream taken = form.getContentResolver().openInputStream(photo)) {
			assertArrayEquals(taken.readAllBytes(), served.readAllBytes());
		}
		// Submit also records the report locally, under the server's id and pointing at the
		// photo's content URI.
		ArrayList<IssueEntity> mine = Utility.DATABASE.getAllMyReports();
		assertEquals(1, mine.size());
		assertEquals(Utility.REPORT_DETAILS.IssueId, mine.get(0).IssueId);
		assertEquals(photo.toString(), mine.get(0).Image);

		tabs.resume();
		// Resuming after a submit switches the tab host to My Reports.
		assertEquals(Utility.TAB_INDEX_MY_REPORTS, tabs.get().getTabHost().getCurrentTab());
	}

	// The in-app camera

	@Test
	public void theCaptureButtonWritesTheTurnedPictureAlone() throws Exception {
		// Started with no intent; capture still writes the picture to the file named in
		// mImageFilename.
		CameraScreen camera = Robolectric.buildActivity(CameraScreen.class).setup().get();
		Camera device = ((Preview) ((ViewGroup) camera.findViewById(R.id.camerapreview)).getChildAt(0)).mCamera;
		camera.findViewById(R.id.cameracapturebutton).performClick();
		camera.writeImage.onPictureTaken(jpeg(1600, 1200), device);
		// The file name is private, so reflection reads it.
		Field file = CameraScreen.class.getDeclaredField("mImageFilename");
		file.setAccessible(true);
		byte[] written = Files.readAllBytes(Paths.get((String) file.get(camera)));
		// One JPEG: its first end-of-image marker is the file's last two bytes.
		int end = 2;
		// The scan starts at the first byte pair and stops at the first FF D9; a file holding a
		// second JPEG after the first would stop short of its length.
		while (!(written[end - 2] == (byte) 0xFF && written[end - 1] == (byte) 0xD9)) {
			end++;
		}
		assertEquals(written.length, end);
	}

	@Test
	public void eachMediaActionAsksForItsMediaAndTheResultGoesToItsListByPath() throws Exception {
		// Request code 30 carrying Action 2 to 5 plays the drawer's answer; each must make home
		// start exactly one request, with code 1.
		ReportIssueHomeScreen home = Robolectric.buildActivity(ReportIssueHomeScreen.class).setup().get();
		String[] asked = new String[4];
		for (int action = 2; action <= 5; action++) {
			shadowOf(home).callOnActivityResult(30, Activity.RESULT_OK, new Intent().putExtra("Action", action));
			IntentForResult request = next(home);
			assertEquals(1, request.requestCode);
			Intent wanted = request.intent;
			// A chooser is reduced to its inner intent's MIME type, another action to that action,
			// and an intent with no action to its RecordVideo flag, so one array can compare all
			// four.
			asked[action - 2] = Intent.ACTION_CHOOSER.equals(wanted.getAction())
					? wanted.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType()
					: wanted.getAction() != null ? wanted.getAction() : "RecordVideo=" + wanted.getBooleanExtra("RecordVideo", false);
		}
		// So actions 2 to 5 ask, in turn, for in-app video capture (no action, RecordVideo true),
		// the sound recorder, an image pick and a video pick.
		assertArrayEquals(new String[] { "RecordVideo=true", MediaStore.Audio.Media.RECORD_SOUND_ACTION, "image/*", "video/*" },
				asked);

		// Results return with code 1; the first three are media store paths for video, audio and
		// images, and the last is a document URI with an encoded id.
		for (String path : new String[] { "video/media/7", "audio/media/8", "images/media/9", "document/image%3A10" }) {
			shadowOf(home).callOnActivityResult(1, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/" + path)));
			IntentForResult location = next(home);
			assertEquals(EditLocationScreen.class.getName(), location.intent.getComponent().getClassName());
			// Every media result, whatever its kind, moves on to the location screen with
			// CreateLocation set.
			assertTrue(location.intent.getBooleanExtra("CreateLocation", false));
		}
		// Each list holds exactly its own path; the document URI is in none of these three.
		assertEquals("[content://media/external/video/media/7]", Utility.REPORT_MEDIA_VIDEOS.toString());
		assertEquals("[content://media/external/audio/media/8]", Utility.REPORT_MEDIA_AUDIO.toString());
		assertEquals("[content://media/external/images/media/9]", Utility.REPORT_MEDIA_IMAGES.toString());
	}

	@Test
	public void aSoundClipAddedOnTheFormGoesWithTheReportsMedia() throws Exception {
		ReportingScreen form = form();
		Uri clip = Uri.parse("content://media/external/audio/media/81");
		// On the form, code 1 with an audio URI adds it to the same static list home fills, so the
		// clip goes with the report.
		shadowOf(form).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(clip));
		assertTrue(Utility.REPORT_MEDIA_AUDIO.contains(clip));
	}

	@Test
	public void submitNamesEveryMissingOrWrongFieldInOneDialogAndSendsNothing() throws Exception {
		ReportingScreen form = form();
		// Counted first, so the last check shows that no report reached the server.
		int sent = sentFrom(form);
		form.findViewById(R.id.submitReportButton).performClick();
		// All five problems come in one message, one per line in this order; trim drops the
		// trailing newline.
		assertEquals(String.join("\n", form.getString(R.string.alert_missing_report_type),
				form.getString(R.string.alert_missing_description), form.getString(R.string.alert_first_name_required),
				form.getString(R.string.alert_last_name_required), form.getString(R.string.alert_email_required)),
				message().trim());

		((Spinner) form.findViewById(R.id.IssueSpinner)).setSelection(2);
		// Only the email is wrong now: it has no dot after the @, and the dialog names that one
		// problem alone.
		fill(form, "Tagged wall", "Ada", "Lovelace", "ada@example");
		form.findViewById(R.id.submitReportButton).performClick();
		assertEquals(form.getString(R.string.alert_email_invalid), message().trim());

		assertEquals(sent, sentFrom(form));
		assertTrue(Utility.DATABASE.getAllMyReports().isEmpty());
	}

	@Test
	public void failedSubmitOffersTryAgainOrSaveAndSaveKeepsADraft() throws Exception {
		ReportingScreen form = form();
		((Spinner) form.findViewById(R.id.IssueSpinner)).setSelection(3);
		fill(form, "Lamp dark all night", "Ada", "Lovelace", "ada@example.org");
		int sent = sentFrom(form);
		// The server URL is a static, so it is swapped for a local port where no connection
		// succeeds and restored in finally, before it can leak into later tests.
		String server = Utility.URL_CREATETHREEONEONE;
		Utility.URL_CREATETHREEONEONE = "http://127.0.0.1:9/CreateThreeOneOne"; // nothing listens there
		try {
			form.findViewById(R.id.submitReportButton).performClick();
			// The network error dialog appears only after the failed request, hence the wait.
			Host.until(() -> message().equals(form.getString(R.string.alert_network_error_on_submit)));
			AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(form.getString(R.string.alert_try_again),
					failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			// The negative button, beside Try Again, saves the report as a draft and closes the
			// form; idle runs what the click posted.
			failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Utility.URL_CREATETHREEONEONE = server;
		}
		assertTrue(form.isFinishing());
		assertEquals(sent, sentFrom(form));
		assertTrue(Utility.DATABASE.getAllMyReports().isEmpty());
		ArrayList<IssueEntity> drafts = Utility.DATABASE.getAllPendingReports();
		assertEquals(1, drafts.size());
		assertEquals("Lamp dark all night", drafts.get(0).Description);
	}

	@Test
	public void saveForLaterKeepsAPendingReport() throws Exception {
		ReportingScreen form = form();
		Spinner types = form.findViewById(R.id.IssueSpinner);
		types.setSelection(2);
		// Author fields are left empty: save for later does not check them as submit does.
		fill(form, "Sofa on the sidewalk", "", "", "");
		form.findViewById(R.id.saveForLater).performClick();

		assertTrue(form.isFinishing());
		assertTrue(Utility.REPORT_SAVED);
		ArrayList<IssueEntity> drafts = Utility.DATABASE.getAllPendingReports();
		assertEquals(1, drafts.size());
		assertEquals(types.getItemAtPosition(2), drafts.get(0).ReportType);
		// REPORT_TYPES maps a type name to its id, and the draft stores both.
		assertEquals(Utility.REPORT_TYPES.get(drafts.get(0).ReportType), drafts.get(0).ReportTypeId);
		assertEquals("Sofa on the sidewalk", drafts.get(0).Description);
	}

	@Test
	public void panningTheMapMovesTheLocationThatDoneReturns() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), EditLocationScreen.class)
				.putExtra("CreateLocation", true);
		EditLocationScreen location = Robolectric.buildActivity(EditLocationScreen.class, start).setup().get();
		Host.until(() -> location.findViewById(R.id.instructionsButtonDone).isEnabled());
		MapView map = location.findViewById(R.id.mapView);
		TextView shown = location.findViewById(R.id.locationIndicatorText);
		// The map centre's Y is read as latitude.
		double before = map.getCenter().getY();

		long now = SystemClock.uptimeMillis();
		// A drag from (300,300) down to (300,500) in five 40-pixel steps, 20 ms apart; dragging
		// the content down moves the centre north, hence lat > before.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
		for (int step = 1; step <= 5; step++) {
			map.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE, 300, 300 + 40 * step, 0));
		}
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 300, 500, 0));
		shadowOf(Looper.getMainLooper()).idle();

		double lat = map.getCenter().getY();
		assertTrue(lat > before);
		String label = shown.getText().toString();
		// The indicator is its label plus the coordinates formatted to at most five decimals; the
		// old latitude in that format must no longer appear.
		assertTrue(label, label.startsWith(location.getString(R.string.location_indicator_text_label))
				&& !label.contains(new DecimalFormat("###.#####").format(before)));
		location.findViewById(R.id.instructionsButtonDone).performClick();
		// Done returns exactly the new centre's latitude.
		assertEquals(lat, shadowOf(location).getResultIntent().getDoubleExtra("IssueLat", 0), 1e-9);
	}

	/** The report form as the home screen opens it for a location in the city, types loaded. */
	private static ReportingScreen form() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ReportingScreen.class)
				.putExtra("IssueLat", Host.LAT).putExtra("IssueLng", Host.LNG);
		ReportingScreen form = Robolectric.buildActivity(ReportingScreen.class, start).setup().get();
		// The spinner is enabled only once the types are loaded, so callers can choose a type at
		// once.
		Host.until(() -> form.findViewById(R.id.IssueSpinner).isEnabled());
		return form;
	}

	/**
	 * Sets the four text fields only; the caller chooses the spinner's type.
	 */
	private static void fill(Activity form, String description, String first, String last, String email) {
		((EditText) form.findViewById(R.id.DetailEditText)).setText(description);
		((EditText) form.findViewById(R.id.userFirstName)).setText(first);
		((EditText) form.findViewById(R.id.userLastName)).setText(last);
		((EditText) form.findViewById(R.id.userEmail)).setText(email);
	}

	/** How many reports the server holds from this device. */
	private static int sentFrom(Activity device) {
		// Asks the server, not the local database, so it counts what was actually sent.
		return JSONParser.parseReports(HTTPCalls.GetReportsByDeviceId(device)).size();
	}

	/** The message of the dialog shown last. */
	private static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Empty while the latest dialog is missing, not an AlertDialog, or closed, so a wait on it
		// is simply false until the message shows.
		return dialog instanceof AlertDialog && dialog.isShowing()
				? shadowOf((AlertDialog) dialog).getMessage().toString() : "";
	}

	/** The next activity the app asked for, with its request code. */
	private static IntentForResult next(Activity any) {
		// Robolectric records started activities for the whole app, so any activity's shadow
		// returns the next one started for result by any of them.
		return shadowOf(any).getNextStartedActivityForResult();
	}

	/** Shows the drawer the intent asks for, presses the buttons in turn, and returns the finished drawer. */
	private static Activity drawer(Intent request, int... buttons) {
		// Focus and a second of looper time let the drawer finish opening before it takes clicks;
		// each click gets another second for what it posts.
		DrawerScreen drawer = Robolectric.buildActivity(DrawerScreen.class, request).setup().windowFocusChanged(true)
				.get();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		for (int button : buttons) {
			drawer.findViewById(button).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		}
		// Every button sequence used here ends by finishing the drawer; its result is read
		// afterwards.
		assertTrue(drawer.isFinishing());
		return drawer;
	}

	/** Hands a finished activity's result to the one that asked for it, as the system does. */
	private static void returnResult(Activity caller, IntentForResult request, Activity done) {
		// Passes the finished activity's own result code and intent, so a cancel reaches the
		// caller as a cancel.
		shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
	}

	private static byte[] jpeg(int width, int height) {
		// A flat dark grey image at JPEG quality 90 gives a small, valid JPEG, which ends with the
		// FF D9 marker the capture test looks for.
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.DKGRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * The device's media store, which Robolectric lacks: a row per inserted item, whose _data file
	 * holds the item's bytes.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows keyed by their full content URI, in insertion order.
		 */
		private final Map<Uri, ContentValues> rows = new LinkedHashMap<Uri, ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri table, ContentValues values) {
			// Ids start at 1 and follow the row count; delete removes nothing, so ids never
			// repeat.
			long id = rows.size() + 1;
			ContentValues row = new ContentValues(values);
			row.put(BaseColumns._ID, id);
			// A _data path given by the caller is kept; otherwise each item gets its own file in
			// the app's files dir, media-1, media-2 and so on.
			if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
				row.put(MediaStore.MediaColumns.DATA, new File(getContext().getFilesDir(), "media-" + id).getPath());
			}
			Uri uri = ContentUris.withAppendedId(table, id);
			rows.put(uri, row);
			// Streams go straight to the file: Robolectric's file descriptors can't be closed on Java 17
			// without opening java.io.
			File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
			// Output and input for this URI open the same file, so bytes written through
			// openOutputStream read back through openInputStream.
			resolver.registerOutputStreamSupplier(uri, () -> {
				try {
					return new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
			resolver.registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the exact URIs insert returned are looked up; projection, selection and order
			// are ignored and the one row comes back with all its columns, _data included.
			ContentValues row = rows.get(uri);
			String[] columns = row.keySet().toArray(new String[0]);
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(values);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is reported for any URI.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aRotatedFormKeepsItsMedia() throws Exception {
		Uri clip = Uri.parse("content://media/external/audio/media/81");
		// The list is static, so filling it before the form starts acts as media chosen earlier.
		Utility.REPORT_MEDIA_AUDIO.add(clip);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ReportingScreen.class)
				.putExtra("IssueLat", Host.LAT).putExtra("IssueLng", Host.LNG);
		// recreate() destroys and rebuilds the form as a rotation does; the thumbnail must come
		// back and the list must not gain a second copy.
		ReportingScreen form = Robolectric.buildActivity(ReportingScreen.class, start).setup().recreate().get();
		assertEquals(1, ((ViewGroup) form.findViewById(R.id.mediaThumbs)).getChildCount());
		assertEquals("[" + clip + "]", Utility.REPORT_MEDIA_AUDIO.toString());
	}

	@Test
	public void theHomeScreenOffersTheReportsSavedForLater() throws Exception {
		// One empty draft in the pending table is enough for home to offer saved reports.
		Utility.DATABASE.savePendingReport(new IssueEntity(), new ArrayList<Uri>());
		ReportIssueHomeScreen home = Robolectric.buildActivity(ReportIssueHomeScreen.class).setup().get();
		// Home starts the drawer by itself after setup, not at once, so the test waits for it.
		Host.until(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		IntentForResult drawer = next(home);
		// The request code and the DrawerSequence extra are both 31.
		assertEquals(31, drawer.requestCode);
		assertEquals(31, drawer.intent.getIntExtra("DrawerSequence", 0));
	}
}
