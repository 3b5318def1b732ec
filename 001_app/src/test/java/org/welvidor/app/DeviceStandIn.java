package org.welvidor.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs the device stand-in, stubs/device.py, linked as the given port name in the working folder.
 */
final class DeviceStandIn implements AutoCloseable {

    private final Process process;

    DeviceStandIn(String name) throws Exception {
        process = new ProcessBuilder("python3", "../stubs/device.py", name).redirectErrorStream(true).start();
        // Its first line is printed once the link is in place.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
