/*
 * With unusable set the box answers status with four zero bytes; the app reports this in a dialog
 * and ends after ok.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;

import org.junit.Test;

public class UnusableTest extends AppHarness {
	@Test
	public void unusableBoxBluetoothIsReportedAndEndsTheApp() throws Exception {
		start(new AdasDevice(state("unusable", "true")));
		until(() -> String.valueOf(dialogMessage()).startsWith("主机蓝牙处于不可用状态!"));
		Start.step(main, "ok");
		until(() -> main.isFinishing());
	}
}
