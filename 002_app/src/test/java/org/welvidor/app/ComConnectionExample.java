/*
 * Opens COM1 at 115200 baud with 8 data bits, 1 stop bit and no parity, sends S with no line
 * ending, prints what one readCommand returns and closes the port.
 */
package org.welvidor.app;

import org.welvidor.app.ComConnection.DataBits;
import org.welvidor.app.ComConnection.Parity;
import org.welvidor.app.ComConnection.StopBits;

/**
 * Пример использования {@link ComConnection} из его описания: запрос состояния устройства на COM1.
 */
public class ComConnectionExample {

	public static void main(String[] args) {
		ComConnection connection = new ComConnection.Builder("COM1", 115200)
				.setDatabits(DataBits.DATABITS_8).setStopBits(StopBits.STOPBITS_1)
				.setParity(Parity.PARITY_NONE).build();
		connection.connect();
		connection.executeCommand("S");
		System.out.println(connection.readCommand());
		connection.close();
	}
}
