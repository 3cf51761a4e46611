/*
 * With present false the box is never reported, so the not-found dialog appears; pressing ok ends
 * the welcome and main screens.
 */
package com.example.azure_adas_device;

import static org.junit.Assert.*;

import org.junit.Test;

public class NotFoundTest extends AppHarness {
	@Test
	public void absentBoxEndsTheAppAfterItsDialog() throws Exception {
		start(new AdasDevice(state("present", "false")));
		until(() -> "未发现智驾主机!\n应用退出!".equals(dialogMessage()));
		Start.step(main, "ok");
		until(() -> Start.welcome.get().isFinishing());
		until(() -> main.isFinishing());
	}
}
