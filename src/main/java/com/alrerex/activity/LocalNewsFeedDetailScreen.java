/*
 * Shows one entry of the shared list Utility.LOCAL_NEWS_FEED_LIST, picked by the static index
 * Utility.NEWS_FEED_POSITION, and lets the user step through neighbouring entries with the up and
 * down arrows. Each arrow listener moves that shared index and then calls setupFeedDetails, which
 * reads the entry and fills the title, formatted date, relative "ago" text and description, and
 * stores the entry's link in the static mLinkUrl. The back button and the back key both relaunch
 * LocalNewsFeedScreen and finish this screen. The more-details button opens
 * LocalNewsFeedReadMorescreen with the index as the "#Position" extra. The index must already be
 * valid for the list when this screen starts, because nothing here resets it.
 */
package com.alrerex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.entity.NewsFeedEntity;
import com.alrerex.utility.Utility;

import java.util.ArrayList;
import java.util.Date;

public class LocalNewsFeedDetailScreen extends Screen implements View.OnClickListener {

	
	public static final String CLASSNAME = "LocalNewsFeedDetailScreen";
	private ImageView mBackButton;
	private ImageView mMoredetails_button;
	private ImageView mupArrow;
	private ImageView mdownArrow;
	private TextView mNewsTitle;
	private TextView mFeedDate;
	private TextView mFeedTime;
	private TextView mNewsDescription;
	/**
	 * Static, so it holds the link of the entry rendered last and stays readable from other
	 * classes after this screen is gone.
	 */
	public static String mLinkUrl;
	public ArrayList<NewsFeedEntity> mNewsFeedEntityDetails;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.localnewsfeeddetailscreen);
			mNewsFeedEntityDetails=LocalNewsFeedScreen.mNewsFeedEntity;
			Utility.logVerbose("LocalNewsFeedDetailScreen", "onCreate",
					"mNewsFeedEntityDe5tails === " + Utility.LOCAL_NEWS_FEED_LIST.size());
			Utility.logVerbose("LocalNewsFeedDetailScreen", "onCreate",
					"position === " + Utility.NEWS_FEED_POSITION);
			mBackButton = (ImageView) findViewById(R.id.BackButton);
			mupArrow=(ImageView)findViewById(R.id.upArrow);
			mdownArrow=(ImageView)findViewById(R.id.downArrow);
			mMoredetails_button=(ImageView)findViewById(R.id.moredetails_button);
			mBackButton.setOnClickListener(this);
			mMoredetails_button.setOnClickListener(this);
			mNewsTitle=(TextView)findViewById(R.id.newsTitle);
			mFeedDate=(TextView)findViewById(R.id.FeedDate);
			mFeedTime=(TextView)findViewById(R.id.FeedTime);
			mNewsDescription=(TextView)findViewById(R.id.newsDescription);
			// The arrows get their own listeners rather than this activity, so the activity's
			// onClick only has to tell the back and more-details buttons apart.
			mupArrow.setOnClickListener(mUpClickListener);
			mdownArrow.setOnClickListener(mDownClickListener);
			// The entry comes from shared static state, not from the launching intent, so the
			// screen that opens this one must set Utility.NEWS_FEED_POSITION first.
			setupFeedDetails(Utility.NEWS_FEED_POSITION);
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "onCreate", e, "");
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			setupFeedDetails(Utility.NEWS_FEED_POSITION);
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "onSaveInstanceState", e, "");
		}
	}

	/**
	 * The position argument selects the entry, but the arrow-state checks below read
	 * Utility.NEWS_FEED_POSITION. Every caller passes that same value, so the two agree. An index
	 * outside the list makes get throw; the error is logged and the views keep their previous
	 * text.
	 */
	private void setupFeedDetails(int position) {
		try {
			Utility.logVerbose(CLASSNAME, "setupFeedDetails", "Position == " + position);
			NewsFeedEntity newsFeedEntity = Utility.LOCAL_NEWS_FEED_LIST.get(position);
			mNewsTitle.setText(newsFeedEntity.getFeedTitle());
			String date = Utility.getFormattedDate(newsFeedEntity.getFeedDate());
			Date rssDate = Utility.getDate(newsFeedEntity.getFeedDate());
			String ago = newsFeedEntity.getUpdatedAgo(rssDate);
			mFeedDate.setText(date);
			mFeedTime.setText(ago);
			mNewsDescription.setText(newsFeedEntity.getFeedDescription());
			mLinkUrl=newsFeedEntity.getFeedLink();
			// For a list of 5, index 4 enables the up arrow and index 0 disables it. Indices 1 to
			// 3 leave the arrows as the listeners last set them. In a one-item list, index 0 is
			// also the last index, so the first branch wins.
			if(Utility.NEWS_FEED_POSITION==Utility.LOCAL_NEWS_FEED_LIST.size()-1){
				mupArrow.setImageResource(R.drawable.up_arrow);
				mupArrow.setEnabled(true);
			}else if(Utility.NEWS_FEED_POSITION==0){
				mupArrow.setEnabled(false);
				mdownArrow.setImageResource(R.drawable.down_arrow);
			}
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "setupFeedDetails", e, "");
		}

	}

	/**
	 * Calls logClick and shows the previous feed item when the up arrow is clicked
	 */
	private View.OnClickListener mUpClickListener = new View.OnClickListener() {

		private final String CLASSNAME = "LocalNewsFeedDetailScreen.mUpClickListener";

		@Override
		public void onClick(View v) {
			logClick(CLASSNAME, null);
			try {
				// Steps back only from a later item, since the up arrow stays enabled at index 0
				// of a one-item list.
				if (Utility.NEWS_FEED_POSITION > 0 && Utility.NEWS_FEED_POSITION <= Utility.LOCAL_NEWS_FEED_LIST
						.size() - 1) {
					// Disabling the up arrow at index 0 stops further clicks. The range check
					// above still guards calls that arrive anyway.
					Utility.NEWS_FEED_POSITION = Utility.NEWS_FEED_POSITION - 1;
					if(Utility.NEWS_FEED_POSITION==0){
						mupArrow.setEnabled(false);
					}
					mdownArrow.setImageResource(R.drawable.down_arrow);
					setupFeedDetails(Utility.NEWS_FEED_POSITION);

				}
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "LocalNewsFeedDetailScreen UpClick", e,
						"");
			}
		}
	};
	/**
	 * Calls logClick and shows the next feed item when the down arrow is clicked
	 */
	private View.OnClickListener mDownClickListener = new View.OnClickListener() {

		private final String CLASSNAME = "LocalNewsFeedDetailScreen.mDownClickListener";

		@Override
		public void onClick(View v) {
			logClick(CLASSNAME, null);
			try {
				// For a list of 3 items, clicks at index 0 or 1 advance, and a click at index 2
				// does nothing.
				if (Utility.NEWS_FEED_POSITION < Utility.LOCAL_NEWS_FEED_LIST
						.size() - 1) {
					Utility.NEWS_FEED_POSITION  =	Utility.NEWS_FEED_POSITION +1;
					mupArrow.setImageResource(R.drawable.up_arrow);
					// After moving forward there is always an earlier entry, so the up arrow is
					// re-enabled here.
					mupArrow.setEnabled(true);
					setupFeedDetails(Utility.NEWS_FEED_POSITION);
				}

			} catch (Exception e) {
				Utility.logError(CLASSNAME, "LocalNewsFeedDetailScreen DownClick",
						e, "");
			}
		}
	};

	@Override
	public void onClick(View v) {
		// super.onClick(v) runs after this block for every click, even after finish() has been
		// called, so the base class still sees the event recorded in param.
		try{
		if(v ==mBackButton){
			param.put("EVENT", "BackButton");
			Intent newIntent =new Intent(LocalNewsFeedDetailScreen.this ,LocalNewsFeedScreen.class);
			startActivity(newIntent);
			finish();
		}else if(v == mMoredetails_button){
			param.put("EVENT", "MoreDetails");
			Intent readMoreIntent = new Intent(LocalNewsFeedDetailScreen.this , LocalNewsFeedReadMorescreen.class);
			// LocalNewsFeedReadMorescreen reads this extra in onCreate to choose the feed entry
			// whose link it loads first.
			readMoreIntent.putExtra("#Position",Utility.NEWS_FEED_POSITION);
			startActivity(readMoreIntent);
			finish();
		}
		}catch(Exception e){
			Utility.logError(CLASSNAME, "onClick", e, "");
		}super.onClick(v);
	}
	/**
	 * Overriding OnKeydown method to handle back key press
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is still passed to super after finish(), and super's result is what gets
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			try {
				Intent newIntent =new Intent(LocalNewsFeedDetailScreen.this ,LocalNewsFeedScreen.class);
				startActivity(newIntent);
				finish();
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "onKeyDown", e, "");
			}

		}
		return super.onKeyDown(keyCode, event);
	}
}
