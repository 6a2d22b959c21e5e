/*
 * Hosts a stack of child activities inside one tab. startChildActivity launches a child by id and
 * shows its window; back pops the top id, destroys that child and shows the one beneath it. When
 * only the root child remains, back hands control to CSTabActivity.previousTab.
 */
package com.alrerex.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;

public class TabActivityGroup extends ActivityGroup {
	
	  public static HashMap<String, TabActivityGroup> group = new HashMap<String, TabActivityGroup>();
	  protected ArrayList<String> activityIds;

	  public void startChildActivity(String Id, Intent intent) {
	    Window window = getLocalActivityManager().startActivity(
	      Id,
	      intent
	    );

	    View view = window.getDecorView();
	    // The id list mirrors the display order, and back relies on its last entry being the
	    // visible child.
	    activityIds.add(Id);
	    setContentView(view);
	  }

	  public void back() {
	    // Pops only while two or more children exist, so the root is never destroyed here; for
	    // example ids [A, B] destroy B and show A again.
	    if (activityIds.size() > 1) {
	      String Id = activityIds.remove(activityIds.size() - 1);
	      getLocalActivityManager().destroyActivity(Id, true);
	      Id = activityIds.get(activityIds.size() - 1);
	      Intent in = getLocalActivityManager().getActivity(Id).getIntent();
	      Window w = getLocalActivityManager().startActivity(Id, in);
	      View view = w.getDecorView();
	      setContentView(view);
	    }
	    else {
	    	CSTabActivity.previousTab();
	    }
	  }

	  @Override
	  public void onBackPressed() {
	    back();
	  }
}
