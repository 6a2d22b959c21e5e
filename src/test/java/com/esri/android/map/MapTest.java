/*
 * Drives MapView, TiledLayer, GraphicsLayer and Callout under Robolectric. The first test draws a
 * marker over a tiled service and checks where it is drawn, how taps hit it and which tiles are
 * chosen. The tiling test checks level and tile selection on TiledLayerModel with concrete
 * numbers. A helper then builds a one-tile layer whose first fetch has already happened, and the
 * two cache tests feed its TileCallback by hand. The static TiledLayer.cache is set per test and
 * reset in finally so no other test sees it.
 */
package com.esri.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.alrerex.Host;
import com.esri.android.cache.TileCache;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tiling.LevelOfDetail;
import com.esri.core.internal.tiling.TileInfo;
import com.esri.core.map.Graphic;
import com.esri.core.map.TiledLayerModel;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.syvonor.stubs.TileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Counts non-null cells in the layer's tile table; a table that is not yet allocated counts as
	 * zero.
	 */
	private static int loadedTiles(TiledLayer layer) {
		int n = 0;
		TiledLayer.Tile[][] tiles = layer.tileTable.tiles;
		for (int r = 0; tiles != null && r < tiles.length; r++)
			for (TiledLayer.Tile tile : tiles[r])
				n += tile == null ? 0 : 1;
		return n;
	}

	@Test
	public void reportMarkerIsDrawnOnTheTiledMapAndFoundByATap() throws Exception {
		TileServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity);
		activity.setContentView(map);
		final List<OnStatusChangedListener.STATUS> statuses = new ArrayList<OnStatusChangedListener.STATUS>();
		map.setOnStatusChangedListener(new OnStatusChangedListener() {
			private static final long serialVersionUID = 1L;

			public void onStatusChanged(View source, STATUS status) {
				statuses.add(status);
			}
		});
		final TiledLayer tiles = new ArcGISTiledMapServiceLayer(activity,
				"http://127.0.0.1:18932/rest/services/City/MapServer");
		map.addLayer(tiles);
		final GraphicsLayer reports = new GraphicsLayer(activity);
		map.addLayer(reports);

		final Rect drawnAt = new Rect();
		// The drawable only records the bounds it is drawn into, so the test can compare them with
		// the marker's screen point.
		PictureMarkerSymbol bubble = new PictureMarkerSymbol(new ColorDrawable(Color.RED) {
			@Override
			public int getIntrinsicWidth() {
				return 20;
			}

			@Override
			public int getIntrinsicHeight() {
				return 30;
			}

			@Override
			public void draw(Canvas canvas) {
				drawnAt.set(getBounds());
			}
		});
		// The −15 offset lifts the 30-pixel bubble by half its height, so its centre is drawn 15
		// px above the point.
		bubble.setOffsetY(-15f);
		Point report = new Point(-122.4174, 37.7739);
		Graphic marker = new Graphic(report, bubble);
		reports.addGraphic(marker);
		map.zoomTo(new Envelope(new Point(-122.4194, 37.7749), 0.01, 0.01));

		// Drawing before the map is initialized, the graphics layer has a width and a tile has
		// loaded would leave drawnAt empty.
		Host.until(() -> statuses.contains(OnStatusChangedListener.STATUS.INITIALIZED)
				&& reports.viewWidth > 0 && loadedTiles(tiles) > 0);

		Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(),
				Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(screen));
		Point at = map.toScreenPoint(report);
		assertTrue(at.getX() > 0 && at.getX() < map.getWidth());
		assertEquals(at.getX(), drawnAt.exactCenterX(), 1);
		assertEquals(at.getY() - 15, drawnAt.exactCenterY(), 1);

		assertArrayEquals(new Graphic[] { marker }, reports.getGraphics(
				(float) at.getX() + 5, (float) at.getY(), 10));
		assertEquals(0, reports.getGraphics((float) at.getX() + 50,
				(float) at.getY(), 10).length);
		// the tile under the marker is among the tiles the layer shows
		TiledLayerModel.TileGrid grid = tiles.tileTable.grid;
		// A tile spans 256 × 0.703125 / 2^level units; at level 14 that is 180 / 16384 ≈ 0.01099.
		double tileSpan = 256 * 0.703125 / (1 << grid.tileLevel);
		// Columns count from x = −180 and rows count down from y = 90, matching the tile origin
		// (−180, 90).
		int col = (int) Math.floor((report.getX() + 180) / tileSpan);
		int row = (int) Math.floor((90 - report.getY()) / tileSpan);
		assertFalse(col < grid.startCol || col > grid.endCol
				|| row < grid.startRow || row > grid.endRow);
	}

	@Test
	public void tilingPicksTheNearestLevelAndTheTileUnderThePoint() {
		List<LevelOfDetail> lods = new ArrayList<LevelOfDetail>();
		// The value halves with each level, from 0.703125 at level 0 to 0.703125 / 2^14 ≈ 4.29e-5
		// at level 14.
		for (int level = 0; level < 18; level++)
			lods.add(new LevelOfDetail(level, 0.703125 / (1 << level)));
		TiledLayerModel model = new TiledLayerModel(SpatialReference.create(4326),
				new Envelope(-180, -90, 180, 90), new TileInfo(new Point(-180, 90),
						256, 256, lods)) {
			private static final long serialVersionUID = 1L;

			@Override
			public byte[] getTile(int level, int row, int col) {
				// No tile bytes are needed, because only level and grid selection are tested.
				return null;
			}
		};
		Point city = new Point(-122.4194, 37.7749);

		// 4.0e-5 lies nearer level 14 (4.29e-5) than level 15 (2.15e-5)
		model.setExtent(city, 4.0e-5, 2, 2, null);
		assertEquals(14, model.getLevel());
		TiledLayerModel.TileGrid grid = model.toGrid();
		// (90 − 37.7749) / 0.010986 ≈ 4753.6 and (−122.4194 + 180) / 0.010986 ≈ 5241.1, which
		// floor to row 4753 and column 5241.
		assertEquals(4753, grid.startRow);
		assertEquals(5241, grid.startCol);
		// A 2 × 2 pixel view lies inside one tile, so the grid starts and ends on the same row and
		// column.
		assertEquals(grid.startRow, grid.endRow);
		assertEquals(grid.startCol, grid.endCol);

		// 3.0e-5 lies nearer level 15; its 256-pixel tiles are drawn at 256 * 2.15 / 3 px
		model.setExtent(city, 3.0e-5, 2, 2, null);
		assertEquals(15, model.getLevel());
		grid = model.toGrid();
		// At level 15 the span halves to ≈ 0.005493, giving rows ≈ 9507.2 and columns ≈ 10482.2.
		assertEquals(9507, grid.startRow);
		assertEquals(10482, grid.startCol);
		// 256 × (0.703125 / 2^15) / 3.0e-5 ≈ 183.1, which truncates to 183; resize is set because
		// that differs from 256.
		assertEquals(183, grid.tileWidth);
		assertTrue(grid.resize);
	}

	/**
	 * @return a layer showing the one tile at level 14, column 5241, row 4753, whose server
	 *         answers with the bytes and counts its requests; its first request has been answered
	 */
	private static TiledLayer oneTileLayer(Activity activity, final AtomicInteger fetches,
			final byte[] tile) throws InterruptedException {
		List<LevelOfDetail> lods = new ArrayList<LevelOfDetail>();
		for (int level = 0; level < 18; level++)
			lods.add(new LevelOfDetail(level, 0.703125 / (1 << level)));
		// initModel returns null so that nothing is read from a service; the model is assigned
		// directly just below.
		TiledLayer layer = new TiledLayer(activity, null) {
			@Override
			protected TiledLayerModel initModel() {
				return null;
			}
		};
		layer.model = new TiledLayerModel(SpatialReference.create(4326), new Envelope(-180, -90,
				180, 90), new TileInfo(new Point(-180, 90), 256, 256, lods)) {
			private static final long serialVersionUID = 1L;

			@Override
			public byte[] getTile(int level, int row, int col) {
				fetches.incrementAndGet();
				return tile;
			}
		};
		// Same centre, scale and view size as the tiling test, so the grid is the single tile at
		// level 14, column 5241, row 4753.
		layer.model.setExtent(new Point(-122.4194, 37.7749), 4.0e-5, 2, 2, null);
		layer.refreshTiles(false);
		// Waits for the layer's own fetch to finish and then cancels the remaining work, so the
		// callbacks the tests make by hand are the only ones left.
		Host.until(() -> fetches.get() == 1);
		layer.cancelPendingTasks();
		return layer;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the bytes as a device does
	public void tileThatIsNoImageIsNeitherShownNorCached() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] error = "not found".getBytes();
		TiledLayer layer = oneTileLayer(activity, new AtomicInteger(), error);
		// Assigned after the helper's first fetch, so that fetch never touched the cache.
		TiledLayer.cache = new TileCache(activity.getCacheDir());
		try {
			// The arguments are level, column and row, and the non-image bytes are passed in as
			// the callback's result.
			layer.new TileCallback<byte[]>(14, 5241, 4753).onCallback(error);
			// The layer's only tile occupies cell [0][0] of the table.
			assertNull(layer.tileTable.tiles[0][0]);
			assertFalse(TiledLayer.cache.hasTile(layer.cacheId, 14, 5241, 4753));
		} finally {
			TiledLayer.cache = null;
		}
	}

	@Test
	public void tileWhoseCacheWriteFailsIsNotFetchedAgain() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		AtomicInteger fetches = new AtomicInteger();
		TiledLayer layer = oneTileLayer(activity, fetches, png.toByteArray());
		// a cache directory below a plain file cannot be written
		TiledLayer.cache = new TileCache(File.createTempFile("tiles", null, activity.getCacheDir()));
		try {
			layer.new TileCallback<byte[]>(14, 5241, 4753).onCallback(png.toByteArray());
			// Leaves time for any refetch that a failed cache write might start before the count
			// is read.
			Thread.sleep(500);
			assertEquals(1, fetches.get());
		} finally {
			TiledLayer.cache = null;
		}
	}

	@Test
	public void styleWithoutACalloutTagEndsItsSearch() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// calloutInner is read from inside the task, after this Callout has been built.
		final Callout callout = new Callout(new MapView(activity));
		// ends, with the defaults applied, within 5 s
		CompletableFuture.runAsync(() -> callout.calloutInner
				.applyStyleResource(com.syvonor.R.layout.aboutscreen)).get(5, TimeUnit.SECONDS);
	}
}
