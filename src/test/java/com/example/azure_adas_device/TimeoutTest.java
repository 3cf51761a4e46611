/*
 * With silent set the box sends no answers, so the timeout dialog appears; after ok, MainActivity
 * finishes.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeoutTest extends AppHarness {
	@Test
	public void silentBoxTimesOut() throws Exception {
		start(new AdasDevice(state("silent", "true")));
		until(() -> "蓝牙连接超时，请重启应用!".equals(dialogMessage()));
		Start.step(main, "ok");
		until(() -> main.isFinishing());
	}
}
