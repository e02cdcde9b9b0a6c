/*
 * Launches Psycho on a simulated device and checks the first frame and the default settings. The
 * static launch, graphView and frame helpers and the KNIFE and TILE colours are shared with
 * PsychoJobsTest, which builds its tests on them.
 */
package com.android.app.psycho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** Starts Psycho as the launcher does, on a host that Robolectric makes into the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PsychoLaunchTest {
	/**
	 * The exact colours native graphics mode draws for the knife and the background tile.
	 */
	static final int KNIFE = Color.rgb(64, 72, 80);
	static final int TILE = Color.rgb(216, 232, 224);

	/** The device: the sound's duration for the media player, and an accelerometer. */
	static ActivityController<Psycho> launch() {
		// Registers a 60000 ms duration for the app's raw sound so the shadow media player can
		// load that source when the activity creates its player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://com.android.app.psycho/" + R.raw.psycho),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// setup drives the activity through create, start and resume so it is visible and laid out
		// before any assertion.
		return Robolectric.buildActivity(Psycho.class).setup();
	}

	static GraphView graphView(Psycho activity) {
		// The GraphView must be the first child of the content view; the cast fails if the layout
		// changes.
		return (GraphView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static Bitmap frame(View view) {
		// Draws the view into an offscreen bitmap of its own size, so the view must already be
		// laid out with a non-zero size.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void startsFullscreenWithTheKnifeAtTheCentreOverTheTile() {
		Psycho activity = launch().get();
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		GraphView view = graphView(activity);
		Bitmap frame = frame(view);
		assertEquals(KNIFE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
		assertEquals(TILE, frame.getPixel(40, 40));

		// With nothing saved, blood and string looping are off and the sensitivity is 5.
		assertFalse(view.getShowBlood());
		assertFalse(view.getLoopStrings());
		assertEquals(5f, view.getSenseOffset(), 1e-5);
	}
}
