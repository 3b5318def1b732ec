package org.welvidor.app;

import gnu.io.UnsupportedCommOperationException;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the ComConnection of the part under test: 002_app runs it too, with its own copy first on
 * the class path. A readCommand that never returns fails the test by the timeout.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ComConnectionTest {

    /** Listed in gnu.io.rxtx.SerialPorts by the build. */
    private static final String PORT = "ttyTest";

    private static String readUntil(ComConnection connection, String end) {
        String reply = "";
        while (!reply.endsWith(end)) {
            reply += connection.readCommand();
        }
        return reply;
    }

    @Test
    void exchangesCommandsWithOtherSettingsThenOpensAgainAfterClose() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn(PORT)) {
            ComConnection connection = new ComConnection.Builder(PORT, 19200)
                    .setDatabits(ComConnection.DataBits.DATABITS_7).setStopBits(ComConnection.StopBits.STOPBITS_2)
                    .setParity(ComConnection.Parity.PARITY_EVEN).setRtsEnable(false).setDtrEnable(false).build();
            connection.connect();
            assertEquals(PORT, connection.GetDeviceName());

            connection.executeCommand("info\r\n");
            String info = readUntil(connection, "commands answered: 0\r\n");
            assertTrue(info.contains("\r\nline: 19200 baud, 2 stop bits\r\n"), info);
            connection.executeCommand("S");
            String status = readUntil(connection, "\r\n");
            assertTrue(status.matches("status: ready, up [0-9.]+ s\r\n"), status);
            connection.close();

            ComConnection again = new ComConnection.Builder(PORT, 9600).build();
            again.connect();
            again.executeCommand("X\r\n");
            assertEquals("unknown command: X\r\n", readUntil(again, "\r\n"));
            // 600 two-byte characters in UTF-8; once the whole reply waits, one spans the first 1024-byte read.
            String text = StringUtils.repeat("\u0416", 600);
            again.executeCommand(text + "\r\n");
            Thread.sleep(200);
            assertEquals("unknown command: " + text + "\r\n", readUntil(again, "\r\n"));
            again.close();
        }
    }

    @Test
    void connectFailsOnMissingPortAndRefusedBaudRate() throws Exception {
        ComConnectionException missing = assertThrows(ComConnectionException.class,
                () -> new ComConnection.Builder("ttyMissing", 9600).build().connect());
        assertEquals("No such port found", missing.getMessage());

        try (DeviceStandIn device = new DeviceStandIn(PORT)) {
            ComConnection refused = new ComConnection.Builder(PORT, 12345).build();
            ComConnectionException error = assertThrows(ComConnectionException.class, refused::connect);
            assertInstanceOf(UnsupportedCommOperationException.class, error.getCause());
            // The port was stored before the parameters failed, so close() releases it.
            refused.close();
            ComConnection again = new ComConnection.Builder(PORT, 9600).build();
            again.connect();
            again.close();
        }
    }
}
