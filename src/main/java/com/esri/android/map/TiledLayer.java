package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.esri.android.cache.TileCache;
import com.esri.core.internal.tasks.TaskThreadPool;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.TiledLayerModel;
import com.esri.core.tasks.TaskListener;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Tiles are fetched asynchronously on TaskThreadPool and placed into a grid. Duplicate requests
 * are skipped by key in pendingTasks.
 */
public abstract class TiledLayer extends LayerView<TiledLayerModel> {
  /**
	 * 
	 */
  private static final long serialVersion = 1;

  // Bitmap resources
  protected static TileCache cache;

  // Map content
  static class TileTable {
    TiledLayerModel.TileGrid grid;
    /**
     * tiles[r][c] holds absolute row grid.startRow + r and column grid.startCol + c.
     */
    Tile[][] tiles;
  }

  final TileTable tileTable = new TileTable();

  class TileCallback<T> implements CallbackListener<T> {
    private final int level;
    private final int tileWidth;
    private final int tileHeight;
    private final int offsetX;
    private final int offsetY;
    private final boolean resize;
    private final int row;
    private final int column;

    /**
     * Captures the tile size and offsets of the grid current at request time. Without a grid,
     * tileWidth is 0 and onCallback discards the result.
     */
    TileCallback(int level, int col, int row) {
      this.level = level;
      if (tileTable != null && tileTable.grid != null) {
        this.tileWidth = tileTable.grid.tileWidth;
        this.tileHeight = tileTable.grid.tileHeight;
        this.offsetX = tileTable.grid.offsetX;
        this.offsetY = tileTable.grid.offsetY;
        this.resize = tileTable.grid.resize;
      } else {
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.resize = false;
      }

      this.column = col;
      this.row = row;
    }

    @Override
    public void onError(Throwable error) {
      // Interruption means the task was cancelled, so there is no retry. Out-of-memory errors and
      // file-read failures are retried from the server. Other errors are only printed.
      if (error instanceof InterruptedException
          || error instanceof InterruptedIOException) {
        Log.d("ArcGIS.ThreadPool", "XXXXX" + cacheId + "," + level + "," + column
            + "," + row + " onError");
      } else if (error instanceof OutOfMemoryError) {
        Log.e("ArcGIS.TileCache", "XXX out of memory:" + level + "," + column
            + "," + row, error);
        retryLoad();
      } else if (error instanceof FileNotFoundException) {
        Log.d("ArcGIS.TileCache", "XXX failed in file reading:" + level + ","
            + column + "," + row);
        retryLoad();
      } else {
        error.printStackTrace();
      }
    }

    private void retryLoad() {
      // Does not retry on a thread interrupted by cancelPendingTasks.
      if (Thread.currentThread().isInterrupted()) {
        Log.d("ArcGIS.TileCache", "XXX redirecting, thread interrupted:"
            + level + "," + column + "," + row);
      } else {
        Log.d("ArcGIS.TileCache", "XXX redirecting:" + level + "," + column
            + "," + row);
        loadTileFromServer(level, column, row,
            new TileCallback<byte[]>(level, column, row));
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCallback(T data) {
      // Drops results from cancelled tasks, empty data, and tiles whose level no longer matches
      // the current grid.
      if (Thread.currentThread().isInterrupted()) {
        Log.d("ArcGIS.ThreadPool", "XXXXX" + cacheId + "," + level + ","
            + column + "," + row + " onCallback");
        return;
      } else if (data == null || tileTable == null
          || tileTable.grid == null || tileTable.grid.tileLevel != level
          || this.tileWidth <= 0) {
        return;
      }

      try {
        Log.d("ArcGIS.ThreadPool", "   ==" + cacheId + "," + level + ","
            + column + "," + row);
        // The cache path delivers a Bitmap and the server path delivers raw bytes.
        if (data instanceof Bitmap) {
          onBitmapReceived((Bitmap) data);
        } else {
          onBytesReceived((byte[]) data);
        }
      } catch (OutOfMemoryError e) {
        Log.d("ArcGIS.TileCache", "Out of Memory when drawing");
        retryLoad();
      }
    }

    void onBitmapReceived(Bitmap bitmap) {
      placeTile(bitmap);
    }

    /**
     * The tile is placed before caching, so a failed cache write does not hide it. A failed write
     * is only logged: the tile is already shown, and fetching it again would fail the same way.
     * Bytes that are no image are neither placed nor cached.
     */
    void onBytesReceived(byte[] bytes) {
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
          bitmapOptions);
      if (bitmap == null) {
        return;
      }

      placeTile(bitmap);

      try {
        // cache actual content bytes
        if (cache != null) {
          cache.writeTile(cacheId, level, column,
              row, bytes);
        }
      } catch (Exception e) {
        Log.w("ArcGIS.TileCache", "XXX failed in cache writing:" + level + ","
            + column + "," + row, e);
      }
    }

    private void placeTile(Bitmap bitmap) {
      // Tiles outside the current grid range are dropped. If resetTiles has nulled the tiles
      // array, the swallowed NullPointerException drops the tile.
      if (column >= tileTable.grid.startCol
          && column <= tileTable.grid.endCol
          && row >= tileTable.grid.startRow
          && row <= tileTable.grid.endRow) {
        int tileRow = row - tileTable.grid.startRow;
        int tileCol = column - tileTable.grid.startCol;

        try {
          // View coordinates include pans since the grid was built. Example: canvasOffsetX -10,
          // offsetX -40, tileWidth 256, column 2 gives x = -10 - 40 + 512 = 462.
          int x = (int) (canvasOffsetX + offsetX + (tileWidth * tileCol));
          int y = (int) (canvasOffsetY + offsetY + (tileHeight * tileRow));

          tileTable.tiles[tileRow][tileCol] = new Tile(bitmap, tileWidth,
              tileHeight, this.resize);
          // Runs on a pool thread, so postInvalidate is used rather than invalidate.
          postInvalidate(x, y, x + tileWidth, y + tileHeight);

        } catch (ArrayIndexOutOfBoundsException e) {
          // Ignore
        } catch (NullPointerException e) {
          // Ignore
        }
      }
    }
  }

  class Tile implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int tileWidth;
    private final int tileHeight;
    private final boolean resize;
    /**
     * Transient, so the bitmap is not part of serialized state.
     */
    private transient Bitmap bitmap;

    public Tile(Bitmap bitmap, int tileWidth, int tileHeight, boolean resize) {
      Log.d("ArcGIS.TileCache", "rsize->, w:" + tileWidth + ",h:" + tileHeight);
      this.resize = resize;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.bitmap = bitmap;
    }

    public void draw(Canvas canvas, int x, int y) {
      if (resize) {
        // render at higher resolution or lower resolution
        canvas.drawBitmap(bitmap, null,
            new Rect(x, y, x + tileWidth, y + tileHeight), paint);
      } else {
        // render at 1:1 resolution
        canvas.drawBitmap(bitmap, x, y, paint);
      }
    }
  }

  /**
   * A cache view for a tiled map service
   * 
   * @param context
   *          application context
   */
  public TiledLayer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TiledLayer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Pans the map based on the arguments.
   * 
   * @param x
   *          change in x (may be positive or negative)
   * @param y
   *          change in y (may be positive or negative)
   */
  @Override
  void pan(float x, float y) {
    // Panning only shifts the canvas offset. No tiles are fetched here.
    if (!isInitialized()) {
      return;
    }

    model.pan(x, y);

    // When the user pans the map, the model is re-projected to a new
    // canvas offset location
    updateExtent(model.getExtent(), model.getResolution(), viewWidth,
        viewHeight);

    canvasOffsetX -= x;
    canvasOffsetY -= y;
  }

  /**
   * Zooms the map to the given resolution, centered at the given point
   * (located in screen coordinates).
   * 
   * @param x
   *          screen coordinate
   * @param y
   *          screen coordinate
   * @param scale
   *          the resolution to zoom to.
   */
  @Override
  void zoomTo(float x, float y, double scale) {
    if (!isInitialized()) {
      return;
    }

    double resolution = getResolution();
    // Past this return the two values differ, so refreshTiles always gets false here and no old
    // tiles are reused.
    if (scale == resolution) {
      return;
    }

    prepareTransition(x, y);

    model.zoom(x - originX, y
        - originY, scale);

    updateExtent(model.getExtent(), model.getResolution(), viewWidth,
        viewHeight);

    // Cancels requests for the old level. Any that still complete are discarded by the level check
    // in onCallback.
    cancelPendingTasks();

    refreshTiles(resolution == scale);

    onZoomed(resolution, x, y);
  }

  /**
   * Refresh the screen. Fetch the bitmap tiles and redraw the map.
   */
  @Override
  void refresh() {
    if (!isInitialized()) {
      return;
    }

    prepareTransition(0, 0);

    cancelPendingTasks();

    refreshTiles(true);
  }

  /**
   * Preps the view to scale/zoom to the given scaling factor, centered at the
   * given point.
   * 
   * @param pivotX
   *          the x-coordinate of the pixel about which the layer as scaling
   *          take place
   * @param pivotY
   *          the y-coordinate of the pixel about which the layer as scaling
   *          take place
   * @param factor
   *          the scaling factor
   */
  @Override
  void scaleLayer(float pivotX, float pivotY, float factor) {
    if (!isInitialized()) {
      return;
    }

    prepareTransition(0, 0);

    cancelPendingTasks();

    // The model is re-projected to a new canvas offset location
    model.zoom(pivotX - originX, pivotY
        - originY, getResolution() / factor);

    updateExtent(model.getExtent(), model.getResolution(), viewWidth,
        viewHeight);

    // Old tiles are reused only when the factor is exactly 1.
    refreshTiles(factor == 1);
  }

  @Override
  void resetTiles(float pivotX, float pivotY, float factor) {
    if (!isInitialized()) {
      return;
    }

    if (tileTable != null) {
      tileTable.tiles = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!isInitialized()) {
      return;
    }

    super.onDraw(canvas);

    // Draw the bitmap tiles
    if (!drawingEnabled || tileTable.tiles == null
        || tileTable.grid == null) {
      return;
    }

    int tileWidth = tileTable.grid.tileWidth;
    int tileHeight = tileTable.grid.tileHeight;

    float offsetX = tileTable.grid.offsetX;
    float offsetY = tileTable.grid.offsetY;

    short countLoadedTiles = 0;
    short countMissingTiles = 0;

    for (int row = 0; row < tileTable.tiles.length; row++) {
      for (int col = 0; col < tileTable.tiles[row].length; col++) {
        if (tileTable.tiles[row][col] != null) {
          try {
            tileTable.tiles[row][col].draw(canvas, (int) offsetX + col
                * tileWidth, (int) offsetY + row * tileHeight);
            countLoadedTiles++;
          } catch (Throwable e) {
            // a tile that fails to draw counts as missing
            countMissingTiles++;
          }
        } else {
          countMissingTiles++;
        }
      }
    }

    // drop the preview once enough tiles have been drawn
    if (previewImage != null) {
      // Without waitForAllTiles, the preview goes after the first tile is drawn. With it, the
      // preview goes only once no tile is missing.
      if (!waitForAllTiles) {
        if (countLoadedTiles > 0) {
          previewImage = null;
          if (countMissingTiles == 0) {
            invalidate();
          }
        }
      } else if (countMissingTiles == 0) {
        previewImage = null;
        if (countLoadedTiles > 0) {
          invalidate();
        }
      }
    }
  }

  @Override
  protected void update() {
    if (!isInitialized()) {
      return;
    }

    refreshTiles(true);
  }

  void refreshTiles(boolean reuseCache) {
    TiledLayerModel.TileGrid newGrid = model.toGrid();
    if (newGrid == null) {
      return;
    }

    // The new grid is positioned from the model extent, so offsets from earlier pans no longer
    // apply.
    this.canvasOffsetX = 0;
    this.canvasOffsetY = 0;

    // reset offset, view port and tiles onscreen
    int offsetX = newGrid.offsetX;
    int offsetY = newGrid.offsetY;

    int tileZoom = newGrid.tileLevel;
    int tileWidth = newGrid.tileWidth;
    int tileHeight = newGrid.tileHeight;

    // apply offset
    Tile[][] oldTiles = null;
    int oldStartCol = -1, oldStartRow = -1;
    int oldEndCol = -1, oldEndRow = -1;
    int offsetRow = 0, offsetCol = 0;
    if (reuseCache) {
      oldTiles = tileTable.tiles;
      if (oldTiles != null) {
        oldStartCol = tileTable.grid.startCol;
        oldStartRow = tileTable.grid.startRow;
        oldEndCol = tileTable.grid.endCol;
        oldEndRow = tileTable.grid.endRow;
        // Old index = new index + offset. Example: old startRow 10 and new startRow 12 give
        // offsetRow 2, so new row 0 takes old row 2.
        offsetRow = newGrid.startRow - oldStartRow;
        offsetCol = newGrid.startCol - oldStartCol;
      }
    }
    // Load order starts at the middle index, walks down to 0, then continues upward. Five columns
    // give [2, 1, 0, 3, 4]; four give [2, 1, 0, 3].
    int[] colOrder = new int[newGrid.endCol - newGrid.startCol + 1];
    int[] rowOrder = new int[newGrid.endRow - newGrid.startRow + 1];

    // Prepare the tile order to load
    int halfColCount = colOrder.length / 2;
    int halfRowCount = rowOrder.length / 2;
    for (int i = 0; i < colOrder.length; i++) {
      int tmp = halfColCount - i;
      if (tmp < 0) {
        colOrder[i] = i;
      } else {
        colOrder[halfColCount - i] = i;
      }
    }

    for (int i = 0; i < rowOrder.length; i++) {
      int tmp = halfRowCount - i;
      if (tmp < 0) {
        rowOrder[i] = i;
      } else {
        rowOrder[halfRowCount - i] = i;
      }
    }

    // Fill in the areas for the extent to be drawn
    this.tileTable.grid = newGrid;
    this.tileTable.tiles = new Tile[newGrid.endRow
        - newGrid.startRow + 1][newGrid.endCol
        - newGrid.startCol + 1];

    for (int ri = 0; ri < rowOrder.length; ri++) {
      for (int ci = 0; ci < colOrder.length; ci++) {
        int newColumn = colOrder[ci];
        int newRow = rowOrder[ri];

        // absolute tile column and row
        int column = colOrder[ci] + newGrid.startCol;
        int row = rowOrder[ri] + newGrid.startRow;

        // Fetch the tile if it has not
        boolean tileFetched = false;
        if (oldTiles != null) {
          // Overlap is tested on absolute row and column before indexing the old array with the
          // relative offset.
          if (column >= oldStartCol && column <= oldEndCol && row >= oldStartRow
              && row <= oldEndRow) {
            this.tileTable.tiles[newRow][newColumn] = oldTiles[newRow
                + offsetRow][newColumn + offsetCol];
            // draw existing ones
            if (this.tileTable.tiles[newRow][newColumn] != null) {
              tileFetched = true;

              // Canvas offsets were just reset, so grid coordinates are view coordinates here.
              postInvalidate(newColumn * tileWidth + offsetX, newRow
                  * tileHeight + offsetY, newColumn * tileWidth
                  + offsetX + tileWidth, newRow * tileHeight + offsetY
                  + tileHeight);
              Log.d("ArcGIS.TileCache", "memory:" + tileZoom + "," + column
                  + "," + row);
            }
          }
        }

        if (!tileFetched) {
          // if offline cache exists, load tile from cache. Otherwise, from
          // service
          if (cache != null
              && cache.hasTile(cacheId, tileZoom, column,
                  row)) {
            loadTileFromCache(tileZoom, column, row, new TileCallback<Bitmap>(
                tileZoom, column, row));

          } else {
            Log.d("ArcGIS.TileCache", "from server:" + tileZoom + "," + column
                + "," + row);

            loadTileFromServer(tileZoom, column, row, new TileCallback<byte[]>(
                tileZoom, column, row));
          }
        }
      }
    }
  }

  /**
   * Maps a request key to its Future. Entries are removed by TaskCallback on completion or error,
   * and all are cleared by cancelPendingTasks.
   */
  final ConcurrentHashMap<String, Future<?>> pendingTasks = new ConcurrentHashMap<String, Future<?>>();

  void loadTileFromServer(final int level, final int column, final int row,
      final TileCallback<byte[]> callback) {
    final String key = this.getUrlHashCode() + "," + level + "." + column + "."
        + row;
    Log.d("ArcGIS.ThreadPool", ">>>>>>" + key);
    // A request whose key is already pending is not submitted again.
    if (!pendingTasks.containsKey(key)) {
      // Stored before it runs, so its own removal on completion cannot come first.
      FutureTask<?> task = new FutureTask<Object>(new Runnable() {
        @Override
        public void run() {
          TaskCallback<byte[]> taskListener = new TaskCallback<byte[]>(key,
              callback);
          try {
            taskListener
                .onCompletion((short) 1, model.getTile(level, row, column));
          } catch (Throwable e) {
            taskListener.onError(e);
          }
        }
      }, null);
      pendingTasks.put(key, task);
      TaskThreadPool.executor.execute(task);
    }
  }

  void loadTileFromCache(final int level, final int column, final int row,
      final TileCallback<Bitmap> callback) {
    final String key = this.getUrlHashCode() + "," + level + "." + column + "."
        + row;
    Log.d("ArcGIS.ThreadPool", ">>>>>>" + key);
    if (pendingTasks.containsKey(key)) {
      Log.d("ArcGIS.ThreadPool", "XXXXX" + key + " in pending pool.");
    } else {
      FutureTask<?> task = new FutureTask<Object>(new Runnable() {
        @Override
        public void run() {
          TaskCallback<Bitmap> taskListener = new TaskCallback<Bitmap>(key,
              callback);
          try {
            taskListener.onCompletion((short) 1,
                cache.readTile(cacheId, level, column, row));
          } catch (Throwable e) {
            taskListener.onError(e);
          }
        }
      }, null);
      pendingTasks.put(key, task);
      TaskThreadPool.executor.execute(task);
    }
  }

  class TaskCallback<V> implements TaskListener<V> {
    private final String key;
    private final CallbackListener<V> callback;

    public TaskCallback(String key, CallbackListener<V> callback) {
      super();
      this.key = key;
      this.callback = callback;
    }

    @Override
    public void onError(Throwable e) {
      // Removed before notifying, so a retry started from callback.onError, which uses the same
      // key format, is not skipped as pending.
      pendingTasks.remove(key);
      callback.onError(e);
    }

    @Override
    public void onCompletion(short status, V result) {
      pendingTasks.remove(key);
      // Results with any status other than 1 are dropped without notifying the callback.
      if (status == 1) {
        Log.d("ArcGIS.ThreadPool", "<<<<<" + key);
        callback.onCallback(result);
      } else {
        Log.d("ArcGIS.ThreadPool", "XXXXX" + key);
      }
    }
  }

  /**
   * Returns the tile resolutions (scales) for the TiledLayer. Tile resolutions
   * represent the distance between full-pixel resolution scales, expressed in
   * map units per screen pixel.
   * 
   * @return List containing tile resolutions (scales) for the TiledLayer.
   */
  public List<Double> getResolutions() {
    // Before a model exists, these getters return an empty list or 0.
    return model == null ? new ArrayList<Double>() : model.getResolutions();
  }

  /**
   * Returns the tile width (in pixels) for the TiledLayer.
   * 
   * @return the tile width in pixels as an integer.
   */
  public int getTileWidth() {
    return model == null ? 0 : model.getLodTileWidth();
  }

  /**
   * Returns the tile height (in pixels) for the TiledLayer.
   * 
   * @return an integer representing the tile height in pixels.
   */
  public int getTileHeight() {
    return model == null ? 0 : model.getLodTileHeight();
  }

  @Override
  public void cancelPendingTasks() {
    for (Future<?> future : pendingTasks.values()) {
      if (future != null) {
        // cancel(true) interrupts running tasks, and callbacks check the interrupted flag to
        // discard their results. A task finishing after the clear only removes an absent key.
        future.cancel(true);
      }
    }
    pendingTasks.clear();
  }
}
