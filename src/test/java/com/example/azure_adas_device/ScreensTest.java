/*
 * Drives MainActivity and WelcomeActivity with no AdasDevice started: sliders, tabs, the turn
 * button, the saved language file and Bluetooth discovery. open() builds a fresh MainActivity into
 * main. welcome() builds the welcome screen from the intent main started and stores it in
 * Start.welcome, so that Start.run, and with it until(), can close it once it finishes.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The screens' own jobs, with no box in range. */
public class ScreensTest extends AppHarness {
	MainActivity open() {
		return main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	ActivityController<WelcomeActivity> welcome() {
		return Start.welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void slidersLabelTheirValues() {
		open();
		SeekBar speed = (SeekBar) main.findViewById(R.id.seekBarstartspeed);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(speed).getOnSeekBarChangeListener();
		// While dragging, progress 33 shows 132 Km/h; on release the label drops to 130 Km/h.
		drag.onStartTrackingTouch(speed);
		speed.setProgress(33);
		assertEquals("132 Km/h", text(R.id.startspeedtext));
		drag.onStopTrackingTouch(speed);
		assertEquals("130 Km/h", text(R.id.startspeedtext));
		// Sensitivity progress 63 reads 3 L and 60 reads 2 L, so the level changes between them.
		Start.step(main, "seekBarsensitity=63");
		assertEquals("3 L", text(R.id.sentext));
		Start.step(main, "seekBarsensitity=60");
		assertEquals("2 L", text(R.id.sentext));
	}

	@Test
	public void tabsAndSwipesChangePageAndLightTheirTab() {
		open();
		ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
		Start.step(main, "btn_tab_bottom_contact");
		// The contact tab is page index 2, and only the tapped tab gets its pressed image.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("tab_address_pressed", image(R.id.btn_tab_bottom_contact));
		assertEquals("tab_find_frd_normal", image(R.id.btn_tab_bottom_weixin));
		// Setting the pager's item, as a swipe would, also moves the pressed image, here to the
		// setting tab at index 3.
		pager.setCurrentItem(3);
		assertEquals("tab_weixin_pressed", image(R.id.btn_tab_bottom_setting));
		assertEquals("tab_address_normal", image(R.id.btn_tab_bottom_contact));
	}

	@Test
	public void turnMirrorsTheStatusTableAndBack() {
		open();
		TableLayout table = (TableLayout) main.findViewById(R.id.ly_main_weixin);
		Start.step(main, "buttonturn");
		// Each press flips the status table's Y rotation between 180 and 0 degrees.
		assertEquals(180f, table.getRotationY(), 0f);
		Start.step(main, "buttonturn");
		assertEquals(0f, table.getRotationY(), 0f);
	}

	@Test
	public void savedLanguageSetsTheAppsLanguage() throws Exception {
		open();
		assertEquals("车速", text(R.id.lablespeed));
		assertEquals("tab_settings_normal", image(R.id.btn_tab_bottom_friend));
		File saved = new File(Environment.getExternalStorageDirectory(), "history.dat");
		// An empty history.dat leaves the app in Chinese, as if no file were saved.
		saved.createNewFile();
		open();
		assertEquals("车速", text(R.id.lablespeed));
		welcome();
		assertEquals("智驾提醒", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle());

		FileOutputStream out = new FileOutputStream(saved);
		// A single byte 1 switches the labels, the tab images and the welcome dialog's title to
		// English.
		out.write(1);
		out.close();
		open();
		assertEquals("Speed", text(R.id.lablespeed));
		assertEquals("tab_settings_normal_en", image(R.id.btn_tab_bottom_friend));
		welcome();
		assertEquals("Intelligent Driving Tips", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	/** An adapter that is still turning on when the app asks it to. */
	@Implements(BluetoothAdapter.class)
	public static class SlowAdapter extends ShadowBluetoothAdapter {
		/**
		 * enable() leaves the adapter in STATE_TURNING_ON; the test later sets STATE_ON itself.
		 */
		@Implementation
		protected boolean enable() {
			setState(BluetoothAdapter.STATE_TURNING_ON);
			return true;
		}
	}

	@Test
	@Config(shadows = SlowAdapter.class)
	public void welcomeScreenWaitsForTheAdapterWithoutHoldingTheScreen() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Disabling first means the welcome screen finds the adapter off.
		adapter.disable();
		open();
		long begin = System.currentTimeMillis();
		welcome();
		// Setup must return within a second while the adapter is still turning on, so the wait
		// cannot hold the main thread.
		assertTrue(System.currentTimeMillis() - begin < 1000);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// Discovery is expected only after the state turns ON.
		until(adapter::isDiscovering);
	}

	@Test
	public void closedWelcomeScreenStopsDiscoveryAndListening() throws Exception {
		open();
		ActivityController<WelcomeActivity> welcome = welcome();
		until(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Destroying the welcome screen must cancel discovery and unregister its ACTION_FOUND
		// receiver.
		welcome.destroy();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
	}
}
