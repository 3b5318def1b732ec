/*
 * Wraps one RXTX serial port: a Builder collects the port name, baud rate and line settings,
 * build() turns the enum choices into SerialPort integer codes, and connect() opens and configures
 * the port and keeps its input and output streams. executeCommand writes a string as UTF-8 bytes,
 * and readCommand gathers incoming bytes until the port's 100 ms receive timeout brings no more.
 * Both use the streams that connect sets, so connect must run first. close releases the port, and
 * failures surface as the unchecked ComConnectionException.
 */
package org.welvidor.app;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ComConnection {

    private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Null until connect succeeds; executeCommand, readCommand and GetDeviceName use these without
     * null checks.
     */
    private SerialPort serialPort;
    private InputStream serialInputStream;
    private OutputStream serialOutputStream;
    private String portName;
    private int baudrate;
    /**
     * Raw SerialPort constants, already converted from the enums by Builder.build().
     */
    private int databits;
    private int stopbits;
    private int parity;
    private boolean rtsEnable;
    private boolean dtrEnable;


    /**
     * Each constant carries the matching SerialPort code that setSerialPortParams expects;
     * StopBits and Parity follow the same pattern.
     */
    public enum DataBits {
        DATABITS_5(SerialPort.DATABITS_5),
        DATABITS_6(SerialPort.DATABITS_6),
        DATABITS_7(SerialPort.DATABITS_7),
        DATABITS_8(SerialPort.DATABITS_8);

        private int code;
        DataBits(int code) {
            this.code = code;
        }

        public int getCode() { return code; }
    }

    public enum StopBits {
        STOPBITS_1(SerialPort.STOPBITS_1),
        STOPBITS_2(SerialPort.STOPBITS_2),
        STOPBITS_1_5(SerialPort.STOPBITS_1_5);

        private int code;
        StopBits(int code) {this.code = code;}

        public int getCode() { return code; }
    }

    public enum Parity {
        PARITY_NONE(SerialPort.PARITY_NONE),
        PARITY_ODD(SerialPort.PARITY_ODD),
        PARITY_EVEN(SerialPort.PARITY_EVEN),
        PARITY_MARK(SerialPort.PARITY_MARK),
        PARITY_SPACE(SerialPort.PARITY_SPACE);

        private int code;
        Parity(int code) {this.code = code;}

        public int getCode() { return code; }
    }

    /**
     * Only the port name and baud rate are required; the defaults give 8 data bits, 1 stop bit, no
     * parity, and RTS and DTR raised.
     */
    public static class Builder {
        private String portName;
        private int baudrate;
        private DataBits databits = DataBits.DATABITS_8;
        private StopBits stopBits = StopBits.STOPBITS_1;
        private Parity parity = Parity.PARITY_NONE;
        private boolean rtsEnable = true;
        private boolean dtrEnable = true;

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

        /**
         * A null enum passed to a setter makes getCode() throw NullPointerException here.
         */
        public ComConnection build() {
            return new ComConnection(portName, baudrate, databits.getCode(), stopBits.getCode(), parity.getCode(),
                            rtsEnable, dtrEnable);
        }
    }

    /**
     * Private, so instances come only through Builder.
     */
    private ComConnection(String portName, int baudrate, int databits, int stopbits, int parity, boolean rtsEnable, boolean dtrEnable) {
        this.portName = portName;
        this.baudrate = baudrate;
        this.databits = databits;
        this.stopbits = stopbits;
        this.parity = parity;
        this.rtsEnable =  rtsEnable;
        this.dtrEnable = dtrEnable;
    }

    public void connect() throws ComConnectionException {

        CommPortIdentifier portIdentifier;
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
        } catch (NoSuchPortException e) {
            throw new ComConnectionException("No such port found", e);
        }

        // Checks ownership first so that a port already held fails with a clear message; open
        // below still reports PortInUseException if ownership changes in between.
        if (portIdentifier.isCurrentlyOwned()) {
            throw new ComConnectionException("Port currently in use");
        }

        RXTXPort commPort;
        try {
            // The class name is registered as the owner, and open waits up to 2000 ms for the
            // port.
            commPort = portIdentifier.open(this.getClass().getName(),2000);
        } catch (PortInUseException e) {
            throw new ComConnectionException("Port currently in use", e);
        }

        if (commPort instanceof SerialPort) {
            serialPort = commPort;
        } else {
            throw new ComConnectionException("Port is not an instance of SerialPort");
        }

        try {
            serialPort.setSerialPortParams(baudrate,
                    databits,
                    stopbits,
                    parity);
            // With a 100 ms receive timeout, read() returns 0 once the line goes quiet, and that
            // is what ends the loop in readCommand instead of blocking.
            serialPort.enableReceiveTimeout(100);
        } catch (UnsupportedCommOperationException e) {
            throw new ComConnectionException(e);
        }

        serialPort.setDTR(dtrEnable);
        serialPort.setRTS(rtsEnable);

        try {
            this.serialInputStream = serialPort.getInputStream();
            this.serialOutputStream = serialPort.getOutputStream();
        } catch (IOException e) {
            throw new ComConnectionException("IOException during connect", e);
        }
    }

    /**
     * Does nothing if connect never assigned a port; the stream fields keep their old values.
     */
    public void close() {
        if (serialPort != null) {
            serialPort.removeEventListener();
            serialPort.close();
        }
    }

    public void executeCommand(String cmd) throws ComConnectionException {
        try {
            // Sends the string as UTF-8 bytes with no terminator added, so callers supply line
            // endings such as \r\n.
            serialOutputStream.write(cmd.getBytes(DEFAULT_ENCODING));
        } catch (IOException e) {
            throw new ComConnectionException("Execute command error", e);
        }
    }

    /**
     * Reads until a read returns 0 or less. For example, a 1500-byte reply arrives as chunks of
     * 1024 and 476 that are joined, while a silent port yields an empty string after about 100 ms.
     */
    public String readCommand() throws ComConnectionException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int b;
        try {
            while ((b = serialInputStream.read(buffer)) > 0) {
                result.write(buffer, 0, b);
            }
        } catch (IOException e) {
            throw new ComConnectionException("Read command error", e);
        }

        // Decoding once at the end keeps multi-byte UTF-8 characters intact even when a read chunk
        // splits them.
        return new String(result.toByteArray(), Charset.forName(DEFAULT_ENCODING));
    }

    public String GetDeviceName()
    {
        // Needs connect to have set serialPort first.
        return this.serialPort.getName();
    }
}
