// Stand-in for the mapping SDK's dynamic map service layer, which can't be had here: written from
// its caller MapView.WebMapLoader and its base DynamicLayer.
package com.esri.android.map.ags;

import android.content.Context;

import com.esri.android.map.DynamicLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.net.http.ContentFetcher;
import com.esri.core.internal.service.MapServiceInfo;
import com.esri.core.internal.tasks.mapservice.MapServiceParameters;
import com.esri.core.internal.tasks.mapservice.MapServiceTask;
import com.esri.core.map.DynamicLayerModel;

import java.io.IOException;
import java.util.HashMap;

/**
 * A layer showing the images a map service exports for the current extent (url/export).
 */
public class ArcGISDynamicMapServiceLayer extends DynamicLayer {
	private static final long serialVersionUID = 1L;

	public ArcGISDynamicMapServiceLayer(Context context, String url) {
		super(context, null);
		setUrl(url);
	}

	@Override
	protected DynamicLayerModel initModel() throws Exception {
		final String url = getUrl();
		MapServiceInfo info = new MapServiceTask(new MapServiceParameters(url)).call();
		if (info == null)
			throw new IOException("Cannot read the map service " + url);
		final SpatialReference sr = info.getSpatialReference();
		DynamicLayerModel model = new DynamicLayerModel(sr, info.getFullExtent()) {
			private static final long serialVersionUID = 1L;

			@Override
			public byte[] getImage(int width, int height) throws Exception {
				Envelope e = getExtent();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("bbox", e.getXMin() + "," + e.getYMin() + "," + e.getXMax() + ","
						+ e.getYMax());
				if (sr != null) {
					params.put("bboxSR", String.valueOf(sr.getID()));
					params.put("imageSR", String.valueOf(sr.getID()));
				}
				params.put("size", width + "," + height);
				params.put("format", "png");
				params.put("transparent", "true");
				params.put("f", "image");
				return ContentFetcher.fetchBytes(url + "/export", params);
			}
		};
		Envelope start = info.getInitialExtent() != null ? info.getInitialExtent() : info
				.getFullExtent();
		// Gives the layer a center and resolution until the map sets its own extent.
		model.setExtent(start, 400, 400, sr);
		return model;
	}
}
