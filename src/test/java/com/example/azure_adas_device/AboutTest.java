/*
 * Starts the box with firmware V2.31, opens the bottom setting tab and waits until the firmwareid
 * text shows that same string.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest extends AppHarness {
	@Test
	public void aboutPageShowsTheFirmwareVersion() throws Exception {
		start(new AdasDevice(state("firmware", "V2.31")));
		Start.step(main, "btn_tab_bottom_setting");
		until(() -> "V2.31".equals(text(R.id.firmwareid)));
	}
}
