/*
 * Changes language, start speed and record, presses save, then checks the English texts, the saved
 * language byte, the set command the box receives and the settings read back.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class SaveTest extends AppHarness {
	volatile byte[] set;

	@Test
	public void saveSendsTheSettingsSwitchesLanguageAndReadsThemBack() throws Exception {
		AdasDevice device = new AdasDevice(state("voice", "1", "start_speed", "6", "record", "1", "sensitivity", "2", "bluetooth", "1")) {
			@Override
			protected byte[] answer(int cmd, byte[] payload) {
				byte[] answer = super.answer(cmd, payload);
				// A cmd 1 with an 8-byte payload is a set; voice is flipped to 0 so the read-back
				// shows the box's value, not the one sent.
				if (cmd == 1 && payload.length == 8) {
					set = payload;
					state.setProperty("voice", "0");
				}
				return answer;
			}
		};
		start(device);
		Start.step(main, "btn_tab_bottom_friend");
		// start_speed 6 shows as progress 12, so this waits for the first settings read.
		until(() -> ((SeekBar) main.findViewById(R.id.seekBarstartspeed)).getProgress() == 12);
		Start.step(main, "spinnerlanguage=1");
		Start.step(main, "seekBarstartspeed=20");
		Start.step(main, "toggleButtonrecord");
		Start.step(main, "buttonsave");
		assertEquals("Language", text(R.id.lablelanguage));
		assertEquals("Save", text(R.id.buttonsave));
		assertEquals("tab_settings_pressed_en", image(R.id.btn_tab_bottom_friend));
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "history.dat").toPath()));

		until(() -> set != null);
		// Language 1, voice 1, start speed 10 (progress 20 halved), record 0, sensitivity 2,
		// bluetooth 1, a zero, then the XOR of the first six.
		assertArrayEquals(new byte[] { 1, 1, 10, 0, 2, 1, 0, 1 ^ 1 ^ 10 ^ 0 ^ 2 ^ 1 }, set);
		assertEquals("10", device.state.getProperty("start_speed"));
		// Voice back at 0 proves the settings were read again from the box after the set.
		until(() -> ((Spinner) main.findViewById(R.id.spinnervoice)).getSelectedItemPosition() == 0);
		assertEquals(20, ((SeekBar) main.findViewById(R.id.seekBarstartspeed)).getProgress());
	}
}
