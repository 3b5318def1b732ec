package org.welvidor.app;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgramTest {

    @Test
    void printsTheDevicesAnswerToInfo() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn("COM9")) {
            // Program runs until stopped, so it runs in a process of its own, stopped after 10 s at most.
            final Process program = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                    + File.separator + "java", "-Dgnu.io.rxtx.SerialPorts=COM9", "-cp",
                    System.getProperty("java.class.path"), Program.class.getName())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Being a daemon, the timer does not keep the test JVM alive; its destroy also ends
            // the output stream, so a blocked readLine returns.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    program.destroy();
                }
            }, 10000);
            try {
                BufferedReader printed = new BufferedReader(new InputStreamReader(program.getInputStream()));
                assertEquals("Serial device stand-in", printed.readLine());
                assertTrue(printed.readLine().startsWith("port: /dev/pts/"));
                assertEquals("line: 9600 baud, 1 stop bits", printed.readLine());
            } finally {
                program.destroy();
            }
        }
    }
}
