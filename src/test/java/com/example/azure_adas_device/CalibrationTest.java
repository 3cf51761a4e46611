/*
 * Opens the contact tab and waits for a 640-wide bitmap, then checks its height, a red guide pixel
 * and the colours of three stripes near the right edge.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;

public class CalibrationTest extends AppHarness {
	@Test
	public void calibrationShowsTheDecodedFrameTwiceItsSizeWithTheGuideLine() throws Exception {
		start(new AdasDevice(state()));
		Start.step(main, "btn_tab_bottom_contact");
		ImageView view = (ImageView) main.findViewById(R.id.imageView1);
		until(() -> view.getDrawable().getIntrinsicWidth() == 640);
		Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(480, picture.getHeight());
		// (320, 244) lies on the red guide line, just below the centre of the 640x480 picture.
		assertEquals(Color.RED, picture.getPixel(320, 244));
		// the camera's frame: red, green and blue stripes, brightest on the right
		int[] stripes = { picture.getPixel(600, 80), picture.getPixel(600, 240), picture.getPixel(600, 400) };
		int[][] channels = { { 0xff, 0, 0 }, { 0, 0xff, 0 }, { 0, 0, 0xff } };
		for (int i = 0; i < 3; i++) {
			int[] rgb = { Color.red(stripes[i]), Color.green(stripes[i]), Color.blue(stripes[i]) };
			for (int c = 0; c < 3; c++) {
				// Each channel may be up to 40 off, e.g. a red stripe pixel of (230, 25, 10)
				// passes.
				assertEquals("stripe " + i + " channel " + c, channels[i][c], rgb[c], 40);
			}
		}
	}
}
