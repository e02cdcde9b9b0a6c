package com.android.app.psycho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * 
 * This is the main graphics display for the G1Psycho app
 * 
 */
public class GraphView extends View implements Runnable {

	public static final int MAX_COLORS = 8;
	
	// Application constants and motion detection states
	public static final String APP_NAME      = "G1 Psycho";
	public static final float PI_OVER_180    = 3.14159265f / 180;
	public static final float ACCEL_THRESHOLD = 1.2f;
	public static final int NUM_SAMPLES      = 3;
	public static final int SWING_DELAY      = 500;
	public static final int HIT_DETECTED     = 2;
	public static final int SWING_DETECTED   = 1;
	public static final int NO_CHANGE        = 0;
	public static final int NO_MOVEMENT      = 3;

	// Paint object used for all drawing
	private Paint mPaint = new Paint();

	// Canvases and bitmaps used for drawing
	private Bitmap  mBitmap;
	private Bitmap  mKnife;
	private Bitmap  mBackground;
	private Bitmap  mSplatter;
	private Bitmap  mBackSplatter;
	private Canvas  mCanvas = new Canvas();
	private Canvas  mBathTile = new Canvas();
	private float   mHeight;              // Window height
	private int     mWidth;               // Window width

	// Whether we've been touched or not
	private boolean mTouched = false;
	// MediaPlayer object used to play our music
	private MediaPlayer mMP = null;

	// Sensor Manager object used to track sensor events
	private SensorManager mSensorManager = null;

	// Vector used to hold our latest acceleration magnitudes
	private Vector<Float>mMagnitudes = new Vector<Float>();

	// Amount of rotation on the knife
	private int     mRotation = 0;
	private int     mRotateInc = 1;
	// Are we in the middle of slashing?
	private boolean mSlashing = false;
	// Do we want blood all over?
	private boolean mShowBlood = true;
	// Do we enable lefty mode?
	private boolean mLefty = false;
	// Thread used to drive animations
	private Thread  mThread = null;
	// Are we paused?
	private boolean mPaused = false;
	// What is our current music position?
	private int mMusicPosition = 0;
	// WakeLock object (created but never acquired)
	private PowerManager.WakeLock mWakeLock = null;
	// Is the screen forced into always on
	private boolean mKeepScreenOn = true;
	// Whether to loop the strings
	private boolean mLoopStrings = true;
	// Accelerometer offset
	private float   mSenseOffset = 5F;

	// Define a listener to handle accelerometer
	// updates
	private final SensorListener mListener = new SensorListener() {
		public void onSensorChanged(int sensor, float[] values){
			float magnitude;
			int motion = 0;
			Random rand = new Random();

			// Calculate the magnitude of the total vector
			magnitude = (float) Math.sqrt((values[0]*values[0]) +
					(values[1]*values[1]) + (values[2]*values[2]));

			motion = updateAccelReadings(magnitude);

			// IF the knife is sufficiently moving and we're not paused
			if ((motion == SWING_DETECTED) && (mTouched) && (!mPaused)) {
				if (!mMP.isPlaying())
					mMP.start();
				else if ((mLoopStrings) && (mMP.getCurrentPosition()  >= 23900))
					mMP.seekTo(0);
				mSlashing = true;
				// About one swing reading in three adds a splatter.
				if ((mShowBlood) && (rand.nextInt(3) == 2))
					addSplatter(values[0], values[1], magnitude);
			} else if ((!mTouched) || (motion == NO_MOVEMENT)){
				if ((!mPaused) && (mMP.isPlaying()))
					mMP.pause();
				mRotation = 0;
				mSlashing = false;
			}
		}

		public void onAccuracyChanged(int sensor, int accuracy) {}
	};

	// Define the thread handler that will be used to
	// send a timer event
	private Handler handler = new Handler() {
		// This Handler is bound to the looper of the thread that constructs the view, so
		// invalidate() runs there even though run() posts from the worker thread.
		@Override
		public void handleMessage(Message msg) {
			// CHeck to see if we're slashing
			if (mSlashing)
				mRotation += mRotateInc;
			
			// If we're rotated too much, flip the direction
			if ((mRotation > 45) || (mRotation < -45)) {
				// Reverse and step back once so the angle stays within ±45: at 46 with a step of
				// 1, the step becomes -1 and the angle returns to 45.
				mRotateInc = -mRotateInc;
				mRotation += mRotateInc;
			}

			invalidate();
		}
	};

    Context mContext;


    /*
     * Class constructor. context is the parent
     * Context and sM is the SensorManager used
     * for accelerometer events.
     */
    public GraphView(Context context, SensorManager sM)
    {
    		// Field initializers, including handler, run after super() and before this body, so
    		// handler exists before the thread started below posts to it.
    		super(context);
    		mContext = context;
    		
    		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    		mPaint.setFilterBitmap(true);
    		
    		// Load the bitmaps used for drawing
    		mKnife = BitmapFactory.decodeResource(getResources(), R.drawable.knife);
    		mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.background);
    		mSplatter = BitmapFactory.decodeResource(getResources(), R.drawable.bloodsplatter);
    		// Set our Sensor Manager object
    		mSensorManager = sM;

    		mMP = MediaPlayer.create(mContext, R.raw.psycho);
    		mMP.setLooping(true);

    		// Create a wakelock object
    		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "G1Psycho");
    		// Remember the view's own keep-screen-on flag so pause() and onStop() can restore it.
    		mKeepScreenOn = this.getKeepScreenOn();
    		this.setKeepScreenOn(true);

    		// Store our thread data
    		mThread = new Thread(this);
    		// Start the thread
    		mThread.start();
    }

	
	// Override the onSizeChanged method to adjust any 
	// internal data references
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Create mCanvas with memory buffers
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		mCanvas.setBitmap(mBitmap);
		mCanvas.drawColor(Color.BLACK);

		// This buffer holds the tiled background with every splatter painted on it, and drawScene
		// uses it as the backdrop each frame. clearBlood below needs mBathTile already attached to
		// it.
		mBackSplatter = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mBathTile.setBitmap(mBackSplatter);
		mWidth = w;
		mHeight = h;
		this.clearBlood();

		super.onSizeChanged(w, h, oldw, oldh);
	}

	// Draw the scene once the buffers have been created
	protected void onDraw(Canvas canvas) {
		synchronized(this) {
			// Both buffers are created in onSizeChanged, so this check keeps drawScene from
			// running before the first size is known.
			if (mBitmap != null) {
				drawScene(canvas);
			}
		}
	}

	// This routine will unregister the listener
	// for accelerometer events. This is used to
	// eliminate Application Leaks when the app
	// is forced to close
	public void onStop() {
		mSensorManager.unregisterListener(mListener);
		if (mMP.isPlaying())
			mMP.stop();
		try {
			mMP.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMP.release();
		// Clear out our magnitude vector
		mMagnitudes.clear();
		// Now, set us to pause
		mPaused = true;
		this.setKeepScreenOn(mKeepScreenOn);
		// End the animation thread, as pause() does
		mThread.interrupt();
	}

	// The run method that will be executed
	// in the Thread object
	public void run() {
		while(true) {
			// Send a redraw Message
			handler.sendEmptyMessage(0);
			// Now, pause for a few milliseconds
			try {
				// A 20 ms sleep posts about 50 redraw messages per second.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// pause() and onStop() interrupt the thread to end it; resume() starts a new one
				return;
			}
		}
	}

	@Override
	// The onTouch event will toggle the
	// registration of the Sensor Manager
	public boolean onTouchEvent(MotionEvent ev) {
		int action;

		// Get the action
		action = ev.getAction();
		// We only perform our registration toggle
		// in the primary DOWN action
		if (action == MotionEvent.ACTION_DOWN) {
			// Toggle mTouched
			mTouched = !mTouched;
			// Now, see if we should register or unregister
			// for listener events
			if(mTouched) {
				mSensorManager.registerListener(mListener, 
						SensorManager.SENSOR_ACCELEROMETER,
						SensorManager.SENSOR_DELAY_GAME);
				Toast.makeText(mContext, R.string.note_slash_away, Toast.LENGTH_SHORT).show(); 
			} else {
				mSensorManager.unregisterListener(mListener);
				// Without this the knife would keep turning, because no further sensor callback
				// arrives to clear the flag once the listener is unregistered.
				mSlashing = false;
				Toast.makeText(mContext, R.string.note_slashing_disabled, Toast.LENGTH_SHORT).show(); 
			}
		}
		// Consuming every event keeps this view receiving the rest of each gesture, although only
		// ACTION_DOWN toggles sensing.
		return true;
	}


	/**
	 * UpdateAccelReadings will look through the mMagnitudes vector
	 * and see if the last 3 readings were all further than
	 * mSenseOffset away from the standard acceleration due to 
	 * gravity
	 * 
	 * @param magnitude The current x,y,z acceleration total magnitude
	 */
	private int updateAccelReadings(float magnitude) {
		// Returns SWING_DETECTED only when all NUM_SAMPLES readings lie outside the band around
		// SensorManager.STANDARD_GRAVITY. Returns NO_MOVEMENT only when all of them lie inside it,
		// and NO_CHANGE for a mix.
		int i;
		int outlierCnt = 0;
		int nonoutlierCnt = 0;
		int motion = NO_CHANGE;
		
		// If it's the max size
		if (mMagnitudes.size() == NUM_SAMPLES)
			// Remove head
			mMagnitudes.removeElementAt(0);

		// Add our latest readings to the vector
		mMagnitudes.add(mMagnitudes.size(), magnitude);
		
		// Make sure that we have at least 3 measurements
		if (mMagnitudes.size() >= NUM_SAMPLES) {
			// Count how many of the stored magnitudes
			// fall outside the gravity band
			for(i = 0; i < mMagnitudes.size(); i++) {
				// Get the value
				float val = mMagnitudes.get(i);
				// If the value is outside the band around gravity
				if ((val < (SensorManager.STANDARD_GRAVITY - mSenseOffset)) || 
					(val > (SensorManager.STANDARD_GRAVITY + mSenseOffset)))
					outlierCnt++;
				else	
					nonoutlierCnt++;
			}
		}
		
		// Both counts stay zero until the window holds NUM_SAMPLES readings, so the first two
		// readings after a clear always yield NO_CHANGE.
		if (outlierCnt == NUM_SAMPLES)
			motion = SWING_DETECTED;
		else if (nonoutlierCnt == NUM_SAMPLES)
			motion = NO_MOVEMENT;

		return motion;
	}


	// Method that will be called to handle all of the custom drawing
	// for our View object
	private void drawScene(Canvas canvas) {
		int   centerX;
		int   centerY;
			
		// Draw the background
		canvas.drawBitmap(mBackSplatter, 0, 0, mPaint);

		// Calculate the center of the image
		centerX = mKnife.getWidth()/2;
		centerY = mKnife.getHeight()/2;
		// Use this info to do a rotation about the
		// object center
		Matrix m = new Matrix();
		// If we're lefty, flip the image horizontally
		// first before we do any translations
		if (mLefty)
			m.preScale(-1, 1, centerX, centerY);
		// The mirror is applied about the knife centre before rotating, so lefty mode flips the
		// image in place. The translate then puts that centre at the middle of the view.
		m.postRotate(mRotation, centerX, centerY);
		// Translate the image to the center of the screen
		m.postTranslate(mWidth/2 - centerX, mHeight/2 - centerY);
		canvas.drawBitmap(mKnife, m, mPaint);

		// Draw a small circle to show we're registered
		// for sensor events
		if (mTouched) {
			mPaint.setColor(Color.GREEN);
			canvas.drawCircle(5, 5, 4, mPaint);
		}
	}

	// Create a splatter of blood at a random
	// position - just because we like the effect
	private void addSplatter(float xAccel, float yAccel, float magnitude) {
		Random rand = new Random();
		// Get random X,Y coords
		int xOff = rand.nextInt(mBackSplatter.getWidth());
		int yOff = rand.nextInt(mBackSplatter.getHeight());
		float x = 1;
		float y = 1;
		
		// Now, randomly flip our X,Y coords
		// to get additional fun
		Matrix m = new Matrix();
		if (rand.nextInt(2) == 1)
			x = -1;
		if (rand.nextInt(2) == 1)
			y = -1;
		
		// The scale is in [0, 2) on each axis, and each axis may also be mirrored by the sign
		// flips above. The result is rotated 0 to 569 degrees about the buffer centre and then
		// moved to the random offset.
		float scale = rand.nextFloat()*2;
		// Flip the image as necessary
		m.preScale(scale*x, scale*y);
		
		// Rotate a random amount as well
		m.postRotate(rand.nextInt(570), mBackSplatter.getWidth()/2, mBackSplatter.getHeight()/2);
		// Translate to a random position
		m.postTranslate(xOff, yOff);
		
		// Finally, draw the splatter onto
		// the canvas
		if (mBackSplatter != null) {
			mBathTile.setBitmap(mBackSplatter);
			mBathTile.drawBitmap(mSplatter, m, mPaint);
		}
	}

	/**
	 * Method used to clear out all of the blood marks
	 */
	public void clearBlood() {
		int x;
		int y;
		// Tiles the background in 80-pixel steps over a fixed 320 by 480 area, 4 columns by 6
		// rows, whatever the view size.
		for(x = 0; x < 320; x+=80) {
			for(y = 0; y < 480; y+=80) {
				Matrix m = new Matrix();
				m.postTranslate(x, y);
				mBathTile.drawBitmap(mBackground, m, mPaint);
			}
		}
	}

	// Enable the blood all over the background
	public void setShowBlood(boolean bVal) {
		mShowBlood = bVal;
	}

	// Get the value of the show blood variable
	public boolean getShowBlood() {
		return mShowBlood;
	}

	/**
	 * Reset the music position so that it
	 * starts at the beginning again
	 */
	public void resetMusic() {
		mMP.seekTo(0);
	}

	/**
	 * Set the value of whether we're in lefty mode
	 * 
	 * @param bVal Whether or not we're in lefty mode
	 */
	public void setLefty(boolean bVal) {
		mLefty = bVal;
	}

	/**
	 * Gets whether or not we're in LEFTY mode
	 * 
	 * @return whether or not we're in lefty mode
	 */
	public boolean getLefty() {
		return mLefty;
	}

	/**
	 * Sets whether the user wants to loop through
	 * the strings or include the base.
	 * 
	 * @param bVal True if the user wants to loop through the strings
	 */
	public void setLoopStrings(boolean bVal) {
		mLoopStrings = bVal;
	}

	/**
	 * Special method to return if the user wants to loop through
	 * the strings or include the bass
	 * 
	 * @return True if the user wants to loop through the strings
	 */
	public boolean getLoopStrings() {
		return mLoopStrings;
	}
	
	/**
	 * Sets the accelerometer offset
	 * 
	 * @param offset Accelerometer offset
	 */
	public void setSenseOffset(float offset) {
		// Stores the band half-width as (1 + offset) / 3, so the default preference value 5 gives
		// a band of 2 m/s² on either side of gravity. getSenseOffset applies the inverse, so the
		// value survives a save and restore through preferences.
		mSenseOffset = ((1.0f + offset)/ 3.0f);
	}
	
	/**
	 * Returns the current accelerometer offset
	 */
	public float getSenseOffset() {
		// This is the inverse of setSenseOffset: a band of 2.0 reads back as 5.
		return (mSenseOffset * 3.0f)-1.0f;
	}
	
	/**
	 * Method to pause the activity
	 */
	public void pause() {
		mPaused = true;
		// Reset the previous keep-screen-on setting
		this.setKeepScreenOn(mKeepScreenOn);
		// Now, unregister all of the listeners
		mSensorManager.unregisterListener(mListener);
		// Stop the thread
		mThread.interrupt();
		
	    // Read the position before stop() so that resume() can seek the new player back to it.
	    mMusicPosition = mMP.getCurrentPosition();
	    if (mMP.isPlaying())
	    	mMP.stop();
	     
	    try {
			mMP.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After release() mMP must not be used until resume() assigns a new player.
		mMP.release();
	}

	public void resume() {
		mPaused = false;
		// Now, set us to always on
		this.setKeepScreenOn(true);
	    // Create a new MediaPlayer object
	    mMP = MediaPlayer.create(mContext, R.raw.psycho);
	    mMP.setLooping(true);
	    // Calling start() and then pause() leaves the player paused, so the listener's isPlaying()
	    // check is false and the next swing starts playback from the stored position.
	    mMP.start();
	    mMP.pause();
	    mMP.seekTo(mMusicPosition);
		// Restart the thread
		mThread = new Thread(this);
		mThread.start();
		
		// Register again only if sensing was on, matching the state onTouchEvent left.
		if (mTouched) {
			mSensorManager.registerListener(mListener, 
					SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}
}
