/*
 * List adapter that shows news feed entries as rows with a title, a formatted date and a relative
 * "updated ago" text. The list comes through the two-argument constructor or setList; without one,
 * getCount is zero and getItem returns null. getView inflates each row layout once, caches its
 * three text views in a ViewHolder tag, and on recycling only rebinds the text. Exceptions are
 * logged rather than thrown.
 */
package com.alrerex.customcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvonor.R;
import com.alrerex.entity.NewsFeedEntity;
import com.alrerex.utility.Utility;

import java.util.Date;
import java.util.List;

public class CustomNewsFeedList extends BaseAdapter {
	 private static final String CLASSNAME = "CustomNewsFeedList";
	 
	    private LayoutInflater mInflater;
	    private List<NewsFeedEntity> mList = null;
	    
	    public CustomNewsFeedList() { }
	    
	    public CustomNewsFeedList(Context context) {
	    	try 
	    	{
	    		mInflater = LayoutInflater.from(context);	   
	    	} catch (Exception e) {
	    		Utility.logError(CLASSNAME, "Constructor", e, "");
	    	}
	    }
	    public CustomNewsFeedList(Context context, List<NewsFeedEntity> list) {
	    	try 
	    	{
	    		mInflater = LayoutInflater.from(context);
	    		mList = list;
	    	} catch (Exception e) {
	    		Utility.logError(CLASSNAME, "Constructor-1", e, "");
	    	}
	    }
	    /**
	     * Swaps the inflater and list without sending a change notification, so the caller must
	     * call notifyDataSetChanged for a list view already showing this adapter.
	     */
	    public void setList(Context context, List<NewsFeedEntity> list) {
	    	try 
	    	{
		        mInflater = LayoutInflater.from(context);
		        mList = list;
	    	}
	    	catch(Exception e){
	    		Utility.logError(CLASSNAME, "setList", e, "");
	    	}
	    }

	    public int getCount() {
	    	return (null != mList) ? mList.size() : 0;
	    }

	    /**
	     * Returns the entity type rather than Object, so getView reads the entry without a cast.
	     */
	    public NewsFeedEntity getItem(int position) {
	    	return (null != mList) ? mList.get(position) : null;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        try {
	        
		        // Only a freshly inflated row gets a new holder; a recycled row carries its holder
		        // in its tag.
		        if (convertView == null) 
		        {	
		        	convertView = mInflater.inflate(R.layout.customnewsfeedlist, null);
		            
		            holder = new ViewHolder();
		            holder.FeedDescription = (TextView)convertView.findViewById(R.id.FeedDescription);
		            holder.FeedDate = (TextView)convertView.findViewById(R.id.FeedDate);
		            holder.FeedTime = (TextView)convertView.findViewById(R.id.FeedTime);
		            convertView.setTag(holder);
		        } 
		        else 
		        {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        NewsFeedEntity feedEntry;
		        feedEntry = this.getItem(position);

		        	holder.FeedDescription.setText(feedEntry.getFeedTitle());
		        	// The same raw feed date string feeds both outputs. Utility formats it for
		        	// display and parses it to a Date, which the entry turns into the relative
		        	// time text.
		        	String strFeedDate = Utility.getFormattedDate(feedEntry.getFeedDate());
		        	Date dtFeedDate = Utility.getDate(feedEntry.getFeedDate());
		        	String strFeedTime = feedEntry.getUpdatedAgo(dtFeedDate);
		        	holder.FeedDate.setText(strFeedDate);
		        	holder.FeedTime.setText(strFeedTime);
	        }
	        catch(Exception e) {
	        	Utility.logError(CLASSNAME, "getView", e, "");
	        }
	        return convertView;
	    }

	    static class ViewHolder {
	    	TextView FeedDate;
	        TextView FeedDescription;	        
	        TextView FeedTime;
	    }
	}
