/*
 * Reads a portal user and pages through items and groups with ResultCursor against a local portal
 * server. The server starts once for the class and is shared by every test through its URL. A
 * cursor is built from the already parsed first page plus the URL and parameters it uses to
 * request later pages, and an optional Filter drops elements as they arrive. The tests cover
 * enumeration and bulk reads across page boundaries, filtering, lists that stay valid as more
 * pages load, and how request and service failures reach the caller.
 */
package com.esri.core.internal.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.net.http.JsonRequester;
import com.syvonor.stubs.PortalServer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A portal user read from the portal stand-in, and the user's items and groups paged through.
 */
public class UserPagingTest {
	private static PortalServer portal;

	@BeforeClass
	public static void startPortal() throws Exception {
		portal = PortalServer.start();
	}

	@AfterClass
	public static void stopPortal() {
		portal.stop();
	}

	@Test
	public void usersItemsAndGroupsComePageByPage() throws Exception {
		Catalog catalog = new Catalog(new URL(portal.url()));
		User user = new User();
		// The user's JSON is parsed with the catalog, and the groups and default group are read
		// from that same document.
		user.fromJson(JsonRequester.requestJson(portal.url() + "/sharing/community/users/city", null), null, catalog);
		assertEquals("City Hall", user.getFullName());
		assertEquals(3, user.getGroups().size());
		assertEquals("maps", user.getDefaultGroup().getId());

		String search = portal.url() + "/sharing/search";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", "owner:city");
		params.put("num", "2");
		// num = 2 makes each page two items. The cursor starts with the first page's parser and
		// requests later pages from the same URL and parameters.
		ResultCursor<Item> items = new ResultCursor<Item>(catalog, search, params,
				JsonRequester.requestJson(search, params), Item.class, null);
		// getCount is the portal's total of 4, while available counts only the two elements loaded
		// so far.
		assertEquals(4, items.getCount());
		assertEquals(2, items.available());
		List<String> titles = new ArrayList<String>();
		// hasMoreElements and nextElement cross into the second page without the caller asking for
		// it.
		while (items.hasMoreElements())
			titles.add(items.nextElement().getTitle());
		// Four titles in the portal's order, from two pages of two.
		assertEquals(Arrays.asList("City incidents", "Incidents", "Streets", "Districts"), titles);

		String groupSearch = portal.url() + "/sharing/community/groups";
		params = new HashMap<String, String>();
		params.put("q", "owner:" + user.getUserName());
		params.put("num", "1");
		// With one group per page, reading the groups takes a request for each.
		ResultCursor<Group> groups = new ResultCursor<Group>(catalog, groupSearch, params,
				JsonRequester.requestJson(groupSearch, params), Group.class, null);
		List<String> ids = new ArrayList<String>();
		// Asking for up to 9 elements returns only as many as exist, which is two here.
		for (Group group : groups.getElements(0, 9))
			ids.add(group.getId());
		assertEquals(Arrays.asList("works", "maps"), ids);
	}

	/**
	 * The first page always comes from /sharing/search, whatever url is given. url is used only
	 * for the pages after it, which lets a test make just the later requests fail. The catalog is
	 * null.
	 */
	private static ResultCursor<Item> items(String url, String num, Filter filter) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("num", num);
		return new ResultCursor<Item>(null, url, params,
				JsonRequester.requestJson(portal.url() + "/sharing/search", params), Item.class, filter);
	}

	/**
	 * The timeout turns a cursor that keeps requesting pages into a failure instead of a hung
	 * build.
	 */
	@Test(timeout = 20000)
	public void filteredItemsEnumerateAndPageToTheEnd() throws Exception {
		Filter maps = new Filter();
		maps.itemType = Item.ItemType.WEB_MAP;
		// Only WEB_MAP items pass the filter, across both pages of two.
		ResultCursor<Item> items = items(portal.url() + "/sharing/search", "2", maps);
		List<String> titles = new ArrayList<String>();
		while (items.hasMoreElements())
			titles.add(items.nextElement().getTitle());
		assertEquals(Arrays.asList("City incidents", "Parks"), titles);
		// getElements on a fresh cursor applies the same filter, so asking for 9 yields the 2
		// maps.
		assertEquals(2, items(portal.url() + "/sharing/search", "2", maps).getElements(0, 9).size());
	}

	@Test
	public void returnedListsOutlastLaterPages() throws Exception {
		ResultCursor<Item> items = items(portal.url() + "/sharing/search", "2", null);
		// The list returned here must keep its contents after later pages are read into the same
		// cursor.
		List<Item> first = items.getElements(0, 1);
		assertEquals(5, items.nextTenElements().size());
		assertEquals("City incidents", first.get(0).getTitle());
	}

	@Test(timeout = 20000)
	public void failedPagesAreReported() throws Exception {
		try {
			// The first page succeeds, so the failure comes from the follow-up request to
			// /sharing/nothing. It surfaces as a RuntimeException whose cause is the IOException.
			items(portal.url() + "/sharing/nothing", "2", null).getElements(0, 9);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		// the portal answers a start beyond its results with a service error
		JsonParser jp = new JsonFactory().createJsonParser("{\"total\":9,\"start\":1,\"num\":2,\"nextStart\":8,\"results\":[]}");
		// The parser is moved onto the opening brace, the position the cursor's and fromJson's
		// readers start from.
		jp.nextToken();
		try {
			// The hand-made first page has no results but says nextStart 8, so the cursor asks the
			// search for start 8. The error message names that start.
			new ResultCursor<Item>(null, portal.url() + "/sharing/search", new HashMap<String, String>(), jp,
					Item.class, null).getElements(0, 9);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("No results from 8"));
		}
	}

	@Test
	public void itemReadPastAnUnlistedNestedKey() throws Exception {
		// The unknown "properties" value nests arrays and objects. It must be skipped whole, or
		// "title" after it would be lost.
		JsonParser jp = new JsonFactory().createJsonParser("{\"id\":\"a\",\"properties\":{\"b\":[1,{\"c\":2}]},"
				+ "\"title\":\"Streets\"}");
		jp.nextToken();
		Item item = new Item();
		item.fromJson(jp, null, null);
		assertEquals("Streets", item.getTitle());
	}
}
