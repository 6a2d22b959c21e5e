/*
 * Shows local news items from the shared Utility.LOCAL_NEWS_FEED_LIST and opens a tapped item's
 * link in a browser. When onCreate gets no retained instance and that list is empty,
 * dofetchNewsFeed shows a progress dialog and looks up customer info for the stored coordinates
 * and saved locale. It then fetches and parses an RSS feed into the shared list and rebinds the
 * adapter on the UI thread. The task reaches the screen through the static weak appInstance
 * reference. Pressing back replaces the shared lists with empty ones, so a later onCreate finds
 * the list empty and fetches again.
 */
package com.alrerex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.customcontrol.CustomNewsFeedList;
import com.alrerex.entity.NewsFeedEntity;
import com.alrerex.utility.HTTPCalls;
import com.alrerex.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LocalNewsFeedScreen extends Screen implements
		android.view.View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener {
	public static final String CLASSNAME = "LocalNewsFeedScreen";
	private Dialog dialog;

	public static ArrayList<NewsFeedEntity> mNewsFeedEntity;
	private ListView mLocalNewsFeedList;
	private CustomNewsFeedList listadapter = new CustomNewsFeedList();

	/**
	 * Weak, so the static field lets the task reach the current screen without keeping a destroyed
	 * activity alive.
	 */
	public static WeakReference<LocalNewsFeedScreen> appInstance = null;
	private static dofetchNewsFeed fetchNewsFeedAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.localnewsfeedscreen);
			appInstance = new WeakReference<LocalNewsFeedScreen>(this);
			mLocalNewsFeedList = (ListView) findViewById(R.id.Issuelistview);
			mLocalNewsFeedList.setOnItemClickListener(this);

			// The fetch starts only when no retained instance is handed over and the shared list
			// is empty; otherwise the list already loaded is bound straight away.
			if ((getLastNonConfigurationInstance() == null)
					&& (Utility.LOCAL_NEWS_FEED_LIST.size() == 0)) {
				fetchNewsFeedAsyncTask = new dofetchNewsFeed();
				fetchNewsFeedAsyncTask.execute();
			}
			// Binding happens even while a fetch runs, so the view first shows the shared list as
			// it stands, which is empty on a first load.
			listadapter.setList(this, Utility.LOCAL_NEWS_FEED_LIST);
			mLocalNewsFeedList.setAdapter(listadapter);
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "onCreate", e, "");
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {

			// The position indexes the shared list directly, the same list last handed to the
			// adapter.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(Utility.LOCAL_NEWS_FEED_LIST.get(position)
							.getFeedLink()));

			startActivity(browserIntent);
			// Finishing removes this screen, so leaving the browser does not come back to it.
			finish();
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "onItemClick", e, "");
		}
	}

	/**
	 * This method is called to set Issue list
	 */
	public void setIssueList() {
		try {
			Utility.logVerbose(CLASSNAME, "setIssueList",
					String.valueOf(Utility.LOCAL_NEWS_FEED_LIST.size()));
			listadapter.setList(this, Utility.LOCAL_NEWS_FEED_LIST);
			mLocalNewsFeedList.setAdapter(listadapter);
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "setIssueList", e, "");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	public class dofetchNewsFeed extends AsyncTask<Object, Object, Object> {
		public static final String CLASSNAME = "LocalNewsFeedScreen$dofetchNewsFeed";

		@Override
		protected void onPreExecute() {
			try {

				dialog = new Dialog(LocalNewsFeedScreen.this, R.style.Dialog);
				dialog.setContentView(R.layout.customdialog);
				dialog.show();
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onPreExecute", e, "");
			}

		}

		@Override
		protected Object doInBackground(Object... args) {
			try {

				// The location is built from the stored coordinates under a provider label rather
				// than taken from a live fix.
				Location loc = new Location("AGPS");
				loc.setLatitude(Utility.CURRENT_LOCATION_LAT);
				loc.setLongitude(Utility.CURRENT_LOCATION_LNG);
				SharedPreferences userPreference = getSharedPreferences(
						"UserPrefs", MODE_PRIVATE);
				// Falls back to "EN" when no locale has been saved.
				String locale = userPreference.getString("Locale", "EN");
				Utility.getCustomerInfo(loc, locale, LocalNewsFeedScreen.this);
				String response = HTTPCalls.GetRssFeed();
				// The shared list reference is replaced here on the background thread, and the
				// adapter keeps the old list until setList is called again.
				Utility.LOCAL_NEWS_FEED_LIST = HTTPCalls
						.getParsedFeed(response);
				// Runs onProgressUpdate on the UI thread so the list is rebound before the task
				// finishes, and onPostExecute then rebinds once more.
				publishProgress();
			} catch (Exception e) {

				Utility.logError(CLASSNAME, "doInBackground", e, "");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			try {
				appInstance.get().setIssueList();

			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onProgressUpdate", e, "");
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Object result) {

			try {
				// Rebinds to the current shared list and notifies the adapter so the view
				// refreshes before the progress dialog from onPreExecute is dismissed.
				listadapter.setList(LocalNewsFeedScreen.this,
						Utility.LOCAL_NEWS_FEED_LIST);
				listadapter.notifyDataSetChanged();
				dialog.dismiss();
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onPostExecute", e, "");
			}
			super.onPostExecute(result);

		}
	}

	@Override
	protected void onDestroy() {
		// The fetch's dialog goes with this window; a later dismiss in onPostExecute does nothing.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Utility.logInfo(CLASSNAME, "onResume", "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {

				Utility.logVerbose(CLASSNAME, "onKeyDown", "KEYCODE_BACK");
				// Fresh empty lists replace the shared ones, so the next time this screen is
				// created the news feed is fetched again.
				Utility.REPORTS_MY_CITY = new ArrayList<>();
				Utility.REPORTS_MY_REPORTS = new ArrayList<>();
				Utility.LOCAL_NEWS_FEED_LIST = new ArrayList<>();

			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onKeyDown", e, "");
			}

		}
		return super.onKeyDown(keyCode, event);

	}
}
