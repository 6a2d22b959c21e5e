/*
 * List adapter that shows issues as rows of a thumbnail, a shortened report type and a status
 * icon. The list arrives through the two-argument constructor or setList, and both also keep the
 * context that getView needs for shortening text and loading drawables. The empty and one-argument
 * constructors leave the list null, which getCount reports as zero rows. getView inflates a row
 * once, caches its child views in a ViewHolder tag, and rebinds recycled rows. Exceptions in
 * construction or binding are logged rather than thrown, and getView still returns whatever row
 * view it has.
 */
package com.alrerex.customcontrol;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvonor.R;
import com.alrerex.entity.IssueEntity;
import com.alrerex.utility.Utility;

import java.util.List;

public class CustomIssueList extends BaseAdapter {
	 private static final String CLASSNAME = "CustomIssueList";
	 
	    private LayoutInflater mInflater;
	    private Context mContext;
	    private List<IssueEntity> mIssueList = null;
	    
	    public CustomIssueList() { }
	    
	    public CustomIssueList(Context context) {
	    	try 
	    	{
	    		DisplayMetrics dm = new DisplayMetrics();
		        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		        mInflater = LayoutInflater.from(context);
	    	} catch (Exception e) {
	    		Utility.logError(CLASSNAME, "Constructor", e, "");
	    	}
	    }
	    public CustomIssueList(Context context, List<IssueEntity> issueList) {
	    	try 
	    	{
	    		DisplayMetrics dm = new DisplayMetrics();
		        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		        mInflater = LayoutInflater.from(context);
		        mContext = context;
		        mIssueList = issueList;
	    	} catch (Exception e) {
	    		Utility.logError(CLASSNAME, "Constructor-1", e, "");
	    	}
	    }
	    /**
	     * Replaces the list but does not call notifyDataSetChanged; the caller must tell a list
	     * view showing this adapter about the change.
	     */
	    public void setList(Context context, List<IssueEntity> issueList) {
	    	try 
	    	{
		        mInflater = LayoutInflater.from(context);
		        mContext = context;
		        mIssueList = issueList;
		        DisplayMetrics dm = new DisplayMetrics();
		        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	}
	    	catch(Exception e){
	    		Utility.logError(CLASSNAME, "setList", e, "");
	    	}
	    }

	    public int getCount() {
	    	if (null != mIssueList) {
	    		return mIssueList.size();
	    	}
	    	else {
	    		Utility.logVerbose(CLASSNAME, "getCount", "mIssueList = NULL");
	    		return 0;
	    	}
	    	
	    }

	    /**
	     * The position must be inside the list's bounds; an out-of-range position throws from
	     * List.get.
	     */
	    public Object getItem(int position) {
	    	if (null != mIssueList) {
	            return mIssueList.get(position);
	    	}
	    	else {
	    		Utility.logVerbose(CLASSNAME, "getItem", "mIssueList = NULL");
	    		return null;
	    	}
	    }

	    /**
	     * The row position doubles as the id, so an id follows the position, not the issue.
	     */
	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        try {
	        
	        // A null convertView means no recycled row is available; otherwise the holder stored
	        // by an earlier call is reused and findViewById is skipped.
	        if (convertView == null) 
	        {	
	            convertView = mInflater.inflate(R.layout.customissuelist, null);
	            
	            holder = new ViewHolder();
	            holder.thumbnailimage = (ImageView)convertView.findViewById(R.id.static_camera_Image);
	            holder.ReportType = (TextView)convertView.findViewById(R.id.IssueDescription);
	            holder.thumbnailprogress = (ProgressBar)convertView.findViewById(R.id.progress);
	            holder.indicator = (ImageView)convertView.findViewById(R.id.detail_Image);	            
	            convertView.setTag(holder);
	        } 
	        else 
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        	IssueEntity issue = mIssueList.get(position);
	        	// A null ThumbnailImage shows the progress bar. The image is hidden only if the
	        	// bar was hidden before, that is, if the recycled row last showed a thumbnail.
	        	if (null == issue.ThumbnailImage) {
	        		if (holder.thumbnailprogress.getVisibility() == View.INVISIBLE) {
	        			holder.thumbnailimage.setVisibility(View.INVISIBLE);
	        		}
	        		holder.thumbnailprogress.setVisibility(View.VISIBLE);
	        	}
	        	else {
	        		// Once a bitmap exists, the bar is hidden and the image shown, whatever the
	        		// recycled row displayed before.
	        		if (holder.thumbnailprogress.getVisibility() == View.VISIBLE) {
		        		holder.thumbnailprogress.setVisibility(View.INVISIBLE);
		        		holder.thumbnailprogress.setIndeterminate(false);
		        		holder.thumbnailimage.setVisibility(View.VISIBLE);
	        		}
		        	else {
		        		holder.thumbnailimage.setVisibility(View.VISIBLE);
		        	}
	        		holder.thumbnailimage.setImageBitmap(issue.ThumbnailImage);    	
	        	}
	        	// Report type text goes through Utility.ellipsize with this adapter's context and
	        	// a limit argument of 170.
	        	holder.ReportType.setText(Utility.ellipsize(issue.ReportType, mContext, 170));		        	
	        	// Unsubmitted issues get the alert icon and submitted ones the arrow, so a
	        	// recycled row always has its icon replaced.
	        	if (!issue.Submitted) {
	        		holder.indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_alert));
	        	}
	        	else {
	        		holder.indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.arrow_hvga));
	        	}
	        }
	        catch(Exception e) {
	        	Utility.logError(CLASSNAME, "getView", e, "");
	        }
	        return convertView;
	    }

	    static class ViewHolder {
	        ImageView thumbnailimage;
	        TextView ReportType;
	        ProgressBar thumbnailprogress;
	        ImageView indicator;
	    }
	}
