package org.welvidor.app;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Реализация универсальных методов для работы с com-портом на базе Java Communications API.
 * Методы объекта <b>connect</b> и <b>close</b> реализуют соединение и
 * освобождение порта соответственно.
 * Отправка команд и чтение ответов осуществляется с помощью
 * методов <b>executeCommand</b> и <b>readCommand</b> соответственно
 * Параметры соединения com-порта задаются с помощью {@link Builder}
 * <h2>Пример использования</h2>
 * <code>
 * ComConnection connection = new ComConnection.Builder("COM1", 115200)
 * .setDatabits(DataBits.DATABITS_8).setStopBits(StopBits.STOPBITS_1)
 * .setParity(Parity.PARITY_NONE).build();
 * connection.connect();
 * connection.executeCommand("S");
 * System.out.println(connection.readCommand());
 * connection.close();
 * </code>
 */
public class ComConnection {

	/**
	 * Кодировка отправляемых команд
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * com-порт
	 */
	private SerialPort serialPort;
	
	/**
	 * потоки для com-порта
	 */
	private InputStream serialInputStream;
	private OutputStream serialOutputStream;

	/**
	 * номер com-порта
	 */
	private String portName;

	/**
	 * скорость com-порта
	 */
	private int baudrate;

	/**
	 * DATABITS в "сыром" виде
	 */
	private int databits;

	/**
	 * STOPBITS в "сыром" виде
	 */
	private int stopbits;

	/**
	 * PARITY в "сыром" виде
	 */
	private int parity;
	
	/**
	 * Enable RTS
	 */
	private boolean rtsEnable;
	
	/**
	 * Enable DTR
	 */
	private boolean dtrEnable;

	/**
	 * Перечисление атрибута {@link SerialPort#DATABITS_5}
	 */
	public enum DataBits {

		DATABITS_5(SerialPort.DATABITS_5),
		DATABITS_6(SerialPort.DATABITS_6),
		DATABITS_7(SerialPort.DATABITS_7),
		DATABITS_8(SerialPort.DATABITS_8);

		/**
		 * The code is passed unchanged to setSerialPortParams, so it must equal the matching
		 * SerialPort constant (DATABITS_5..8 are 5..8).
		 */
		private int code;

		DataBits(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Перечисление атрибута {@link SerialPort#STOPBITS_1}
	 */
	public enum StopBits {

		STOPBITS_1(SerialPort.STOPBITS_1),
		STOPBITS_2(SerialPort.STOPBITS_2),
		/**
		 * 1.5 stop bits is code 3, the value of SerialPort.STOPBITS_1_5. It is not a bit count.
		 */
		STOPBITS_1_5(SerialPort.STOPBITS_1_5);

		private int code;

		StopBits(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Перечисление атрибута {@link SerialPort#PARITY_NONE}
	 */
	public enum Parity {

		/**
		 * Codes 0 to 4 match SerialPort.PARITY_NONE through PARITY_SPACE, in the same order.
		 */
		PARITY_NONE(SerialPort.PARITY_NONE),
		PARITY_ODD(SerialPort.PARITY_ODD),
		PARITY_EVEN(SerialPort.PARITY_EVEN),
		PARITY_MARK(SerialPort.PARITY_MARK),
		PARITY_SPACE(SerialPort.PARITY_SPACE);

		private int code;

		Parity(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Builder для {@link ComConnection}. Сначала задаются обязательные параметры, которые переадаются
	 * в конструктор Builer'у. Остальные параметры заполняются значениями по-умолчанию, но могут быть
	 * изменены соответствующими методами.
	 */
	public static class Builder {

		private String portName;
		private int baudrate;
		private DataBits databits = DataBits.DATABITS_8;
		private StopBits stopBits = StopBits.STOPBITS_1;
		private Parity parity = Parity.PARITY_NONE;
		private boolean rtsEnable = true;
		private boolean dtrEnable = true;

		/**
		 * The baud rate is not checked here. An unsupported value fails only in connect().
		 */
		public Builder(String portName, int baudrate) {
			this.portName = portName;
			this.baudrate = baudrate;
		}

		public Builder setDatabits(DataBits databits) {
			this.databits = databits;
			return this;
		}

		public Builder setStopBits(StopBits stopBits) {
			this.stopBits = stopBits;
			return this;
		}

		public Builder setParity(Parity parity) {
			this.parity = parity;
			return this;
		}

		public Builder setRtsEnable(boolean rtsEnable) {
			this.rtsEnable = rtsEnable;
			return this;
		}

		public Builder setDtrEnable(boolean dtrEnable) {
			this.dtrEnable = dtrEnable;
			return this;
		}

		public ComConnection build() {
			// Enums become raw codes only here. If a setter was given null, this line throws
			// NullPointerException.
			return new ComConnection(portName, baudrate, databits.getCode(), stopBits.getCode(), parity.getCode(), rtsEnable, dtrEnable);
		}
	}

	/**
	 * Конструктор класса возможен только с помощью {@link Builder}.
	 *
	 * @param portName  - номер com-порта
	 * @param baudrate  - скорость com-порта
	 * @param databits  - параметр com-порта. {@link SerialPort#DATABITS_5} - {@link SerialPort#DATABITS_8}
	 * @param stopbits  - параметр com-порта. {@link SerialPort#STOPBITS_1} - {@link SerialPort#STOPBITS_1_5}
	 * @param parity    - четность. {@link SerialPort#PARITY_NONE} - {@link SerialPort#PARITY_SPACE}
	 * @param rtsEnable - состояние RTS
	 * @param dtrEnable - состояние DTR
	 */
	private ComConnection(String portName, int baudrate, int databits, int stopbits, int parity,
						  boolean rtsEnable, boolean dtrEnable) {
		this.portName = portName;
		this.baudrate = baudrate;
		this.databits = databits;
		this.stopbits = stopbits;
		this.parity = parity;
		this.rtsEnable = rtsEnable;
		this.dtrEnable = dtrEnable;
	}

	/**
	 * Открывает com-порт, задаёт параметры соединения, состояния DTR и RTS
	 * и получает потоки ввода-вывода порта.
	 *
	 * @throws ComConnectionException - если порт не найден, занят, не является последовательным
	 *                                  или не может быть настроен
	 */
	public void connect() throws ComConnectionException {
		CommPortIdentifier portIdentifier;
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException e) {
			throw new ComConnectionException("No such port found", e);
		}
		// This only catches ownership this JVM knows about before open() waits.
		if (portIdentifier.isCurrentlyOwned()) {
			throw new ComConnectionException("Port currently in use");
		}
		CommPort commPort;
		try {
			// The class name is recorded as the port owner. open() waits up to 2000 ms for the
			// port to be released.
			commPort = portIdentifier.open(this.getClass().getName(), 2000);
		} catch (PortInUseException e) {
			throw new ComConnectionException("Port currently in use", e);
		}
		if (commPort instanceof SerialPort) {
			serialPort = (SerialPort) commPort;
			try {
				// serialPort is already assigned, so if this throws, close() still releases the
				// port.
				serialPort.setSerialPortParams(baudrate, databits, stopbits, parity);
				serialPort.enableReceiveTimeout(100);
			} catch (UnsupportedCommOperationException e) {
				throw new ComConnectionException(e);
			}
			// DTR and RTS are set only after the line parameters succeed. By default both are
			// asserted.
			serialPort.setDTR(dtrEnable);
			serialPort.setRTS(rtsEnable);
			try {
				serialInputStream = serialPort.getInputStream();
				serialOutputStream = serialPort.getOutputStream();
			} catch (IOException e) {
				throw new ComConnectionException("IOException during connect", e);
			}
		} else
			throw new ComConnectionException("Port is not an instance of SerialPort");
	}

	/**
	 * Закрывает com-порт предварительно удалив слушателя (если он был назначен)
	 */
	public void close() {
		if (serialPort != null) {
			// Removes any registered listener before the port is released.
			serialPort.removeEventListener();
			serialPort.close();
		}
	}

	/**
	 * Отправка команд через com-порт
	 *
	 * @param cmd - команда, которая будет послана через com-порт
	 * @throws ComConnectionException - при ошибке записи в поток вывода com-порта
	 */
	public void executeCommand(String cmd) throws ComConnectionException {
		try {
			// This requires a successful connect(), since serialOutputStream is null before it.
			// Bytes are written as UTF-8 with no terminator added.
			serialOutputStream.write(cmd.getBytes(DEFAULT_ENCODING));
		} catch (IOException e) {
			throw new ComConnectionException("Execute command error", e);
		}
	}

	/**
	 * Чтение информации из com-порта как результата выполнения команды
	 *
	 * @return полученная с com-порта информация
	 * @throws ComConnectionException - при ошибке чтения из потока ввода com-порта
	 */
	public String readCommand() throws ComConnectionException {
		int b;
		byte[] buf = new byte[1024];
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			// The loop ends only when read returns 0 or -1, so the result is everything received
			// up to that point, read in chunks of at most 1024 bytes and decoded as a whole with
			// DEFAULT_ENCODING.
			while ((b = serialInputStream.read(buf)) > 0)
				result.write(buf, 0, b);
		} catch (IOException e) {
			throw new ComConnectionException("Read command error", e);
		}
		return new String(result.toByteArray(), Charset.forName(DEFAULT_ENCODING));
	}

	public String GetDeviceName() {
		// This requires a successful connect(), since serialPort is null before it.
		return serialPort.getName();
	}
}
