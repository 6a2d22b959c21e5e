/*
 * Writes a real 6 × 4 PNG to a temporary file, makes a picture marker from the file's URL, and
 * checks that the JSON keeps that URL and reads back into an equal symbol. Robolectric's native
 * graphics mode is needed so that Bitmap.compress produces actual PNG bytes.
 */
package com.esri.core.symbol;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.esri.core.internal.json.JsonHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A picture marker from a URL, written to JSON and read again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureMarkerSymbolTest {

	@Test
	public void pictureMarkerFromAUrlKeepsItAndItsSize() throws Exception {
		File png = File.createTempFile("marker", ".png");
		png.deleteOnExit();
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		// The stream must be closed before the symbol opens the file, or the PNG may be
		// incomplete.
		out.close();
		String url = png.toURI().toURL().toString();
		PictureMarkerSymbol symbol = new PictureMarkerSymbol(url);
		String json = symbol.toJson();
		assertEquals(url, JsonHelper.readString(JsonHelper.readTree(json), "url"));
		// Equality covers the image's size as well as the URL, so the image must be read again
		// from the URL.
		assertEquals(symbol, new PictureMarkerSymbol(JsonHelper.readTree(json)));
	}
}
