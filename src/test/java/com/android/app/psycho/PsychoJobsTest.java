/*
 * Robolectric tests that launch Psycho through PsychoLaunchTest.launch and drive it the way a user
 * and the device would: taps on the graph view, fake accelerometer readings, options-menu choices,
 * dialog clicks, key events and lifecycle changes. They check the results through toasts,
 * registered sensor listeners, the shadow media player, saved preferences and drawn pixels.
 * GraphView's private handler, mRotation and mThread fields are read by reflection, so redraw
 * ticks can be fed by hand and the knife's angle inspected. start must run before launch so the
 * create listener sees the player the activity builds, and each test calls launch itself so it can
 * seed preferences first.
 */
package com.android.app.psycho;

import static com.android.app.psycho.PsychoLaunchTest.KNIFE;
import static com.android.app.psycho.PsychoLaunchTest.TILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Each job the app offers, driven as the user and the device drive it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PsychoJobsTest {
	/**
	 * Readings near this magnitude count as a still phone; the band tests below offset from it.
	 */
	private static final float GRAVITY = SensorManager.STANDARD_GRAVITY;
	/** How far playing music moves while the looper runs its frames. */
	private static final double MUSIC_MOVED = 100;

	/**
	 * controller, activity and view are set only by launch, so tests must launch before touching
	 * them.
	 */
	private ActivityController<Psycho> controller;
	private Psycho activity;
	private GraphView view;
	/**
	 * Always the most recently created player, so after a pause and resume it refers to the new
	 * one, not the released one.
	 */
	private MediaPlayer player;
	private ShadowSensorManager sensors;

	@Before
	public void start() {
		// The listener fires for every MediaPlayer created, so player tracks whichever one the
		// activity made last.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		Context app = RuntimeEnvironment.getApplication();
		// The activity registers its listeners on this same shadow manager, so they can be counted
		// here and readings sent here reach them.
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	private void launch() {
		controller = PsychoLaunchTest.launch();
		activity = controller.get();
		view = PsychoLaunchTest.graphView(activity);
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Psycho.PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void tap() {
		// Only ACTION_DOWN is sent, and that alone toggles sensing in the tests below.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
	}

	private void shake(float... magnitudes) {
		// Takes the accelerometer that launch added, so calling this before launch fails with an
		// index error.
		Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		// All force goes on the z axis, so each reading's magnitude is exactly the value given,
		// one reading per value.
		for (float magnitude : magnitudes)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {0, 0, magnitude}).build());
	}

	private void swing() {
		// Three readings of 20 are each more than 2 away from gravity (about 9.81), the default
		// band, and the band test shows three in a row are needed.
		shake(20, 20, 20);
	}

	/** Swings long enough that some of the random splatters land in view. */
	private void bleed() {
		for (int i = 0; i < 100; i++)
			swing();
	}

	private boolean showsBlood() {
		Bitmap frame = PsychoLaunchTest.frame(view);
		// Every pixel is scanned; for example the tile (216, 232, 224) fails on green and the
		// knife (64, 72, 80) fails on red, so only blood-like reds match.
		for (int x = 0; x < frame.getWidth(); x++)
			for (int y = 0; y < frame.getHeight(); y++) {
				int pixel = frame.getPixel(x, y);
				if (Color.red(pixel) > 100 && Color.green(pixel) < 50)
					return true;
			}
		return false;
	}

	/** Redraw ticks, as the view's thread sends them. */
	private void ticks(int count) throws Exception {
		// handleMessage is called directly instead of posting, so each call is exactly one
		// synchronous tick, whatever the view's own thread is doing.
		Handler handler = (Handler) field("handler");
		for (int i = 0; i < count; i++)
			handler.handleMessage(Message.obtain());
	}

	private Object field(String name) throws Exception {
		// Reflection ties these tests to GraphView's private field names; renaming one breaks them
		// at run time.
		Field field = GraphView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	private int rotation() throws Exception {
		return (Integer) field("mRotation");
	}

	private Menu menu() {
		// The menu is rebuilt from the shadow on each call, so items added, removed or retitled
		// since the last choice are seen.
		activity.openOptionsMenu();
		return shadowOf(activity).getOptionsMenu();
	}

	private void choose(int itemId) {
		menu().performIdentifierAction(itemId, 0);
	}

	private String title(int itemId) {
		return menu().findItem(itemId).getTitle().toString();
	}

	/** Where the device's music has got to. */
	private void seekTo(int position) {
		player.seekTo(position);
		// Idling lets the seek's queued work finish before the position is read.
		idle();
	}

	private double position() {
		return player.getCurrentPosition();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void idle() {
		// Runs every task queued on the main looper, including ones the shadow player posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapTogglesSensing() throws Exception {
		launch();
		tap();
		assertEquals(1, sensors.getListeners().size());
		assertEquals("Slash away", toast());
		// While sensing, the corner pixel is green; once sensing is off, one tick returns the
		// knife to 0 and the corner to the tile colour.
		assertEquals(Color.GREEN, PsychoLaunchTest.frame(view).getPixel(5, 5));

		swing();
		tap();
		assertTrue(sensors.getListeners().isEmpty());
		assertEquals("Slashing disabled", toast());
		ticks(1);
		assertEquals(0, rotation());
		assertEquals(TILE, PsychoLaunchTest.frame(view).getPixel(5, 5));
	}

	@Test
	public void swingPlaysTheMusicAndTurnsTheKnifeUntilThePhoneIsStill() throws Exception {
		launch();
		tap();
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A landscape change that keeps the same activity instance shows that sensing and the
		// player survive rotation.
		controller.configurationChange(turned);
		assertSame(activity, controller.get());

		swing();
		assertTrue(player.isPlaying());
		// Each tick while swinging turns the knife one step, so three ticks give 3.
		ticks(3);
		assertEquals(3, rotation());

		// Three still readings stop the music and reset the angle at once, and a later tick leaves
		// it at 0.
		shake(GRAVITY, GRAVITY, GRAVITY);
		assertFalse(player.isPlaying());
		assertEquals(0, rotation());
		ticks(1);
		assertEquals(0, rotation());
	}

	@Test
	public void knifeBouncesWithinFortyFiveDegrees() throws Exception {
		launch();
		tap();
		swing();
		// Each end is held for one tick as the direction flips: 45 ticks reach 45 and the 46th
		// stays there, 90 more reach -45 and the 91st stays, then the next moves back to -44.
		ticks(46);
		assertEquals(45, rotation());
		ticks(91);
		assertEquals(-45, rotation());
		ticks(1);
		assertEquals(-44, rotation());
	}

	@Test
	public void swingNeedsThreeReadingsInARowOutsideTheBand() {
		launch();
		tap();
		// The default band is 2 on either side of gravity.
		shake(GRAVITY + 2.1f, GRAVITY - 2.1f);
		assertFalse(player.isPlaying());
		// An in-band reading resets the count, so the two outside readings before it are lost and
		// two more afterwards still fall short.
		shake(GRAVITY + 1.9f);
		assertFalse(player.isPlaying());
		shake(GRAVITY + 2.1f, GRAVITY - 2.1f);
		assertFalse(player.isPlaying());
		shake(GRAVITY + 2.1f);
		assertTrue(player.isPlaying());

		// Stopping needs three still readings in a row too: two in-band ones leave the music
		// playing and the third stops it.
		shake(GRAVITY - 1.9f, GRAVITY + 1.9f);
		assertTrue(player.isPlaying());
		shake(GRAVITY);
		assertFalse(player.isPlaying());
	}

	@Test
	public void savedSensitivityScalesTheBandAndIsSavedInTheSameUnits() {
		prefs().edit().putFloat("sensitivity", 8).commit();
		launch();
		tap();
		// Sensitivity 8 is a band of (1 + 8) / 3 = 3.
		shake(GRAVITY + 2.9f, GRAVITY + 2.9f, GRAVITY + 2.9f);
		assertFalse(player.isPlaying());
		// At 3.1 from gravity all three readings fall outside a band of 3, so the music starts.
		shake(GRAVITY + 3.1f, GRAVITY + 3.1f, GRAVITY + 3.1f);
		assertTrue(player.isPlaying());

		controller.pause().stop();
		// The value saved on stop is still 8, not the band of 3 that was derived from it.
		assertEquals(8f, prefs().getFloat("sensitivity", 0), 1e-5);
	}

	@Test
	public void clearBloodPaintsTheTileBack() {
		prefs().edit().putBoolean("enableBlood", true).commit();
		launch();
		tap();
		bleed();
		assertTrue(showsBlood());
		// Item 0 is the Clear Blood entry, which only exists while blood is enabled.
		choose(0);
		assertFalse(showsBlood());
	}

	@Test
	public void bloodMenuSwapsTitlesAndDisablingClearsTheSplatters() {
		launch();
		tap();
		bleed();
		// With blood off, the same swinging leaves no red and the Clear Blood item is missing.
		assertFalse(showsBlood());
		assertNull(menu().findItem(0));

		choose(1);
		assertEquals("Blood enabled", toast());
		assertEquals("Disable Blood", title(1));
		assertEquals("Clear Blood", title(0));
		bleed();
		assertTrue(showsBlood());

		choose(1);
		assertEquals("Blood disabled", toast());
		assertEquals("Enable Blood", title(1));
		assertNull(menu().findItem(0));
		// Turning blood off also removes the splatters already drawn.
		assertFalse(showsBlood());
	}

	@Test
	public void resetMusicGoesBackToTheStart() {
		launch();
		tap();
		swing();
		seekTo(5000);
		choose(2);
		idle();
		// After the reset and an idle the position is within MUSIC_MOVED of 0, though the music
		// had been moved to 5000.
		assertEquals(0, position(), MUSIC_MOVED);
		assertEquals("Music reset", toast());
	}

	@Test
	public void leftyModeMirrorsTheKnife() {
		launch();
		// left and right mirror each other about the view's vertical centre line and share the row
		// top, so the knife covers exactly one of them.
		int left = view.getWidth() / 2 - 12 + 1;
		int right = view.getWidth() / 2 + 12 - 2;
		int top = view.getHeight() / 2 - 60 + 4;
		Bitmap frame = PsychoLaunchTest.frame(view);
		assertEquals(KNIFE, frame.getPixel(left, top));
		assertEquals(TILE, frame.getPixel(right, top));

		choose(3);
		assertEquals("Righty Mode", title(3));
		assertEquals("Lefty mode", toast());
		frame = PsychoLaunchTest.frame(view);
		assertEquals(TILE, frame.getPixel(left, top));
		assertEquals(KNIFE, frame.getPixel(right, top));

		choose(3);
		assertEquals("Lefty Mode", title(3));
		assertEquals("Righty mode", toast());
	}

	@Test
	public void loopStringsSeeksBackAtTheEndOfTheStrings() {
		launch();
		tap();
		swing();
		seekTo(23900);
		// One swinging reading at 23900 leaves the position there while strings are not looped.
		shake(20);
		idle();
		assertEquals(23900, position(), MUSIC_MOVED);

		choose(4);
		assertEquals("Include Bass", title(4));
		assertEquals("Looping strings", toast());
		shake(20);
		idle();
		// With looping on, the same reading at the same point seeks the music back to the start.
		assertEquals(0, position(), MUSIC_MOVED);

		choose(4);
		assertEquals("Loop Strings", title(4));
		assertEquals("Bass included", toast());
	}

	@Test
	public void sensitivityDialogAppliesTheBar() {
		launch();
		choose(5);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		SeekBar bar = dialog.findViewById(R.id.sensitivity);
		// The bar opens at 10 for the default sensitivity of 5.
		assertEquals(10, bar.getProgress());

		bar.setProgress(12);
		// The view takes the new value as the bar moves, before OK, and setting 12 gives 3; the
		// later reopening shows 12 was kept.
		assertEquals(3f, view.getSenseOffset(), 1e-5);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3f, view.getSenseOffset(), 1e-5);

		choose(5);
		bar = ShadowAlertDialog.getLatestDialog().findViewById(R.id.sensitivity);
		assertEquals(12, bar.getProgress());
	}

	@Test
	public void volumeKeysSetTheMusicVolume() {
		launch();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int volume = 7;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Each handled volume key moves the music stream by one step; other keys are not consumed
		// and return false.
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void settingsAreSavedOnStopAndRestoredOnStart() {
		launch();
		choose(1);
		choose(3);
		choose(4);
		controller.pause().stop();
		assertTrue(prefs().getBoolean("enableBlood", false));
		assertTrue(prefs().getBoolean("enableLefty", false));
		assertTrue(prefs().getBoolean("loopStrings", false));
		// The untouched sensitivity is saved as the default 5 alongside the three toggled flags.
		assertEquals(5f, prefs().getFloat("sensitivity", 0), 1e-5);

		launch();
		// A fresh launch reads the saved flags back, which the menu titles show.
		assertEquals("Clear Blood", title(0));
		assertEquals("Disable Blood", title(1));
		assertEquals("Righty Mode", title(3));
		assertEquals("Include Bass", title(4));
	}

	@Test
	public void pauseKeepsTheMusicPositionAndResumeSensesOnlyIfSensingWasOn() throws Exception {
		launch();
		controller.pause().resume();
		// Resuming without ever tapping registers no listener.
		assertTrue(sensors.getListeners().isEmpty());

		tap();
		swing();
		seekTo(5000);
		MediaPlayer before = player;
		Thread worker = (Thread) field("mThread");
		controller.pause();
		// Pausing releases the old player, removes the listeners and lets the worker thread end,
		// checked with a one-second join.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
		assertTrue(sensors.getListeners().isEmpty());
		worker.join(1000);
		assertFalse(worker.isAlive());

		controller.resume();
		// Resume starts a new worker thread and, as sensing was on, registers the listener again;
		// the new player is not playing but keeps the saved position of about 5000.
		assertTrue(((Thread) field("mThread")).isAlive());
		idle();
		assertFalse(player.isPlaying());
		assertEquals(5000, position(), MUSIC_MOVED);
		assertEquals(1, sensors.getListeners().size());
	}
}
