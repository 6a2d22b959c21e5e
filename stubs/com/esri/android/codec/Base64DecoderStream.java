// Stand-in for the mapping SDK's base64 input stream, which can't be had here: written from its
// caller PictureMarkerSymbol, which decodes a symbol's image data through it.
package com.esri.android.codec;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads the bytes that the base64 text of the wrapped stream encodes (line breaks are skipped).
 */
public class Base64DecoderStream extends FilterInputStream {

	/**
	 * @param flags unused (0 at the call site)
	 */
	public Base64DecoderStream(InputStream in, int flags) {
		super(Base64.getMimeDecoder().wrap(in));
	}
}
