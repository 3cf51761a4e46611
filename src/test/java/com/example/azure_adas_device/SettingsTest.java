/*
 * Checks that settings answers with a bad checksum are ignored and that a good one fills the
 * settings page.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;

import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;

public class SettingsTest extends AppHarness {
	/**
	 * At -1 answers pass through; from 0, each cmd 1 answer gets its checksum byte flipped and the
	 * count rises.
	 */
	volatile int corrupted = -1;

	int progress(int id) {
		return ((SeekBar) main.findViewById(id)).getProgress();
	}

	@Test
	public void settingsPageShowsTheBoxsSettingsOnceTheirChecksumHolds() throws Exception {
		start(new AdasDevice(state("voice", "1", "start_speed", "6", "record", "1", "sensitivity", "2", "bluetooth", "0")) {
			@Override
			protected byte[] answer(int cmd, byte[] payload) {
				byte[] answer = super.answer(cmd, payload);
				if (cmd == 1 && corrupted >= 0) {
					answer[7] ^= 1;
					corrupted++;
				}
				return answer;
			}
		});
		corrupted = 0;
		Start.step(main, "btn_tab_bottom_friend");
		// Three corrupted answers, then 200 ms more with start speed still 0, show that no bad
		// answer is applied.
		until(() -> corrupted > 2);
		Start.run(200);
		assertEquals(0, progress(R.id.seekBarstartspeed));

		corrupted = -1;
		// Once answers pass through, the app asks again and shows start_speed 6 as progress 12,
		// voice 1, record on, sensitivity 2 as 50 and bluetooth off.
		until(() -> progress(R.id.seekBarstartspeed) == 12);
		assertEquals("80 Km/h", text(R.id.startspeedtext));
		assertEquals(1, ((Spinner) main.findViewById(R.id.spinnervoice)).getSelectedItemPosition());
		assertTrue(((ToggleButton) main.findViewById(R.id.toggleButtonrecord)).isChecked());
		assertEquals(50, progress(R.id.seekBarsensitity));
		assertFalse(((ToggleButton) main.findViewById(R.id.toggleButtonbluetooth)).isChecked());
	}
}
