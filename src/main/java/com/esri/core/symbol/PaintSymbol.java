package com.esri.core.symbol;

import android.graphics.Paint;

/**
 * This is the base type for all symbols that use Android's Paint class when
 * being rendered.
 */
public interface PaintSymbol extends Symbol {

	/**
	 * Generates an Android Paint object for the symbol.
	 * 
	 * @return paint
	 */
	public Paint toPaint(Paint paint);

}
