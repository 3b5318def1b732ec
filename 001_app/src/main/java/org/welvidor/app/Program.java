/*
 * Opens COM9 at 9600 baud with the builder defaults, starts a thread that prints each non-empty
 * chunk read from the port, then sends info. The reader loops forever, keeping the JVM alive after
 * main returns.
 */
package org.welvidor.app;

import org.apache.commons.lang3.StringUtils;

public class Program {

    public static void main (String[] args) throws Exception{

        final ComConnection comConnection = new ComConnection.Builder("COM9", 9600).build();
        comConnection.connect();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    String readFromSerial = comConnection.readCommand();
                    if (!StringUtils.isEmpty(readFromSerial)) {
                        System.out.print(readFromSerial);
                    }
                }
            }
        }).start();

        comConnection.executeCommand("info\r\n");
    }
}
