/*
 * Shows the full-size report bitmap taken from Utility.REPORT_DETAILS.FullImage, with a back
 * button that closes the screen.
 */
package com.alrerex.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.utility.Utility;

public class FullIssueImage extends Screen
{
	
	private static final String	CLASSNAME	= "FullIssueImage";
	
	private Button				mBackButton;
	private ImageView			mIssueImage;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any failure while building the view or setting the image is logged, and the screen stays
		// open.
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.fullissueimage);
			mBackButton = (Button) findViewById(R.id.BackButton);
			mIssueImage = (ImageView) findViewById(R.id.IssueImage);
			
			mIssueImage.setImageBitmap(Utility.REPORT_DETAILS.FullImage);
			
			mBackButton.setOnClickListener(this);
		}
		catch (Exception e)
		{
			Utility.logError(CLASSNAME, "onCreate", e, "");
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Each branch records the tapped control in the inherited param map before Screen.onClick
		// handles the click.
		if (v == mBackButton)
		{
			param.put("EVENT", "BackButton");
			finish();
		}
		
		else if (v == mIssueImage)
		{
			param.put("EVENT", "IssueImage");
			
		}
		
		super.onClick(v);
	}

}
