package com.alrerex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.utility.Utility;

import java.lang.ref.WeakReference;

/**
 * Splash activity. On each resume it shows a dialog for about one second and then opens
 * CSTabActivity. If a "push_message" extra came in, it waits for the user to acknowledge the alert
 * instead.
 */
public class SplashScreen extends Screen implements DialogInterface.OnClickListener
{
	/**
	 * Held weakly, so this static field does not keep a finished splash screen alive.
	 */
	public static WeakReference<SplashScreen> appInstance = null;
	private static final String CLASSNAME = "SplashScreen";
	private Dialog dialog;
	private CountDownTimer timer;
	String mPushMessage = null;

	/*----------------------------------------------------------------------
	 * OVERRIDDEN METHODS
	 ----------------------------------------------------------------------*/
	 @Override
	 protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try 
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.splashscreen);

			// Save a reference to the app instance.
			appInstance = new WeakReference<SplashScreen>(this);

			// Check for a push message in intent.
			Intent intent = getIntent();
			// Null unless launched with a push message; the timer and the alert both branch on
			// this.
			mPushMessage = intent.getStringExtra("push_message");
		}
		catch(Exception e) 
		{
			Utility.logError(CLASSNAME, "onCreate", e, "");
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return 1;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Utility.logDebug(CLASSNAME, "onResume", "");
		dialog = new Dialog(this,R.style.Dialog);
		dialog.setContentView(R.layout.customdialog);
		dialog.show();
		
		// Display alert dialog if push message was tapped...
		displayPushMessageIfAny();
		
		// The total and the tick interval are both 1000 ms, so only onFinish matters. A pause
		// cancels it, and the next resume starts a new one.
		timer = new CountDownTimer(1000,1000)
		{

			@Override
			public void onFinish() 
			{
				// Close dialog...
				dialog.dismiss();
				
				// Load main screen unless the push message alert is waiting for the user...
				if (null == mPushMessage) {
					// Skipped when a push message exists; the OK button reaches startTabScreen
					// through onClick instead.
					startTabScreen();
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}
	
	private void displayPushMessageIfAny() {
		if (null != mPushMessage) {
			try {
				// Not cancelable, so OK is the only way out, and it always leads to the tab
				// screen.
				new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(mPushMessage)
					.setPositiveButton(android.R.string.ok, SplashScreen.this)
					.setCancelable(false)
					.show();
			}
			catch (WindowManager.BadTokenException exception) {
				// If the window is no longer valid the alert is dropped and only the trace is
				// printed.
				exception.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the tab screen without animation and finishes the splash, so Back does not return
	 * here.
	 */
	private void startTabScreen() {
		Intent intent = new Intent(SplashScreen.this, CSTabActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}
	
	 
	@Override
	protected void onPause()
	{
		timer.cancel();
		dialog.dismiss();
		super.onPause();
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		startTabScreen();
	}	 
}
