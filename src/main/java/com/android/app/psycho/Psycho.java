/*
 * Hosts the knife-swinging GraphView as a fullscreen activity and keeps its settings in step with
 * saved preferences and an options menu. onCreate builds the view. onStart pushes stored
 * preferences into it, and onStop reads them back through its getters and saves them, so while the
 * app runs the view holds the live settings. onPause and onResume forward to the view's pause and
 * resume, which release and recreate its music player and animation thread. Menu items use ids 0
 * to 5, and each toggle swaps an item's label by removing and re-adding the same id.
 */
package com.android.app.psycho;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

public class Psycho extends Activity {

	private SensorManager mSensorManager = null;
	private AudioManager mAudioManager = null;
	private GraphView mGraphView;
	/**
	 * Kept from onCreateOptionsMenu so that onOptionsItemSelected can remove and re-add items to
	 * flip their labels.
	 */
	private Menu  mMenu;

	// Used to keep track of whether we've been
	// paused or not
	private boolean mResumed = false;

	public static final String PREFS_NAME = "PsychoPrefsFile";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Turn the window title status off
		// and go fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		


		// Get the system services we need
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE); 
				
		// Now, create our updateable View
		mGraphView = new GraphView(this, mSensorManager );

		// Enable this as our content
		setContentView(mGraphView);		
	}
	
    @Override
    protected void onStart() {
        super.onStart();

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // These defaults apply on first run or when a key is missing: blood off, lefty off, loop
        // strings off and sensitivity 5.
        boolean bShowBlood = settings.getBoolean("enableBlood", false);
        boolean bLefty = settings.getBoolean("enableLefty", false);
        boolean bLoopStrings = settings.getBoolean("loopStrings", false);
        float   senseOffset = settings.getFloat("sensitivity", 5);

        mGraphView.setShowBlood(bShowBlood);
        mGraphView.setLefty(bLefty);
        mGraphView.setLoopStrings(bLoopStrings);
        // setSenseOffset stores (1 + value) / 3, so the default 5 becomes a band of 2 around
        // gravity. getSenseOffset inverts this, so the saved value round-trips unchanged.
        mGraphView.setSenseOffset(senseOffset);
        mGraphView.invalidate();
    }

	/* Called when the application is minimized */
    @Override
    protected void onPause() {
		// Unregister the Sensor Manager onPause
    	mGraphView.pause();
        super.onPause();
    }

    /* Called when the application resumes */
    @Override
    protected void onResume() {
        super.onResume();
 		// Register the Sensor Manager at onResume
    	if (mResumed)
    		mGraphView.resume();
    	// The first onResume follows onCreate, where the GraphView constructor already started its
    	// thread and music player. So resume() runs only on later calls, after a pause() has
    	// released them.
    	mResumed = true;
    }
    
    /**
     * Saves the view's current settings so that onStart restores them on the next start.
     */
    protected void onStop() {
        super.onStop();

        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("enableBlood", mGraphView.getShowBlood());
        editor.putBoolean("enableLefty", mGraphView.getLefty());
        editor.putBoolean("loopStrings", mGraphView.getLoopStrings());
        editor.putFloat("sensitivity", mGraphView.getSenseOffset());

        // Commit the edits!
        editor.commit();
    }
    

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Now, initialize our menu
		mMenu = menu;
		// The clear-blood item (id 0) is present only while blood is shown.
		if (mGraphView.getShowBlood()) {
			menu.add(0, 0, 0, R.string.menu_clear_blood);
			menu.add(0, 1, 0, R.string.menu_disable_blood);
		} else {
			menu.add(0, 1, 0, R.string.menu_enable_blood);
		}
		menu.add(1, 2, 2, R.string.menu_reset_music);
		if (mGraphView.getLefty())
			menu.add(1, 3, 2, R.string.menu_righty_mode);
		else
			menu.add(1, 3, 2, R.string.menu_lefty_mode);
		if (mGraphView.getLoopStrings())
			menu.add(2, 4, 3, R.string.menu_include_bass);
		else
			menu.add(2, 4, 3, R.string.menu_loop_strings);
		mMenu.add(3, 5, 4, "Sensitivity");
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandledItem = false;
		
	    // Ids match those added in onCreateOptionsMenu. Any other id leaves bHandledItem false, so
	    // the method reports the item as unhandled.
	    switch (item.getItemId()) {
	    case 0:
	    	mGraphView.clearBlood();
	        bHandledItem = true;
	        break;
	    case 1:
	    	boolean bShowBlood;
	    	
	    	bShowBlood = mGraphView.getShowBlood();
	    	if (bShowBlood) {
	    		// Turning blood off removes both items and re-adds id 1 with the enable label.
	    		// Turning it on re-adds id 0 and swaps id 1's label.
	    		mMenu.removeItem(0);
	    		mMenu.removeItem(1);
	    		mMenu.add(0, 1, 0, R.string.menu_enable_blood);
	    		Toast.makeText(this, R.string.note_blood_disabled, Toast.LENGTH_SHORT).show();	    		
	    	} else {
	    		mMenu.add(0, 0, 0, "Clear Blood");
	    		mMenu.removeItem(1);
	    		mMenu.add(0, 1, 0, R.string.menu_disable_blood);
	    		Toast.makeText(this, R.string.note_blood_enabled, Toast.LENGTH_SHORT).show();	    		
	    	}
	    	mGraphView.setShowBlood(!bShowBlood);
	    	// bShowBlood still holds the old value, so the background is repainted only when blood
	    	// is being turned off.
	    	if (bShowBlood)
	    		mGraphView.clearBlood();
	        bHandledItem = true;
	    	break;
	    	
	    case 2:
	    	mGraphView.resetMusic();
	    	Toast.makeText(this, R.string.note_music_reset, Toast.LENGTH_SHORT).show();	    		
	        bHandledItem = true;
	    	break;
	    case 3:
	    	boolean bLefty;
	    	
	    	bLefty = mGraphView.getLefty();
	    	// Re-adding id 3 with the same group and order swaps its label to the mode the user
	    	// can switch to next.
	    	mMenu.removeItem(3);
	    	if (bLefty) {
	    		mMenu.add(1, 3, 2, R.string.menu_lefty_mode);
	    		Toast.makeText(this, R.string.note_righty, Toast.LENGTH_SHORT).show();	    		
	    	} else {
	    		mMenu.add(1, 3, 2, R.string.menu_righty_mode);
	    		Toast.makeText(this, R.string.note_lefty, Toast.LENGTH_SHORT).show();	    		
	    	}
	    	mGraphView.setLefty(!bLefty);
	        bHandledItem = true;
	    	break;
	    case 4:
	    	boolean bLoop;
	    	bLoop = mGraphView.getLoopStrings();
	    	mMenu.removeItem(4);
	    	if (bLoop) {
	    		mMenu.add(2, 4, 3, R.string.menu_loop_strings);
	    		Toast.makeText(this, R.string.note_include_bass, Toast.LENGTH_SHORT).show();	    		
	    	} else {
	    		mMenu.add(2, 4, 3, R.string.menu_include_bass);
	    		Toast.makeText(this, R.string.note_loop_strings, Toast.LENGTH_SHORT).show();	    		
	    	}
	    	mGraphView.setLoopStrings(!bLoop);
	    	bHandledItem = true;
	    	break;
	    case 5:
	    	// Show the alert as a dialog
    		final View dv = LayoutInflater.from(this).inflate(R.layout.sensedialog, null);
	    	// The seek bar shows 15 minus the stored sensitivity, so the default 5 appears as
	    	// progress 10.
	    	float sense = 15 - mGraphView.getSenseOffset();

	    	new AlertDialog.Builder(this)
	   		.setTitle("Adjust Sensitivity")
	   		.setIcon(R.drawable.icon)
	   		.setView(dv)
	   		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int whichButton) {

	   				// User clicked OK so apply the chosen sensitivity
	    		    float sense = 15 - ((SeekBar)dv.findViewById(R.id.sensitivity)).getProgress();
	    		    mGraphView.setSenseOffset(sense);
	   			}
	   		})
	   		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int whichButton) {
	   				// User clicked Cancel so there is nothing to do
	   			}
	   		})
	   		.create().show();

	   		SeekBar sb = dv.findViewById(R.id.sensitivity);
	   		// The progress is set before the listener is attached, so filling in the dialog does
	   		// not itself trigger onProgressChanged.
	   		sb.setProgress((int) sense);
	        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Each change applies 15 minus the progress at once, as Ok would. Cancel leaves
					// these live changes in place.
					float sense = 15 - seekBar.getProgress();
					mGraphView.setSenseOffset(sense);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
	        	
	        });

			bHandledItem = true;
	    	break;
	    }
	    return bHandledItem;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass result is ignored. Only the two volume keys report handled, and every
		// other key returns false.
		super.onKeyDown(keyCode, event);
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Routed to STREAM_MUSIC so the keys change the volume of the playing track and show
			// the system volume UI.
			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
						 AudioManager.ADJUST_RAISE, 
						 AudioManager.FLAG_SHOW_UI); 
				return true;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
						 AudioManager.ADJUST_LOWER, 
						 AudioManager.FLAG_SHOW_UI); 
				return true;
				
			default:
				break;
			}
		}
		return false;
	}
}
