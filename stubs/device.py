#!/usr/bin/env python3
"""Stand-in for the serial device that the project drives; it is not the real device.

python3 stubs/device.py NAME opens a pseudo-terminal pair in raw mode, links NAME to its port
side and answers each command as it arrives, ended by a line ending or by a pause:
  info    a few lines about itself
  S       one status line
  other   one line naming the unknown command
Every reply line ends with CR LF. The link is removed when it is stopped (SIGTERM or Ctrl-C).
"""
import os
import pty
import select
import signal
import sys
import termios
import time
import tty

PAUSE = 0.02  # seconds of quiet after which an unended command is taken as whole
SPEEDS = {value: name[1:] for name, value in vars(termios).items() if name[0] == "B" and name[1:].isdigit()}


class Device:
    def __init__(self, slave):
        self.slave = slave
        self.port = os.ttyname(slave)
        self.started = time.time()
        self.answered = 0

    def line(self):
        # A pseudo-terminal keeps the speed and stop bits that the program sets; it is always 8 bits, no parity.
        attributes = termios.tcgetattr(self.slave)
        cflag, speed = attributes[2], attributes[5]
        return "line: %s baud, %d stop bits" % (SPEEDS.get(speed, "?"), 2 if cflag & termios.CSTOPB else 1)

    def answer(self, command):
        if command == "info":
            lines = ["Serial device stand-in", "port: " + self.port, self.line(),
                     "commands answered: %d" % self.answered]
        elif command == "S":
            lines = ["status: ready, up %.1f s" % (time.time() - self.started)]
        else:
            lines = ["unknown command: " + command]
        self.answered += 1
        return "".join(line + "\r\n" for line in lines).encode("utf-8")


def serve(master, device):
    pending = b""
    while True:
        ready, _, _ = select.select([master], [], [], PAUSE if pending else None)
        if ready:
            pending += os.read(master, 1024)
            *commands, pending = pending.replace(b"\r", b"\n").split(b"\n")
        else:
            commands, pending = [pending], b""
        for command in filter(None, commands):
            os.write(master, device.answer(command.decode("utf-8", "replace").strip()))


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: python3 stubs/device.py NAME")
    name = sys.argv[1]
    master, slave = pty.openpty()
    tty.setraw(slave)
    device = Device(slave)
    if os.path.islink(name):
        os.remove(name)
    os.symlink(device.port, name)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        print("device stand-in on %s, linked as %s" % (device.port, name), flush=True)
        serve(master, device)
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(name)


if __name__ == "__main__":
    main()
