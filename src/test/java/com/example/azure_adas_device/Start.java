/*
 * Runs the app under Robolectric against an AdasDevice box. The main looper keeps pace with real
 * time so the box's thread can answer. launch() builds both screens, starts the box and lets it
 * answer discovery; run() pumps the looper; step() acts as the user; show() prints the screen and
 * saves a PNG.
 */
package com.example.azure_adas_device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The app's start, with Robolectric as the phone and AdasDevice (stubs/) as the box:
 *   mvn -q test -Dtest=Start [-Dclicks=a,b,...] [-Dsdcard=DIR] [-Dadas.device=FILE]
 * A click is a view's id name; name=N sets that SeekBar's progress or Spinner's selection as a drag
 * or a pick would; ok presses the showing dialog's button. After the start and after each step it
 * prints what the screen shows and writes target/screen-N.png. Without clicks it shows each page once.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * One title view per pager page, indexed by the pager's current item; show() climbs from it to
	 * its page.
	 */
	static final int[] TITLES = { R.id.title_bar_01, R.id.title_bar_02, R.id.title_bar_03, R.id.title_bar_04 };
	/**
	 * Set by launch() and ScreensTest; run() reads it on every pass, so it must be set before
	 * then.
	 */
	static ActivityController<WelcomeActivity> welcome;

	/** Starts MainActivity as the launcher does, then the welcome screen that it asked for; the box answers discovery once it starts. */
	static MainActivity launch(AdasDevice device) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
		device.start();
		// Waits up to 100 times 10 ms for discovery to start, since discover() sends nothing while
		// the adapter is not discovering.
		for (int i = 0; i < 100 && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++) {
			Thread.sleep(10);
		}
		device.discover(welcome.get());
		return main;
	}

	/** Keeps the main looper and its clock running for ms milliseconds, and closes the welcome screen once it has finished. */
	static void run(long ms) throws InterruptedException {
		// Each pass moves the looper's clock 10 ms and sleeps 10 ms, so posted delays and the
		// box's thread keep the same pace.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The isDestroyed check keeps destroy from running twice.
			if (welcome.get().isFinishing() && !welcome.get().isDestroyed()) {
				welcome.destroy();
			}
		}
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while showing; an older dialog still showing is
		// not returned.
		return d != null && d.isShowing() ? d : null;
	}

	/** One step of the user's: a click, a drag or pick (name=N), or ok on the showing dialog. */
	static void step(MainActivity main, String step) {
		if (step.equals("ok")) {
			((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return;
		}
		// seekBarstartspeed=20 gives the id name and 20; a plain click name gives one part.
		String[] p = step.split("=");
		View v = main.findViewById(main.getResources().getIdentifier(p[0], "id", main.getPackageName()));
		if (p.length == 1) {
			v.performClick();
		} else if (v instanceof SeekBar) {
			// Tracking starts and stops around setProgress, so listeners that act on release run
			// as after a real drag.
			SeekBar.OnSeekBarChangeListener l = shadowOf((SeekBar) v).getOnSeekBarChangeListener();
			l.onStartTrackingTouch((SeekBar) v);
			((SeekBar) v).setProgress(Integer.parseInt(p[1]));
			l.onStopTrackingTouch((SeekBar) v);
		} else {
			((Spinner) v).setSelection(Integer.parseInt(p[1]));
		}
	}

	static String resource(View v, Drawable d) {
		// A drawable inflated from a resource knows its id; null or a bitmap made in code gives 0.
		int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
		if (id > 0) {
			return v.getResources().getResourceEntryName(id);
		}
		return d instanceof BitmapDrawable ? d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + " picture" : "none";
	}

	static void print(View v) {
		if (v.getId() != View.NO_ID) {
			String what;
			if (v instanceof ToggleButton) {
				what = ((ToggleButton) v).isChecked() ? "on" : "off";
			} else if (v instanceof TextView) {
				TextView t = (TextView) v;
				// The colour prints as ARGB hex, e.g. ff00ff00 for green.
				what = "\"" + t.getText() + "\" #" + Integer.toHexString(t.getCurrentTextColor());
				if (v.getBackground() != null) {
					what += " on " + resource(v, v.getBackground());
				}
			} else if (v instanceof Spinner) {
				what = String.valueOf(((Spinner) v).getSelectedItem());
			} else if (v instanceof SeekBar) {
				what = "progress " + ((SeekBar) v).getProgress();
			} else if (v instanceof ImageView) {
				what = resource(v, ((ImageView) v).getDrawable());
			} else {
				// Other views are noted only when rotated, as the turned status table is.
				what = v.getRotationY() != 0 ? "turned" : "";
			}
			System.out.println("  " + v.getResources().getResourceEntryName(v.getId()) + ": " + what);
		}
		// A Spinner's children are skipped because its selected item is already printed.
		if (v instanceof ViewGroup && !(v instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Prints the showing dialog, the current page and the tabs, and writes a PNG of the window. */
	static void show(MainActivity main, String label, int n) throws IOException {
		System.out.println("== " + label);
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			System.out.println("  dialog: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
		}
		if (main.isFinishing()) {
			System.out.println("  the app has closed");
			return;
		}
		ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
		// The title is nested inside its page, so parents are climbed up to the pager's direct
		// child, which is the page.
		View page = main.findViewById(TITLES[pager.getCurrentItem()]);
		while (page.getParent() != pager) {
			page = (View) page.getParent();
		}
		System.out.println("  page " + (pager.getCurrentItem() + 1));
		print(page);
		print(main.findViewById(R.id.ly_main_tab_bottom));
		View root = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The file goes under target/, which must already exist.
		FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws Exception {
		String sdcard = System.getProperty("sdcard");
		// Files from -Dsdcard are copied into external storage before launch, so a history.dat
		// there sets the language at start.
		File[] files = sdcard == null ? new File[0] : new File(sdcard).listFiles();
		for (File f : files) {
			Files.copy(f.toPath(), new File(Environment.getExternalStorageDirectory(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The default clicks open the settings, calibration and about pages in turn.
		String clicks = System.getProperty("clicks", "btn_tab_bottom_friend,btn_tab_bottom_contact,btn_tab_bottom_setting");
		MainActivity main = launch(new AdasDevice(AdasDevice.load()));
		run(2000);
		show(main, "start", 0);
		// An empty -Dclicks= gives no steps, since splitting an empty string would give one empty
		// name.
		String[] steps = clicks.isEmpty() ? new String[0] : clicks.split(",");
		// Steps stop once the app finishes, e.g. after ok on a not-found dialog.
		for (int i = 0; i < steps.length && !main.isFinishing(); i++) {
			step(main, steps[i]);
			run(2000);
			show(main, steps[i], i + 1);
		}
	}
}
