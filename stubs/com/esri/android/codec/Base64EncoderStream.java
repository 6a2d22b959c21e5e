// Stand-in for the mapping SDK's base64 output stream, which can't be had here: written from its
// caller PictureMarkerSymbol, which writes a bitmap through it, flushes and then reads the text.
package com.esri.android.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes the base64 text of the bytes written to it. The bytes are collected and encoded, with
 * padding, on flush() and close(), so the text is complete once flush() returns.
 */
public class Base64EncoderStream extends OutputStream {
	private final OutputStream out;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/**
	 * @param flags unused (0 at the call site)
	 */
	public Base64EncoderStream(OutputStream out, int flags) {
		this.out = out;
	}

	@Override
	public void write(int b) {
		pending.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		pending.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (pending.size() > 0) {
			out.write(Base64.getEncoder().encode(pending.toByteArray()));
			pending.reset();
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		out.close();
	}
}
