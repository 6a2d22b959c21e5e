/*
 * Loads web maps and feature layers from the portal server and a tiled basemap, then exercises
 * ArcGISFeatureLayer queries, edits and its local FeatureCache. Both servers start before every
 * test, and only the portal is stopped afterwards. Asynchronous calls hand their results to an
 * AtomicReference through into, and await polls it with Host.until. The map helper puts a tiled
 * basemap below a layer so that the feature layer gets an extent and view size. The cache is
 * reached both through a layer's first fetch and directly, with a table created from the layer
 * description.
 */
package com.esri.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.alrerex.Host;
import com.esri.android.a.FeatureCacheFactory;
import com.esri.android.b.FeatureCache;
import com.esri.android.b.FeatureCacheException;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.internal.a.a.LayerDescriptionParameters;
import com.esri.core.internal.a.a.LayerDescriptionTask;
import com.esri.core.internal.catalog.WebMap;
import com.esri.core.internal.d.LayerDescription;
import com.esri.core.internal.d.SpatialFilter;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.ags.query.Query;
import com.syvonor.stubs.PortalServer;
import com.syvonor.stubs.TileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A map from a web map held by the portal stand-in, and the feature layer's queries, edits and
 * local cache.
 */
@RunWith(RobolectricTestRunner.class)
public class WebMapTest {
	private PortalServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TileServer.start();
		server = PortalServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns the first non-null value set; a caller that reuses the reference must set it back to
	 * null first, as the query test does.
	 */
	private <T> T await(AtomicReference<T> result) throws InterruptedException {
		Host.until(() -> result.get() != null);
		return result.get();
	}

	private static <T> CallbackListener<T> into(final AtomicReference<T> result) {
		return new CallbackListener<T>() {
			public void onCallback(T value) {
				result.set(value);
			}

			public void onError(Throwable e) {
				// The error is thrown on whichever thread invokes the callback, and the reference
				// is left null.
				throw new AssertionError(e);
			}
		};
	}

	/**
	 * Sorted so that sets of ids compare equal whatever order the server returns the features in;
	 * each OBJECTID must be an Integer.
	 */
	private static TreeSet<Integer> ids(Graphic[] graphics) {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Graphic g : graphics)
			ids.add((Integer) g.getAttributeValue("OBJECTID"));
		return ids;
	}

	/** A map on a tiled basemap, so that feature layers get the map's extent and size. */
	private MapView map(LayerView<?> layer) throws Exception {
		MapView map = new MapView(activity);
		activity.setContentView(map);
		// The tiled layer is added first and becomes the map's base.
		map.addLayer(new ArcGISTiledMapServiceLayer(activity, "http://127.0.0.1:" + TileServer.PORT
				+ TileServer.PATH));
		map.addLayer(layer);
		map.zoomTo(new Envelope(new Point(-122.4194, 37.7749), 0.05, 0.05));
		return map;
	}

	private ArcGISFeatureLayer featureLayer(ArcGISFeatureLayer.MODE mode) {
		return new ArcGISFeatureLayer(activity, server.url() + PortalServer.FEATURE_LAYER, mode);
	}

	@Test
	public void webMapShowsItsTiledDynamicAndFeatureLayers() throws Exception {
		// Snapshot of the live threads, so that only threads started by the load are checked at
		// the end.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		final MapView map = new MapView(activity, server.url() + "/sharing/content/items/"
				+ PortalServer.WEB_MAP_ID, null, null);
		activity.setContentView(map);
		// The web map yields three layers: the basemap and the two operational layers, with the
		// feature layer last.
		Host.until(() -> map.getChildCount() == 3 && ((LayerView<?>) map.getChildAt(2)).isInitialized());

		assertTrue(map.getChildAt(0) instanceof ArcGISTiledMapServiceLayer);
		final DynamicLayer dynamic = (DynamicLayer) map.getChildAt(1);
		assertTrue(dynamic instanceof ArcGISDynamicMapServiceLayer);
		final ArcGISFeatureLayer features = (ArcGISFeatureLayer) map.getChildAt(2);
		// the exported image of the current extent arrives, and the features of the layer's extent
		Host.until(() -> dynamic.imageCallback != null && dynamic.imageCallback.bitmap != null
				&& features.getGraphics().length == 5);
		// The exported image is requested at the layer's view width.
		assertEquals(dynamic.viewWidth, dynamic.imageCallback.bitmap.getWidth());
		SimpleMarkerSymbol symbol = (SimpleMarkerSymbol) ((SimpleRenderer) features.getRenderer())
				.getSymbol(null);
		assertEquals(0xFFE60000, symbol.getColor());
		assertEquals("OBJECTID", features.getObjectIdField());
		assertTrue(features.isEditable());
		// the threads that looked up the map services end once the load is done
		Host.until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
	}

	@Test
	public void webMapUrlWithATokenReadsTheMapDefinition() throws Exception {
		WebMap webMap = new WebMap(new URL(server.url() + "/sharing/content/items/"
				+ PortalServer.WEB_MAP_ID + "?token=abc"), null, null);
		assertEquals(2, webMap.getOperationalLayers().size());
	}

	@Test
	public void queryWithAWhereClauseReturnsTheMatchingFeatures() throws Exception {
		ArcGISFeatureLayer layer = featureLayer(ArcGISFeatureLayer.MODE.SELECTION);
		map(layer);
		Host.until(layer::isInitialized);
		Query query = new Query();
		// Of the seeded features, only 1 and 3 are potholes with priority of at least 2.
		query.setWhere("KIND = 'Pothole' AND PRIORITY >= 2");
		AtomicReference<FeatureSet> result = new AtomicReference<FeatureSet>();
		layer.queryFeatures(query, into(result));
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 3)), ids(await(result).getGraphics()));

		// the layer's definition expression keeps its OR apart from the query's clause
		layer.setDefinitionExpression("KIND = 'Graffiti' OR KIND = 'Streetlight'");
		query.setWhere("STATUS = 'Open'");
		// Cleared so that await waits for the second result rather than returning the first.
		result.set(null);
		layer.queryFeatures(query, into(result));
		assertEquals(new TreeSet<Integer>(Arrays.asList(4)), ids(await(result).getGraphics()));
	}

	@Test
	public void featureLayerWhoseCacheCannotBeCreatedInitializes() throws Exception {
		// Any lookup of the application context throws, which keeps the local cache from being
		// created; the layer must still initialize.
		Context noCache = new ContextWrapper(activity) {
			@Override
			public Context getApplicationContext() {
				throw new IllegalStateException("no application");
			}
		};
		ArcGISFeatureLayer layer = new ArcGISFeatureLayer(noCache, server.url()
				+ PortalServer.FEATURE_LAYER, ArcGISFeatureLayer.MODE.SELECTION);
		map(layer);
		Host.until(layer::isInitialized);
	}

	@Test
	public void addedFeatureReachesTheServiceAndComesBackOnTheNextQuery() throws Exception {
		ArcGISFeatureLayer layer = featureLayer(ArcGISFeatureLayer.MODE.SELECTION);
		map(layer);
		Host.until(layer::isInitialized);
		Graphic added = new Graphic(new Point(-122.415, 37.776));
		added.addAttribute("KIND", "Sinkhole");
		added.addAttribute("PRIORITY", 5);
		AtomicReference<FeatureEditResult[][]> edits = new AtomicReference<FeatureEditResult[][]>();
		layer.applyEdits(new Graphic[] { added }, null, null, into(edits));
		FeatureEditResult result = await(edits)[0][0];
		assertTrue(result.isSuccess());
		// The service assigns the next id, 6, after the five seeded features, and applyEdits
		// writes it into the added graphic's attributes.
		assertEquals(6, result.getObjectId());
		assertEquals(6, added.getAttributeValue("OBJECTID"));

		Query query = new Query();
		query.setWhere("KIND = 'Sinkhole'");
		AtomicReference<FeatureSet> found = new AtomicReference<FeatureSet>();
		layer.queryFeatures(query, into(found));
		Graphic back = await(found).getGraphics()[0];
		assertEquals(5, back.getAttributeValue("PRIORITY"));
		// The point's x matches its value before the edit, within 1e-9.
		assertEquals(-122.415, ((Point) back.getGeometry()).getX(), 1e-9);
	}

	/** @return the ids in the layer's local cache once its first fetch has filled it */
	private TreeSet<Integer> cachedAfterFirstFetch(ArcGISFeatureLayer.MODE mode) throws Exception {
		final ArcGISFeatureLayer layer = featureLayer(mode);
		map(layer);
		// The cache table name is the constant prefix followed by the hex of the layer URL's hash.
		final String key = ArcGISFeatureLayer.LOCAL_FEATURE_CACHE_DB_NAME
				+ Integer.toHexString(layer.getUrlHashCode());
		final FeatureCache cache = FeatureCacheFactory.getCache(activity);
		Host.until(() -> {
			try {
				return layer.isInitialized() && cache.query(key, null, null, null).getGraphics().length > 0;
			} catch (FeatureCacheException notCreatedYet) {
				return false;
			}
		});
		return ids(cache.query(key, null, null, null).getGraphics());
	}

	@Test
	public void snapshotFetchesTheLayerExtentAndOnDemandTheBufferedView() throws Exception {
		// feature 5 lies in the layer's extent, far outside the view and its buffer
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2, 3, 4, 5)),
				cachedAfterFirstFetch(ArcGISFeatureLayer.MODE.SNAPSHOT));
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2, 3, 4)),
				cachedAfterFirstFetch(ArcGISFeatureLayer.MODE.ONDEMAND));
	}

	@Test
	public void cacheFiltersByWhereClauseAndEnvelope() throws Exception {
		LayerDescription info = new LayerDescriptionTask(new LayerDescriptionParameters(server.url()
				+ PortalServer.FEATURE_LAYER)).execute();
		FeatureCache cache = FeatureCacheFactory.getCache(activity);
		// Dropping first lets create start from an empty table even if an earlier run left one
		// behind.
		cache.drop("LFCtest");
		cache.create("LFCtest", info);
		List<Graphic> graphics = new ArrayList<Graphic>();
		double[][] xy = { { 0, 0 }, { 10, 10 }, { 20, 20 } };
		for (int k = 0; k < xy.length; k++) {
			Graphic g = new Graphic(new Point(xy[k][0], xy[k][1]));
			g.addAttribute("OBJECTID", k + 1);
			g.addAttribute("PRIORITY", k + 1);
			g.addAttribute("KIND", k == 1 ? "Graffiti" : "Pothole");
			graphics.add(g);
		}
		cache.write("LFCtest", new FeatureSet(graphics.toArray(new Graphic[0]), null));

		SpatialFilter box = new SpatialFilter(new Envelope(5, 5, 25, 25), "esriSpatialRelIntersects");
		// The 5–25 box holds (10,10) and (20,20), but not (0,0).
		assertEquals(new TreeSet<Integer>(Arrays.asList(2, 3)), ids(cache.query("LFCtest", null, box, null).getGraphics()));
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 3)), ids(cache.query("LFCtest", "KIND = 'Pothole'", null, null).getGraphics()));
		// Both filters apply together, and only OBJECTID is returned as an attribute while the
		// geometry is still filled in.
		Graphic[] both = cache.query("LFCtest", "PRIORITY < 3", box, Arrays.asList("OBJECTID")).getGraphics();
		assertArrayEquals(new Object[] { 2 }, ids(both).toArray());
		assertNull(both[0].getAttributeValue("KIND"));
		assertNotNull(both[0].getGeometry());

		// a fetch of some fields only keeps the cached feature's other fields
		Graphic renamed = new Graphic();
		renamed.addAttribute("OBJECTID", 2);
		renamed.addAttribute("KIND", "Mural");
		cache.write("LFCtest", new FeatureSet(new Graphic[] { renamed }, null));
		Graphic[] kept = cache.query("LFCtest", "OBJECTID = 2", null, null).getGraphics();
		// The partial write replaces KIND but keeps PRIORITY and the geometry stored earlier for
		// id 2.
		assertEquals(Arrays.asList("Mural", 2), Arrays.asList(kept[0].getAttributeValue("KIND"), kept[0].getAttributeValue("PRIORITY")));
		assertNotNull(kept[0].getGeometry());
	}
}
