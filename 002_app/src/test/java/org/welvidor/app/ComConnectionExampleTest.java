package org.welvidor.app;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ComConnectionExampleTest {

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void printsTheDevicesStatus() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (DeviceStandIn device = new DeviceStandIn("COM1")) {
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			ComConnectionExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String status = printed.toString("UTF-8");
		// The device's reply ends in \r\n, and println adds the platform line separator after it.
		assertTrue(status.matches("status: ready, up [0-9.]+ s\r\n" + System.lineSeparator()), status);
	}
}
