/*
 * Runs the HTTPCalls requests against the reporting server and checks how JSONParser and Utility
 * turn the replies into entities. Each test writes a fresh author to the user preferences first,
 * so the reports an author can see are only those that test created. The report helper posts an
 * issue and returns the new issue id, which the tests then use for detail lookups and image
 * uploads. The checks cover single versus several results, failed requests, comments, the customer
 * setup and news feed, multipart image upload, and characters that need escaping.
 */
package com.alrerex.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import com.alrerex.Host;
import com.alrerex.entity.IssueEntity;
import com.alrerex.entity.NewsFeedEntity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The parsing rules the screens rest on, fed through HTTPCalls by the stand-in reporting server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The returned Application is used as the context for every request and parse below.
		app = Host.prepare();
		// a new author for each test, so the server hands out a new AuthorId
		app.getSharedPreferences(Utility.USER_PREFS_NAME, 0).edit().putString("FirstName", "Ann")
				.putString("LastName", "Lee").putString("Email", System.nanoTime() + "@example.org").commit();
	}

	/**
	 * Posts a pothole report at fixed coordinates and returns the id string parsed from the
	 * server's reply; tests pass that id to GetReportDetailByID and addImages, and
	 * Integer.parseInt of it must equal IssueEntity.IssueId.
	 */
	private String report(String description) {
		IssueEntity issue = new IssueEntity();
		issue.ReportType = "Pothole";
		issue.ReportTypeId = "1";
		issue.Latitude = "37.7749";
		issue.Longitude = "-122.4194";
		issue.Description = description;
		return JSONParser.parseThreeOneOne(HTTPCalls.createThreeOneOne(app, issue), app);
	}

	@Test
	public void oneReportIsAnObjectAndSeveralAnArray() throws Exception {
		// A plain activity is enough here; GetReportsByAuthorId only needs it as a context for
		// reading the author.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String first = report("first");
		List<IssueEntity> one = JSONParser.parseReports(HTTPCalls.GetReportsByAuthorId(activity));
		assertEquals(1, one.size());
		assertEquals(Integer.parseInt(first), one.get(0).IssueId);
		assertEquals("first", one.get(0).Description);

		report("second");
		String response = HTTPCalls.GetReportsByAuthorId(activity);
		// With two reports, Report is an array and the newest comes first, so "second" is at index
		// 0.
		List<IssueEntity> two = JSONParser.parseReports(response);
		assertEquals(2, two.size());
		assertEquals("second", two.get(0).Description);
		assertEquals("first", two.get(1).Description);

		// one report without a key clears the whole list
		JSONObject json = new JSONObject(response);
		// The City key is taken out of the second report only; parseReports then returns an empty
		// list rather than just the first report.
		json.getJSONObject("CsResponse").getJSONObject("Reports").getJSONArray("Report").getJSONObject(1).remove("City");
		assertTrue(JSONParser.parseReports(json.toString()).isEmpty());
	}

	@Test
	public void aFailedRequestGivesAnEmptyList() {
		// the server refuses a search without a numeric latitude
		String response = HTTPCalls.getReportsByLatLong("nowhere", "-122.4194");
		// A refused request comes back as the empty string, not null, and parsing "" yields an
		// empty list rather than throwing.
		assertEquals("", response);
		assertTrue(JSONParser.parseReports(response).isEmpty());
	}

	@Test
	public void reportDetailsCarryOneOrSeveralComments() {
		// reports 1 and 2 are seeded with one and with three comments
		IssueEntity one = JSONParser.parseReportDetails(HTTPCalls.GetReportDetailByID("1"), app);
		// Each comment ends in a newline and its text follows ": ", so the last comment sits at
		// the end of the string.
		assertTrue(one.Comments.endsWith(": A repair crew has been scheduled for this week.\n"));
		IssueEntity three = JSONParser.parseReportDetails(HTTPCalls.GetReportDetailByID("2"), app);
		// Three comments give three lines; split drops the trailing empty string left after the
		// final newline.
		assertEquals(3, three.Comments.split("\n").length);
		assertTrue(three.Comments.endsWith(": Second visit planned for the side panel.\n"));

		IssueEntity none = JSONParser.parseReportDetails(HTTPCalls.GetReportDetailByID(report("new")), app);
		// A report with no comments gets this fixed text instead of an empty string.
		assertEquals("No comments yet.", none.Comments);
	}

	@Test
	public void theNewsFeedComesFromTheCustomer() {
		// parseData fills the static REPORT_TYPES map and the REPORT_SAVED_INBOUNDS flag from the
		// customer reply; later tests in the same JVM see these static values.
		Utility.parseData(HTTPCalls.getCustomer("37.7749", "-122.4194", "en", null), app);
		assertEquals("1", Utility.REPORT_TYPES.get("Pothole"));
		assertTrue(Utility.REPORT_SAVED_INBOUNDS);

		ArrayList<NewsFeedEntity> items = HTTPCalls.getParsedFeed(HTTPCalls.GetRssFeed());
		assertEquals(3, items.size());
		assertEquals("Street repairs on Market Street", items.get(0).getFeedTitle());
		assertEquals("https://www.example.org/news/market-street-repairs", items.get(0).getFeedLink());
		// getFormattedDate turns the feed's raw date into the month/day/year form shown in the
		// list.
		assertEquals("06/10/2013", Utility.getFormattedDate(items.get(0).getFeedDate()));
	}

	@Test
	public void anUploadedImageArrivesWhole() throws Exception {
		// Byte i holds i mod 256, so any byte lost, added or moved during the upload shows up in
		// the final comparison.
		byte[] image = new byte[20000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) i;
		}
		// The six bytes at offset 1000 look like the start of a multipart boundary, so the upload
		// has to treat them as plain data and not as a boundary.
		System.arraycopy("\r\n--\r\n".getBytes(), 0, image, 1000, 6); // what part boundaries start with
		Uri uri = Uri.parse("content://com.syvonor.test/images/7");
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		resolver.registerInputStream(uri, new ByteArrayInputStream(image));
		// Every column lookup gets index 0 and every getString gets the same path, so whichever
		// column the upload asks for, it receives the file path.
		resolver.setCursor(uri, new BaseCursor() { // the MediaStore row with its file path
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String column) {
				return 0;
			}

			@Override
			public String getString(int column) {
				return "/sdcard/alrerex/capturedimg.jpg";
			}

			@Override
			public void close() {
			}
		});
		String id = report("with image");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(uri);
		// addImages reads the image through the content resolver and returns "success" once the
		// server accepts it.
		assertEquals("success", HTTPCalls.addImages(uris, app.getContentResolver(), id));

		IssueEntity details = JSONParser.parseReportDetails(HTTPCalls.GetReportDetailByID(id), app);
		// The large image URL from the report details is fetched back, and its bytes must equal
		// what was sent.
		InputStream in = new URL(details.ImageUrlLg).openStream();
		assertArrayEquals(image, in.readAllBytes());
		in.close();
	}

	@Test
	public void typedAmpersandsAndAngleBracketsReachTheServerAsTyped() {
		String text = "Glass & nails <1 m from the curb";
		// The description comes back unchanged, so "&" and "<" survive both the request encoding
		// and the parsing.
		assertEquals(text, JSONParser.parseReportDetails(HTTPCalls.GetReportDetailByID(report(text)), app).Description);
		// An "&" in a query parameter must be encoded; sent raw it would split the address
		// parameter and the search would return nothing.
		assertTrue(JSONParser.parseReports(HTTPCalls.getReportsByAddress("Market St & San Francisco")).size() > 0);
	}
}
