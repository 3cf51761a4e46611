/*
 * Starts the box with speed 64. Checks that the connecting dialog shows at once. Once entry1 reads
 * 64, that dialog is closed, the welcome screen is finishing and MainActivity._socket is set.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ConnectTest extends AppHarness {
	@Test
	public void connectsToTheBoxAndFillsTheStatusPage() throws Exception {
		start(new AdasDevice(state("speed", "64")));
		// Right after launch, the latest dialog is the connecting one.
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(connecting.isShowing());
		assertEquals("智驾提醒", shadowOf(connecting).getTitle());
		until(() -> "64".equals(text(R.id.entry1)));
		assertFalse(connecting.isShowing());
		assertTrue(Start.welcome.get().isFinishing());
		assertNotNull(MainActivity._socket);
	}
}
