// Stand-in for the mapping SDK's tile cache, which can't be had here: written from its callers.
package com.esri.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps tiles as files under a directory, one file per cache id, level, column and row.
 */
public class TileCache {
	private final File dir;

	public TileCache(File dir) {
		this.dir = dir;
	}

	private File file(String cacheId, int level, int col, int row) {
		return new File(dir, cacheId + "/" + level + "/" + col + "/" + row);
	}

	public boolean hasTile(String cacheId, int level, int col, int row) {
		return file(cacheId, level, col, row).isFile();
	}

	public Bitmap readTile(String cacheId, int level, int col, int row)
			throws FileNotFoundException {
		File f = file(cacheId, level, col, row);
		Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
		if (bitmap == null)
			throw new FileNotFoundException(f.getPath());
		return bitmap;
	}

	public void writeTile(String cacheId, int level, int col, int row,
			byte[] bytes) throws IOException {
		File f = file(cacheId, level, col, row);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
	}
}
