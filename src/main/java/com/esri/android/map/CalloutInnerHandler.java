/*
 * Runs callout operations on the handler's thread, chosen by each message's what code. Position
 * comes from the bundle's lon and lat, listeners, views and style attributes come from msg.obj,
 * and style resources and anchors come from arg1.
 */
package com.esri.android.map;

import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableRow;

class CalloutInnerHandler extends Handler {
	final Callout.CalloutInner callout;

	CalloutInnerHandler(Callout.CalloutInner callout) {
		this.callout = callout;
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.what selects the callout operation to perform
		switch (msg.what) {
		case 5: {
			callout.moveTo(msg.getData().getDouble("lon"), msg.getData()
					.getDouble("lat"));
			break;
		}

		case 3: {
			// addView fails for a view that already has a parent, so a repeated show message does
			// nothing.
			if (callout.getParent() == null) {
				callout.mapView.addView(callout, new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
				callout.bringToFront();
			}
			break;
		}

		case Callout.CalloutInner.HIDE_MSG: {
			callout.mapView.removeView(callout);
			break;
		}

		case 2: {
			callout.setCloseListener((View.OnClickListener) msg.obj);
			break;
		}

		case 7: {
			callout.setContentView((View) msg.obj);
			break;
		}

		case 6: {
			// A null obj means arg1 holds a style resource id; otherwise obj is the attribute set
			// to apply.
			if (msg.obj == null)
				callout.applyStyleResource(msg.arg1);
			else
				callout.applyStyleAttributes((AttributeSet) msg.obj);
			break;
		}

		case 8: {
			callout.removeCloseButton();
			callout.refresh();
			break;
		}

		case 9: {
			callout.applyAnchor(msg.arg1);
			break;
		}

		case 10: {
			callout.relayout();
			break;
		}
		}
	}
};
