/*
 * Base for the app tests. start() launches the app against an AdasDevice box and keeps its
 * MainActivity in main, which text() and image() then read, so main must be set first. state()
 * builds the box's properties, and until() pumps the main looper through Start.run until a
 * condition holds.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The app as the start joins it, with the box's stand-in as its peer; each test class runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	MainActivity main;

	/** The shipped state of the box, with key, value pairs replaced. */
	static Properties state(String... pairs) throws IOException {
		// Each call reloads the file into a new Properties, so tests never share one; an odd
		// number of pairs throws at pairs[i + 1].
		Properties state = AdasDevice.load();
		for (int i = 0; i < pairs.length; i += 2) {
			state.setProperty(pairs[i], pairs[i + 1]);
		}
		return state;
	}

	MainActivity start(AdasDevice device) throws InterruptedException {
		return main = Start.launch(device);
	}

	/** Runs the app until the condition holds, 20 seconds at most. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Start.run(10);
		}
		// Checking once more after the loop turns a timeout into a failed assertion instead of a
		// silent return.
		assertTrue(condition.getAsBoolean());
	}

	String text(int id) {
		TextView view = (TextView) main.findViewById(id);
		// Null when no view has the id, which is why callers write "x".equals(text(...)).
		return view == null ? null : view.getText().toString();
	}

	String image(int id) {
		ImageView view = (ImageView) main.findViewById(id);
		return Start.resource(view, view.getDrawable());
	}

	static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) Start.dialog();
		// Null when no dialog is showing, so callers can poll before it appears.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
