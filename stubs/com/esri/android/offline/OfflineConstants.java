// Stand-in for the mapping SDK's offline-data constants, which can't be had here: the log tag of
// the offline code (the shape converter logs with it).
package com.esri.android.offline;

public class OfflineConstants {
	public static final String LOG_TAG = "Offline";
}
