/*
 * Shows a dimmed, transparent overlay that slides open one group of drawers, picked by the int
 * extra "DrawerSequence", and reports the user's choice back to the caller as the int extra
 * "Action". onCreate binds only the drawers and buttons of the chosen group and records which
 * drawer opens first; onWindowFocusChanged then opens that drawer. Each click handler sets a close
 * listener on the visible drawer and animates it shut. Once the drawer has closed, that listener
 * either opens a follow-on drawer or sets RESULT_OK with an action code and finishes the activity
 * with no window transition.
 */
package com.alrerex.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SlidingDrawer;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.utility.Utility;

public class DrawerScreen extends Screen
{
    /**
     * Values the caller passes in the "DrawerSequence" extra to choose which drawer group is
     * built. They are 30 to 34, a different range from the action codes below, which travel in a
     * separate extra. Any other value, including 0 when the extra is missing, matches no case in
     * onCreate.
     */
    public static final int EDIT_MEDIA_DRAWER = 30;
    public static final int PENDING_REPORTS_DRAWER = 31;
    public static final int EDIT_LOCATION_DRAWER = 32;
    public static final int REMOVE_MEDIA_DRAWER = 33;
    public static final int EDIT_REPORT_DRAWER = 34;
    
    /**
     * Buttons grouped by the drawer that holds them. Only the group for the chosen sequence is
     * looked up and given a listener. The rest stay null, so the listeners' identity checks
     * against them are simply false.
     */
    private Button mCreateNewMediaButton;
    private Button mSelectMediaButton;
    private Button mCloseEditMediaButton;
    
    private Button mCreateImageButton; 
    private Button mCreateVideoButton; 
    private Button mCreateAudioButton; 
    private Button mCloseCreateMediaButton;
    
    private Button mSelectImageButton; 
    private Button mSelectVideoButton;
    private Button mCloseBrowseMediaButton;
    
    private Button mViewAllPendingButton; 
    private Button mClosePendingReportsButton;
    
    private Button mUseMapButton; 
    private Button mUseCurrentLocationButton; 
    private Button mEnterAddressButton; 
    private Button mCloseEditLocationButton;
    
    private Button mRemoveMediaButton; 
    private Button mCloseRemoveMediaButton;
    
    private Button mEditReportButton;
    private Button mSubmitReportButton;
    private Button mSubmitAllReportsButton;
    private Button mCloseEditReportsButton; 
    
    /**
     * The edit media sequence uses three of these drawers (edit, create and browse), chained
     * through close listeners. Every other sequence uses exactly one.
     */
    private SlidingDrawer mEditMediaDrawer;
    private SlidingDrawer mCreateMediaDrawer;
    private SlidingDrawer mBrowseMediaDrawer;
    private SlidingDrawer mPendingReportsDrawer;
    private SlidingDrawer mEditLocationDrawer;
    private SlidingDrawer mRemoveMediaDrawer;
    private SlidingDrawer mEditReportsDrawer;
    
    /**
     * The drawer opened on the first focus gain. Each case in onCreate sets it last. The flag
     * below makes the open happen only once, even though focus can come and go many times while
     * the overlay is up.
     */
    private SlidingDrawer mFirstDrawer;
    private boolean mFirstDrawerOpened;
    
    /**
     * Codes written into the result's "Action" extra once a drawer finishes closing. They run from
     * 1 to 14 with no repeats. Several close buttons send 0 instead, meaning nothing was chosen,
     * while the edit location close button sends CANCEL (13), so the caller can tell those apart
     * by value.
     */
    public static final int CREATE_IMAGE = 1;
    public static final int CREATE_VIDEO = 2;
    public static final int CREATE_AUDIO = 3;
    public static final int SELECT_IMAGE = 4;
    public static final int SELECT_VIDEO = 5;
    
    public static final int SUBMIT_ALL_REPORTS = 6;
    
    public static final int USE_MAP = 7;
    public static final int USE_CURRENT_LOCATION = 8;
    public static final int ENTER_AN_ADDRESS = 9;
    
    public static final int REMOVE_MEDIA = 10;
    
    public static final int EDIT_REPORT = 11;
    public static final int SUBMIT_REPORT = 12;
    
    public static final int CANCEL = 13;
    public static final int VIEW_ALL_PENDING = 14;
    
    /**
     * The layout holds every drawer and button id used below. The switch decides which of them get
     * bound, so that only one group's buttons react to clicks.
     */
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawerscreen);
        
        // FLAG_DIM_BEHIND applies dimAmount to whatever lies under this window. On the 0 (no
        // dimming) to 1 (black) scale, 0.75 darkens the screen below by three quarters.
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 0x00000000 is ARGB with alpha 0, a fully transparent background. Only the drawers paint,
        // and the dimmed screen beneath stays visible around them.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        
        Intent i = getIntent();
        // Falls back to 0 when the caller put no "DrawerSequence" extra; 0 is not one of the
        // drawer sequence values.
        int drawerSequence = i.getIntExtra("DrawerSequence", 0);

        // There is no default branch. A value outside 30 to 34 leaves every drawer and button
        // field unbound and mFirstDrawer unset.
        switch(drawerSequence)
        {
            case EDIT_MEDIA_DRAWER:
                mEditMediaDrawer = (SlidingDrawer)findViewById(R.id.editMediaDrawer);
                
                mCreateNewMediaButton = (Button)findViewById(R.id.createMedia);
                mCreateNewMediaButton.setOnClickListener(mEditMediaListener);
                mSelectMediaButton = (Button)findViewById(R.id.browseLibrary);
                mSelectMediaButton.setOnClickListener(mEditMediaListener);
                mCloseEditMediaButton = (Button)findViewById(R.id.closeEditMedia);
                mCloseEditMediaButton.setOnClickListener(mEditMediaListener);
                
                // The create and browse drawers are bound here but not opened. The edit media
                // listener opens one of them only after the edit drawer has finished closing.
                mCreateMediaDrawer  = (SlidingDrawer)findViewById(R.id.createMediaDrawer);
                
                mCreateImageButton = (Button)findViewById(R.id.createImageButton);
                mCreateImageButton.setOnClickListener(mEditMediaListener);
                mCreateVideoButton = (Button)findViewById(R.id.createVideoButton);   
                mCreateVideoButton.setOnClickListener(mEditMediaListener);
                mCreateAudioButton = (Button)findViewById(R.id.createAudioButton);    
                mCreateAudioButton.setOnClickListener(mEditMediaListener);                   
                mCloseCreateMediaButton = (Button)findViewById(R.id.closeCreateMedia);
                mCloseCreateMediaButton.setOnClickListener(mEditMediaListener);
                
                mBrowseMediaDrawer = (SlidingDrawer)findViewById(R.id.browseMediaDrawer);
                
                mSelectImageButton = (Button)findViewById(R.id.selectImage);
                mSelectImageButton.setOnClickListener(mEditMediaListener);
                mSelectVideoButton = (Button)findViewById(R.id.selectVideo);   
                mSelectVideoButton.setOnClickListener(mEditMediaListener);
                mCloseBrowseMediaButton = (Button)findViewById(R.id.closeBrowseMediaDrawer);
                mCloseBrowseMediaButton.setOnClickListener(mEditMediaListener);
                
                // The edit drawer opens first; the create and browse drawers are reached from it
                // by button presses.
                mFirstDrawer = mEditMediaDrawer;
                break;
                
            case PENDING_REPORTS_DRAWER:
                mPendingReportsDrawer  = (SlidingDrawer)findViewById(R.id.pendingReportsDrawer);
                
                // The button found under the submitPendingReports id reports VIEW_ALL_PENDING when
                // pressed, as the pending reports listener shows.
                mViewAllPendingButton = (Button)findViewById(R.id.submitPendingReports);
                mViewAllPendingButton.setOnClickListener(mPendingReportsListener);
                mClosePendingReportsButton = (Button)findViewById(R.id.closeReportsDrawer);
                mClosePendingReportsButton.setOnClickListener(mPendingReportsListener);
                
                mFirstDrawer = mPendingReportsDrawer;
                break;
            
            case EDIT_LOCATION_DRAWER:
                mEditLocationDrawer  = (SlidingDrawer)findViewById(R.id.editLocationDrawer);
                
                mUseMapButton = (Button)findViewById(R.id.useMap);
                mUseMapButton.setOnClickListener(mEditLocationListener);
                mUseCurrentLocationButton = (Button)findViewById(R.id.useCurrentLocation);
                mUseCurrentLocationButton.setOnClickListener(mEditLocationListener);
                mEnterAddressButton = (Button)findViewById(R.id.enterAddress);
                mEnterAddressButton.setOnClickListener(mEditLocationListener);
                // When Utility.SHOW_ENTER_ADDRESS is false, the button is set to GONE, so it takes
                // no layout space and cannot be pressed. Its listener stays attached but goes
                // unused.
                if (!Utility.SHOW_ENTER_ADDRESS)
                    mEnterAddressButton.setVisibility(View.GONE);             
                mCloseEditLocationButton = (Button)findViewById(R.id.closeEditLocation);
                mCloseEditLocationButton.setOnClickListener(mEditLocationListener);
                
                mFirstDrawer = mEditLocationDrawer;
                break;
                
            case REMOVE_MEDIA_DRAWER:
                mRemoveMediaDrawer = (SlidingDrawer)findViewById(R.id.removeMediaDrawer);
                mRemoveMediaButton = (Button)findViewById(R.id.removeItem);
                mRemoveMediaButton.setOnClickListener(mRemoveMediaListener);
                mCloseRemoveMediaButton = (Button)findViewById(R.id.closeRemoveMediaDrawer);
                mCloseRemoveMediaButton.setOnClickListener(mRemoveMediaListener);
                
                mFirstDrawer = mRemoveMediaDrawer;
                break;
             
            case EDIT_REPORT_DRAWER:
                mEditReportsDrawer  = (SlidingDrawer)findViewById(R.id.editReportsDrawer);
                
                mEditReportButton = (Button)findViewById(R.id.editReport);
                mEditReportButton.setOnClickListener(mEditReportsListener);
                mSubmitReportButton = (Button)findViewById(R.id.submitReport);
                mSubmitReportButton.setOnClickListener(mEditReportsListener);
                
                mSubmitAllReportsButton = (Button)findViewById(R.id.submitAllReports);
                mSubmitAllReportsButton.setOnClickListener(mEditReportsListener);
                // In this sequence the close button is the one under the closePendingReports id;
                // the edit reports listener matches it by identity, not by id.
                mCloseEditReportsButton = (Button)findViewById(R.id.closePendingReports);
                mCloseEditReportsButton.setOnClickListener(mEditReportsListener);
                
                mFirstDrawer = mEditReportsDrawer;
                break;
                
        }
    }
    
    /**
     * The first drawer opens here, after the window is shown, rather than in onCreate. This runs
     * on every focus change, gained or lost, but opens the drawer only on the first gain.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        // mFirstDrawer holds whichever drawer the matched case in onCreate assigned. The flag is
        // set before animateOpen, so a second focus gain during the open animation does not start
        // it again.
        if (hasFocus && !mFirstDrawerOpened)
        {
            mFirstDrawerOpened = true;
            mFirstDrawer.animateOpen();
        }
    }

    //-----------------------------------------------------------------------------------------
    // EDIT MEDIA SCREEN
    //-----------------------------------------------------------------------------------------

    private OnClickListener mEditMediaListener = new OnClickListener() 
    {
        // Every branch follows the same order: replace the visible drawer's close listener, then
        // call animateClose, so the next step runs only after the closing slide ends. Setting a
        // close listener replaces the previous one. Any later close of that drawer, including a
        // drag on its handle, runs whichever listener was set last. Worked path: Create new media
        // closes the edit drawer, which opens the create drawer; Create image then closes that
        // drawer, and the result carries Action 1 before finish.
        public void onClick(View v)
        {
        	if (v == mCreateNewMediaButton)
        	{
        	    // This chains to the create drawer; it opens only from inside the edit drawer's
        	    // close callback, once that drawer is fully shut.
        	    mEditMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
        	    {
                    public void onDrawerClosed() 
                    {
                        mCreateMediaDrawer.animateOpen();
                    }
                });
        	    mEditMediaDrawer.animateClose();
        	} 
        	else if (v == mSelectMediaButton)
        	{
        	    // Same chaining as above, but into the browse drawer, which offers picking an
        	    // existing image or video.
        	    mEditMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
        	    {
                    public void onDrawerClosed() 
                    {
                        mBrowseMediaDrawer.animateOpen();
                    }
                });
                mEditMediaDrawer.animateClose();
            } 
        	else if (v == mCloseEditMediaButton)
        	{
        	    // Closing the edit drawer without a choice still returns RESULT_OK, with Action 0;
        	    // the caller tells this apart from a real choice only by the action value.
        	    mEditMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
            	{
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", 0);
                        setResult(RESULT_OK, i);
                        finish();
                        // Called right after finish, this turns off the activity exit animation,
                        // so the drawer slide is the only motion the user sees.
                        overridePendingTransition(0, 0);   
                    }
                });
        	    mEditMediaDrawer.animateClose();
        	}
        	else if (v == mCreateImageButton)
        	{
        	    // This close listener replaces any earlier one on the create drawer. Whichever
        	    // create button is pressed last decides the action code it returns.
        	    mCreateMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
        	    {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", CREATE_IMAGE);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mCreateMediaDrawer.animateClose();
            } 
            else if (v == mCreateVideoButton)
            {
                mCreateMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", CREATE_VIDEO);
                        setResult(RESULT_OK, i); 
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mCreateMediaDrawer.animateClose();
            } 
            else if (v == mCreateAudioButton)
            {
                mCreateMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", CREATE_AUDIO);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mCreateMediaDrawer.animateClose();
            }
            else if (v == mCloseCreateMediaButton)
            {
                // Backing out of the create drawer reopens the edit drawer instead of finishing.
                // Until another button replaces it, the edit drawer keeps the close listener that
                // opened the create drawer.
                mCreateMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        mEditMediaDrawer.animateOpen();
                    }
                });
                mCreateMediaDrawer.animateClose();
            }
        	else if (v == mSelectImageButton)
            {
                // Choosing from the browse drawer finishes with SELECT_IMAGE (4) or, in the next
                // branch, SELECT_VIDEO (5).
                mBrowseMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", SELECT_IMAGE);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mBrowseMediaDrawer.animateClose();
            } 
            else if (v == mSelectVideoButton)
            {
                mBrowseMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", SELECT_VIDEO);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mBrowseMediaDrawer.animateClose();
            }
            else if (v == mCloseBrowseMediaButton)
            {
                // Same back-out path as the create drawer's close button: the edit drawer opens
                // again and no result is set.
                mBrowseMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        mEditMediaDrawer.animateOpen();
                    }
                });
                mBrowseMediaDrawer.animateClose();
            }
        }
    };
    
    //-----------------------------------------------------------------------------------------
    // PENDING REPORTS SCREEN
    //-----------------------------------------------------------------------------------------

    private OnClickListener mPendingReportsListener = new OnClickListener() 
    {
        // This drawer has one action and one close; the close reports Action 0.
        public void onClick(View v)
        {
            if (v == mViewAllPendingButton)
            {
                mPendingReportsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", VIEW_ALL_PENDING);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mPendingReportsDrawer.animateClose();
            }
            else if (v == mClosePendingReportsButton)
            {
                mPendingReportsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", 0);
                        setResult(RESULT_OK, i); 
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mPendingReportsDrawer.animateClose();
            }
        }
    };
    
    //-----------------------------------------------------------------------------------------
    // EDIT LOCATION SCREEN
    //-----------------------------------------------------------------------------------------

    private OnClickListener mEditLocationListener = new OnClickListener() 
    {
        public void onClick(View v)
        {
            // Each location choice maps to its own code: USE_MAP 7, USE_CURRENT_LOCATION 8 and
            // ENTER_AN_ADDRESS 9. ENTER_AN_ADDRESS can only be sent when the address button was
            // left visible in onCreate.
            if (v == mUseMapButton)
            {
                mEditLocationDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", USE_MAP);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mEditLocationDrawer.animateClose();
            } 
            else if (v == mUseCurrentLocationButton)
            {
                mEditLocationDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", USE_CURRENT_LOCATION);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mEditLocationDrawer.animateClose();
            } 
            else if (v == mEnterAddressButton)
            {
                mEditLocationDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", ENTER_AN_ADDRESS);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mEditLocationDrawer.animateClose();
            }
            else if (v == mCloseEditLocationButton)
            {
                mEditLocationDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        // Unlike the other close buttons, which send 0, this one sends CANCEL
                        // (13).
                        i.putExtra("Action", CANCEL);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mEditLocationDrawer.animateClose();
            }
        }
    };
    
    

    //-----------------------------------------------------------------------------------------
    // REMOVE MEDIA SCREEN
    //-----------------------------------------------------------------------------------------

    private OnClickListener mRemoveMediaListener = new OnClickListener() 
    {
        public void onClick(View v)
        {
            // Removal finishes with REMOVE_MEDIA (10). The close button returns 0, so the caller
            // can leave the item alone.
            if (v == mRemoveMediaButton)
            {
                mRemoveMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", REMOVE_MEDIA);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mRemoveMediaDrawer.animateClose();
            } 
            else if (v == mCloseRemoveMediaButton)
            {
                mRemoveMediaDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", 0);
                        setResult(RESULT_OK, i); 
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mRemoveMediaDrawer.animateClose();
            }
        }
    };
    
    //-----------------------------------------------------------------------------------------
    // EDIT REPORTS SCREEN
    //-----------------------------------------------------------------------------------------

    private OnClickListener mEditReportsListener = new OnClickListener() 
    {
        public void onClick(View v)
        {
            // Four outcomes share one drawer: EDIT_REPORT 11, SUBMIT_REPORT 12, SUBMIT_ALL_REPORTS
            // 6, or 0 from the close button. Each one installs its own close listener before
            // animating, so the code sent is the one for the last button pressed.
            if (v == mEditReportButton)
            {
                mEditReportsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", EDIT_REPORT);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mEditReportsDrawer.animateClose();
            } 
            else if (v == mSubmitReportButton)
            {
                mEditReportsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", SUBMIT_REPORT);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mEditReportsDrawer.animateClose();
            } 
            else if (v == mSubmitAllReportsButton)
            {
                mEditReportsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", SUBMIT_ALL_REPORTS);
                        setResult(RESULT_OK, i);
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mEditReportsDrawer.animateClose();
            }
            else if (v == mCloseEditReportsButton)
            {
                // The button under the closePendingReports id ends this sequence with Action 0 and
                // RESULT_OK, the same as the other close buttons.
                mEditReportsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
                {
                    public void onDrawerClosed() 
                    {
                        Intent i = new Intent();
                        i.putExtra("Action", 0);
                        setResult(RESULT_OK, i); 
                        finish();
                        overridePendingTransition(0, 0);   
                    }
                });
                mEditReportsDrawer.animateClose();
            }
        }
    };    
}
