/*
 * Forwards layer status messages to the layer view's status listener, converting the int stored
 * under key status with STATUS.fromInt. It returns true only when a listener exists; when none
 * does, the owning Handler's own handleMessage still receives the message.
 */
package com.esri.android.map;

import android.os.Handler;
import android.os.Message;

import com.esri.android.map.event.OnStatusChangedListener;

/**
 * Implements a class to deal with status change events.
 */
class LayerViewStatusCallback implements Handler.Callback {
    final LayerView layerView;
    
    LayerViewStatusCallback(LayerView layer) {
      layerView = layer;
    }
    
    @Override
    public boolean handleMessage(Message msg) {
      boolean handled = false;
      if (layerView.statusListener != null) {
        int statusValue;
        statusValue = msg.getData().getInt("status");
        layerView.statusListener.onStatusChanged(layerView,OnStatusChangedListener.STATUS.fromInt(statusValue));
        handled = true;
      }
      return handled;
    }
    
  }
