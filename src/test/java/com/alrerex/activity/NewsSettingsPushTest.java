/*
 * Covers the news tab and its RSS parsing, the news detail and link-browsing screens, the settings
 * screen and push messages, each under Robolectric after Host.prepare. News screens read the feed
 * and link history from Utility statics, so tests set those before building a screen and clearNews
 * resets them afterwards. Link browsing is driven by calling the WebView client's callbacks by
 * hand and reading the last loaded URL. Settings are typed into fields and saved, then read back
 * from the UserPrefs preferences, and dialogs are answered through the latest AlertDialog.
 */
package com.alrerex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alrerex.Host;
import com.alrerex.entity.IssueEntity;
import com.alrerex.entity.NewsFeedEntity;
import com.alrerex.utility.RSSHandler;
import com.alrerex.utility.Utility;
import com.syvonor.R;
import com.syvonor.stubs.ReportServer;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewsSettingsPushTest {

	/**
	 * The application Host.prepare returns; started activities and preferences are read through
	 * it.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.prepare();
	}

	@After
	public void clearNews() {
		// These statics outlive a test in the same sandbox; each test starts with an empty feed
		// and history at position 0.
		Utility.LOCAL_NEWS_FEED_LIST = new ArrayList<NewsFeedEntity>();
		Utility.NEWS_FEED_POSITION = 0;
		Utility.LINK_URLS = new ArrayList<String>();
		Utility.LINK_POSITION = 0;
	}

	@Test
	public void newsTabListsTheFeedAndATapOpensItsLink() throws Exception {
		LocalNewsFeedScreen news = Robolectric.buildActivity(LocalNewsFeedScreen.class).setup().get();
		ListView list = (ListView) news.findViewById(R.id.Issuelistview);
		// The feed loads after setup, so the test waits for all three items.
		Host.until(() -> list.getAdapter().getCount() == 3);
		List<String> row = Host.texts(list.getAdapter().getView(0, null, list));
		// The first row reads title, date as MM/dd/yyyy, then a relative age; the age is matched
		// loosely because it grows with the clock.
		assertEquals(Arrays.asList("Street repairs on Market Street", "06/10/2013"), row.subList(0, 2));
		assertTrue(row.get(2), row.get(2).matches("About \\d+ years ago"));

		// Clicking row 1 starts a VIEW intent on that item's link, recorded on the application.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.org/news/graffiti-cleanup", browser.getDataString());
	}

	@Test
	public void aboutShowsItsPage() {
		AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
		// getLastLoadData holds the HTML the screen handed to loadData.
		ShadowWebView.LoadData page = shadowOf((WebView) about.findViewById(R.id.aboutContent)).getLastLoadData();
		assertEquals("text/html", page.mimeType);
		assertTrue(page.data.contains("<h2>City Reports</h2>"));
	}

	@Test
	public void rssParsingKeepsEveryItemAndThoseBeforeABreak() {
		// The title's entity is decoded and its newline dropped: Roads &amp; newline parks comes
		// out as Roads &parks.
		List<NewsFeedEntity> items = RSSHandler.parseXml("<rss><channel><title>City</title>"
				+ "<item><title>Roads &amp;\nparks</title><link>http://x/1</link><description>Closed</description>"
				+ "<pubDate>Jun 10, 2013</pubDate></item><item><title>Lights</title></item></channel></rss>");
		assertEquals(2, items.size());
		assertEquals(Arrays.asList("Roads &parks", "http://x/1", "Closed", "Jun 10, 2013"), Arrays.asList(
				items.get(0).getFeedTitle(), items.get(0).getFeedLink(), items.get(0).getFeedDescription(),
				items.get(0).getFeedDate()));
		// An item with only a title still counts.
		assertEquals("Lights", items.get(1).getFeedTitle());

		// Input cut off inside the second item keeps the first whole item and drops the broken
		// one, with no exception.
		items = RSSHandler.parseXml("<rss><channel><item><title>One</title></item><item><title>Two</ti");
		assertEquals(1, items.size());
		assertEquals("One", items.get(0).getFeedTitle());
	}

	@Test
	public void rssKeepsALinkSplitAtAnEscapedAmpersand() {
		// The link comes through in pieces split at the escaped ampersand, and all pieces are
		// joined.
		List<NewsFeedEntity> items = RSSHandler.parseXml(
				"<rss><channel><item><link>http://x/news?id=1&amp;page=2</link></item></channel></rss>");
		assertEquals("http://x/news?id=1&page=2", items.get(0).getFeedLink());
	}

	@Test
	public void newsAgeOfAnHourAcrossMidnightIsAnHour() {
		TimeZone zone = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		// A zone where it is now half past midnight, so an hour ago was the day before.
		TimeZone.setDefault(new SimpleTimeZone((int) (1800000 - now % 86400000), "T"));
		try {
			assertEquals("About 1 hours ago", new NewsFeedEntity().getUpdatedAgo(new Date(now - 3600000)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void upArrowOnTheOnlyNewsItemStaysOnIt() {
		news("http://x/a");
		// The detail screen shows NEWS_FEED_POSITION; up on a one-item feed must leave it at 0.
		LocalNewsFeedDetailScreen detail = Robolectric.buildActivity(LocalNewsFeedDetailScreen.class).setup().get();
		detail.findViewById(R.id.upArrow).performClick();
		assertEquals(0, Utility.NEWS_FEED_POSITION);
	}

	@Test
	public void leftArrowAtTheFirstLinkStaysThere() {
		LocalNewsFeedReadMorescreen screen = readMore().get();
		// History is now [a, b] at b; two lefts must stop at a, not go below 0, so one right lands
		// back on b.
		follow(screen, "http://x/b");
		screen.findViewById(R.id.left_arrow).performClick();
		screen.findViewById(R.id.left_arrow).performClick();
		screen.findViewById(R.id.right_arrow).performClick();
		assertEquals("http://x/b", shown(screen));
	}

	@Test
	public void aLinkFollowedAfterGoingBackIsWhereTheRightArrowReturns() {
		LocalNewsFeedReadMorescreen screen = readMore().get();
		// History a, b, c; left goes to b, and following d there replaces c, so left then right
		// must land on d.
		follow(screen, "http://x/b");
		follow(screen, "http://x/c");
		screen.findViewById(R.id.left_arrow).performClick();
		follow(screen, "http://x/d");
		screen.findViewById(R.id.left_arrow).performClick();
		screen.findViewById(R.id.right_arrow).performClick();
		assertEquals("http://x/d", shown(screen));
	}

	@Test
	public void linksFollowedAfterARotationWithTwoLinksAreKept() {
		ActivityController<LocalNewsFeedReadMorescreen> screen = readMore();
		follow(screen.get(), "http://x/b");
		// recreate rebuilds the screen as a rotation does; the history must survive and grow to
		// three links.
		screen.recreate();
		follow(screen.get(), "http://x/c");
		// LINK_URLS is the static history, starting with the feed item's link.
		assertEquals(Arrays.asList("http://x/a", "http://x/b", "http://x/c"), Utility.LINK_URLS);
	}

	@Test
	public void readMoreOpensTheReportScreenAgainOnAVisitAfterARotation() {
		ActivityController<LocalNewsFeedReadMorescreen> rotated = readMore();
		rotated.recreate();
		rotated.get().findViewById(R.id.BackButton).performClick();
		// Drops what the back press and earlier screens started, so the next started activity is
		// the one the page start causes.
		shadowOf(app).clearNextStartedActivities();
		LocalNewsFeedReadMorescreen screen = readMore().get();
		WebView web = (WebView) screen.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://x/a", null);
		assertEquals(ReportDetailScreen.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsSaveWhatWasTypedAndAskBeforeLeavingUnsaved() throws Exception {
		ActivityController<SettingsScreen> tab = Robolectric.buildActivity(SettingsScreen.class).setup();
		SettingsScreen settings = tab.get();
		save(settings, "Jane", "Doe", "jane.doe@example.org", "555-0100");
		SharedPreferences prefs = app.getSharedPreferences("UserPrefs", 0);
		assertEquals(Arrays.asList("Jane", "Doe", "jane.doe@example.org", "555-0100"), stored(prefs));
		assertEquals(app.getString(R.string.alert_settings_saved), latestAlertMessage());

		type(settings, R.id.telephoneField, "555-0199");
		// Pausing with an unsaved edit asks before leaving and has not saved yet; Yes then saves
		// it.
		tab.pause();
		assertEquals(app.getString(R.string.alert_navigate_away), latestAlertMessage());
		assertEquals("555-0100", prefs.getString("Telephone", null));
		pressYes();
		assertEquals("555-0199", prefs.getString("Telephone", null));
	}

	@Test
	public void settingsLeftForGoodDoNotAskOnTheClosingWindow() {
		ActivityController<SettingsScreen> tab = Robolectric.buildActivity(SettingsScreen.class).setup();
		type(tab.get(), R.id.telephoneField, "555-0199");
		// A finishing screen asks nothing on pause.
		tab.get().finish();
		tab.pause();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsRefuseAMalformedEmail() throws Exception {
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		SharedPreferences prefs = app.getSharedPreferences("UserPrefs", 0);
		// No @, no dot after the @, and a one-letter ending are each refused with the
		// invalid-email text plus a newline, and Email stays unset.
		for (String email : new String[] { "jane.example.org", "jane@example", "jane@example.o" }) {
			save(settings, "Jane", "Doe", email, "");
			assertEquals(email, app.getString(R.string.alert_email_invalid) + "\n", latestAlertMessage());
			assertNull(prefs.getString("Email", null));
		}
		// An empty email is accepted.
		save(settings, "Jane", "Doe", "", "");
		assertEquals(app.getString(R.string.alert_settings_saved), latestAlertMessage());
		assertEquals("Jane", prefs.getString("FirstName", null));
	}

	@Test
	public void aChangedAuthorResetsTheDatabase() throws Exception {
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		SharedPreferences prefs = app.getSharedPreferences("UserPrefs", 0);
		save(settings, "Jane", "Doe", "jane@example.org", "");
		// AuthorId is written by hand, as if the server had assigned one.
		prefs.edit().putString("AuthorId", "17").commit();
		IssueEntity sent = new IssueEntity();
		sent.IssueId = 5;
		Utility.DATABASE.createReport(sent);
		Utility.DATABASE.savePendingReport(new IssueEntity(), new ArrayList<android.net.Uri>());

		// Changing only the phone keeps the author id and both report tables.
		save(settings, "Jane", "Doe", "jane@example.org", "555-0100");
		assertEquals("17", prefs.getString("AuthorId", null));
		assertEquals(1, Utility.DATABASE.getAllMyReports().size());
		assertEquals(1, Utility.DATABASE.getAllPendingReports().size());

		// Changing the last name resets AuthorId to 0 and empties both sent and pending reports.
		save(settings, "Jane", "Roe", "jane@example.org", "555-0100");
		assertEquals("0", prefs.getString("AuthorId", null));
		assertEquals(0, Utility.DATABASE.getAllMyReports().size());
		assertEquals(0, Utility.DATABASE.getAllPendingReports().size());
	}

	@Test
	public void pushRegistersWithTheServerAndAMessageOpensTheSplashAlert() throws Exception {
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		((CheckBox) settings.findViewById(R.id.pushToggleButton)).setChecked(true);
		save(settings, "Jane", "Doe", "", "");
		String apid = PushManager.shared().getAPID();
		assertNotNull(apid);
		Map<?, ?> devices = serverDevices();
		// Registration happens after the save returns, so the test waits for the server's map to
		// hold this APID.
		Host.until(() -> devices.containsValue(apid));

		// deliver plays an incoming push; the app answers by starting the splash screen.
		PushManager.shared().deliver("Your report was fixed");
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, open).setup().get();
		// 1.5 s of looper time lets the splash show the message; it starts nothing until Yes is
		// pressed, and then the tab host.
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		assertEquals("Your report was fixed", latestAlertMessage());
		assertNull(shadowOf(splash).getNextStartedActivity());
		pressYes();
		assertEquals(CSTabActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** Makes the feed one item with this link. */
	private static void news(String link) {
		NewsFeedEntity item = new NewsFeedEntity();
		item.setFeedLink(link);
		// A new ArrayList, so screens that add to the feed don't hit the fixed size of
		// Arrays.asList.
		Utility.LOCAL_NEWS_FEED_LIST = new ArrayList<NewsFeedEntity>(Arrays.asList(item));
	}

	/** Opens the link screen on a one-item feed whose link is http://x/a. */
	private static ActivityController<LocalNewsFeedReadMorescreen> readMore() {
		news("http://x/a");
		return Robolectric.buildActivity(LocalNewsFeedReadMorescreen.class,
				new Intent().putExtra("#Position", 0)).setup();
	}

	/** Follows a link in the page, as a tap on it does. */
	private static void follow(LocalNewsFeedReadMorescreen screen, String url) {
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// Calls the client's shouldOverrideUrlLoading directly, as the WebView would for a tapped
		// link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private static String shown(LocalNewsFeedReadMorescreen screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void save(SettingsScreen settings, String first, String last, String email, String phone) {
		type(settings, R.id.firstNameField, first);
		type(settings, R.id.lastNameField, last);
		type(settings, R.id.emailField, email);
		type(settings, R.id.telephoneField, phone);
		// All four fields are set, even empty ones, before Save, so earlier values don't carry
		// over.
		settings.findViewById(R.id.saveSettingsButton).performClick();
	}

	private static List<String> stored(SharedPreferences prefs) {
		return Arrays.asList(prefs.getString("FirstName", null), prefs.getString("LastName", null),
				prefs.getString("Email", null), prefs.getString("Telephone", null));
	}

	private static void pressYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, such as the save or the next activity start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestAlertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The stand-in server's registered devices (device id to push token). */
	private static Map<?, ?> serverDevices() throws Exception {
		// devices is a private static, read by reflection; the map returned is the server's own,
		// so polling it sees later registrations.
		Field devices = ReportServer.class.getDeclaredField("devices");
		devices.setAccessible(true);
		return (Map<?, ?>) devices.get(null);
	}
}
