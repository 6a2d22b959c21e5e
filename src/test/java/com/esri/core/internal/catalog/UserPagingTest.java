package com.esri.core.internal.catalog;

import static org.junit.Assert.assertEquals;

import com.esri.core.internal.net.http.JsonRequester;
import com.syvonor.stubs.PortalServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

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
		user.fromJson(JsonRequester.requestJson(portal.url() + "/sharing/community/users/city", null), null, catalog);
		assertEquals("City Hall", user.getFullName());
		assertEquals(3, user.getGroups().size());
		assertEquals("maps", user.getDefaultGroup().getId());

		String search = portal.url() + "/sharing/search";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", "owner:city");
		params.put("num", "2");
		ResultCursor<Item> items = new ResultCursor<Item>(catalog, search, params,
				JsonRequester.requestJson(search, params), Item.class, null);
		assertEquals(4, items.getCount());
		assertEquals(2, items.available());
		List<String> titles = new ArrayList<String>();
		while (items.hasMoreElements())
			titles.add(items.nextElement().getTitle());
		assertEquals(Arrays.asList("City incidents", "Incidents", "Streets", "Districts"), titles);

		String groupSearch = portal.url() + "/sharing/community/groups";
		params = new HashMap<String, String>();
		params.put("q", "owner:" + user.getUserName());
		params.put("num", "1");
		ResultCursor<Group> groups = new ResultCursor<Group>(catalog, groupSearch, params,
				JsonRequester.requestJson(groupSearch, params), Group.class, null);
		List<String> ids = new ArrayList<String>();
		for (Group group : groups.getElements(0, 9))
			ids.add(group.getId());
		assertEquals(Arrays.asList("works", "maps"), ids);
	}
}
