/*
 * Edits the user's name, email, phone and push setting, stored in the "UserPrefs" preferences and
 * the push library's preferences. onResume fills the fields from storage. The save button
 * validates the email, writes the values, switches push, sound and vibrate together and confirms.
 * A change of identity resets AuthorId to "0" and clears the local database. Pausing with unsaved
 * edits asks whether to save them.
 */
package com.alrerex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.utility.Utility;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsScreen extends Screen implements View.OnClickListener {
    private static final String CLASSNAME       = SettingsScreen.class.getSimpleName();
	
	private EditText		mFirstName;
	private EditText		mLastName;
	private EditText		mEmail;
	private EditText		mTelephone;
	private CheckBox		mPush;
	private Button			mSaveSettings;
	
	/**
	 * Dialog ids understood by createDialog.
	 */
	public final int SETTINGS_SAVED = 1;
	public final int SETTINGS_CHANGED = 2;
	
	private PushPreferences mPushPrefs;
	
	public SettingsScreen()
	{
		// Reads the push preferences when the object is built, so the push library must already be
		// set up by then.
		mPushPrefs = PushManager.shared().getPreferences();
	}
	
	public void onClick(View v) 
	{
		if( v == mSaveSettings )
		{
			saveSettings();
		}
		
		super.onClick(v);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settingsscreen);
		
		// Instantiate the EditTexts
		mFirstName = (EditText) findViewById(R.id.firstNameField);
		mLastName = (EditText) findViewById(R.id.lastNameField);
		mEmail = (EditText) findViewById(R.id.emailField);
		mTelephone = (EditText) findViewById(R.id.telephoneField);
		mPush = (CheckBox) findViewById(R.id.pushToggleButton);
		
		// Set up the save_settings button
		mSaveSettings = (Button) findViewById(R.id.saveSettingsButton);
		mSaveSettings.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() 
	{
		// Get Settings from common storage
		SharedPreferences prefs = this.getSharedPreferences("UserPrefs", MODE_PRIVATE);
		mFirstName.setText(prefs.getString("FirstName", ""));
		mLastName.setText(prefs.getString("LastName", ""));
		mEmail.setText(prefs.getString("Email", ""));
		mTelephone.setText(prefs.getString("Telephone", ""));
		boolean isPushEnabled = mPushPrefs.isPushEnabled();
		mPush.setChecked(isPushEnabled);
			mPush.setText(R.string.label_receive_push);
		super.onResume();
	}
	
    @Override
    protected void onPause()
    {
    	// No prompt on a window that is going away, where it could not be answered.
    	if( settingsHaveChanged() && !isFinishing() && !isChangingConfigurations() )
		{
			createDialog(SETTINGS_CHANGED).show();
		}
    	
    	super.onPause();
    }
	
	// Save the settings to common storage
    private void saveSettings()
    {
    	if( settingsAreValid() )
    	{
    		SharedPreferences prefs = this.getSharedPreferences("UserPrefs", MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		String firstname = mFirstName.getText().toString();
    		String lastname = mLastName.getText().toString();
    		String email = mEmail.getText().toString();
    		
    		// Runs before the new values are committed. When it is true, the author id is reset
    		// and the local database is cleared first.
    		if( Utility.isNewAuthor(this, firstname, lastname, email) )
	    	{
	    		editor.putString("AuthorId", "0");
	    		Utility.DATABASE.resetDatabase();
	    	}
    		
	    	editor.putString("FirstName", firstname);
			editor.putString("LastName", lastname);
			editor.putString("Email", email);
			editor.putString("Telephone", mTelephone.getText().toString());
			// commit writes the values synchronously before the push setting is changed.
			editor.commit();
			
			// Sound and vibrate follow the checkbox together with push itself.
			if( mPush.isChecked() )
			{
				PushManager.enablePush();
				mPushPrefs.setSoundEnabled(true);
				mPushPrefs.setVibrateEnabled(true);
			}
			else
			{
				PushManager.disablePush();
				mPushPrefs.setSoundEnabled(false);
				mPushPrefs.setVibrateEnabled(false);
			}
			
			createDialog(SETTINGS_SAVED).show();
    	}
    }
	
	// Check to see if settings have changed since opening
    private boolean settingsHaveChanged()
	{
		String firstname = mFirstName.getText().toString();
		String lastname = mLastName.getText().toString();
		String email = mEmail.getText().toString();
		String telephone = mTelephone.getText().toString();
		Boolean push = mPush.isChecked();
		
		SharedPreferences prefs = this.getSharedPreferences("UserPrefs", MODE_PRIVATE);
		String first = prefs.getString("FirstName", "");
		String last = prefs.getString("LastName", "");
		String mail = prefs.getString("Email", "");
		String phone = prefs.getString("Telephone", "");
		boolean isPushEnabled = mPushPrefs.isPushEnabled();
		
		if( firstname.equals(first) && lastname.equals(last) && email.equals(mail) && telephone.equals(phone) && push.booleanValue() == isPushEnabled)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
    
    // Performs validation on the settings
    private Boolean settingsAreValid()
    {
    	Boolean isValid = true;
    	String errorMessage = "";
    	
    	// Validate e-mail
    	String email = mEmail.getText().toString();
    	Pattern p = Pattern.compile("(?i)^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$");
    	Matcher m = p.matcher(email);
    	// An empty email is allowed; only a non-empty value that does not match is an error.
    	if( !email.equals("") && !m.find() ) 
    	{
    		errorMessage += getString(R.string.alert_email_invalid)+"\n";
    		isValid = false;
    	}
    	
    	if( !isValid )
    	{
    		try 
    		{
	    		 Dialog diaBox = new AlertDialog.Builder(this)
	    		 	.setMessage(errorMessage)
	                .setPositiveButton(getString(R.string.alert_button_ok), null)
	                .create();
	    		 diaBox.show();
    		} 
    		catch (Exception e)
    		{
    			Utility.logError(CLASSNAME, "settingsAreValid", e, "");
    		}
    	}
    	
    	return isValid;
    }
	
	/**
	 * Returns null for an unknown id. In the changes prompt, "yes" runs saveSettings, which may
	 * show validation errors instead, and "no" just closes the dialog.
	 */
	private AlertDialog createDialog(int dialogId)
	{
		AlertDialog dialog = null;

		switch(dialogId)
		{
			case SETTINGS_SAVED:

				dialog = 
					(new AlertDialog.Builder(this)).setMessage(getString(R.string.alert_settings_saved))
						.setPositiveButton(getString(R.string.alert_button_ok), null)
						.create();
			break;
			case SETTINGS_CHANGED:
				dialog =
					(new AlertDialog.Builder(this)).setMessage(getString(R.string.alert_navigate_away))
						.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								saveSettings();
							}
						})
						.setNegativeButton(getString(R.string.alert_save_no), null)
						.create();
			break;
		}
		
		return dialog;
	}
}
