/*
 * Sets the box's speed, temperature, oil, rpm and turn lamps. Checks the status page's texts,
 * their colours and the lamp images, then checks them again after the box's readings change.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

public class StatusTest extends AppHarness {
	int colour(int id) {
		return ((TextView) main.findViewById(id)).getCurrentTextColor();
	}

	String lamp(int id) {
		return Start.resource(main.findViewById(id), main.findViewById(id).getBackground());
	}

	@Test
	public void statusShowsReadingsWithTheirColours() throws Exception {
		AdasDevice device = new AdasDevice(state("speed", "72", "temperature", "85", "oil", "46.5", "rpm", "2300", "left", "1", "right", "0"));
		start(device);
		// Waiting on rpm alone is enough, since one status answer carries every reading.
		until(() -> "2300".equals(text(R.id.entrymile)));
		assertEquals("72", text(R.id.entry1));
		assertEquals("85", text(R.id.entry2));
		assertEquals("46.5", text(R.id.entry3));
		// 72, 46.5 and 2300 show green and 85 red; lamp flag 1 shows left_on.
		assertEquals(Color.GREEN, colour(R.id.entry1));
		assertEquals(Color.RED, colour(R.id.entry2));
		assertEquals(Color.GREEN, colour(R.id.entry3));
		assertEquals(Color.GREEN, colour(R.id.entrymile));
		assertEquals("left_on", lamp(R.id.entryleft));
		assertEquals("right_off", lamp(R.id.entryright));

		// putAll changes the box's live state, so its next status answer carries the new readings.
		device.state.putAll(state("speed", "100", "temperature", "950", "oil", "90", "rpm", "6000", "left", "0", "right", "1"));
		until(() -> "6000".equals(text(R.id.entrymile)));
		// Temperature 950 shows E and oil 90 shows as the float 90.0; speed 100 turns yellow, and
		// oil 90 and rpm 6000 turn red.
		assertEquals("E", text(R.id.entry2));
		assertEquals("90.0", text(R.id.entry3));
		assertEquals(Color.YELLOW, colour(R.id.entry1));
		assertEquals(Color.RED, colour(R.id.entry3));
		assertEquals(Color.RED, colour(R.id.entrymile));
		assertEquals("left_off", lamp(R.id.entryleft));
		assertEquals("right_on", lamp(R.id.entryright));
	}
}
