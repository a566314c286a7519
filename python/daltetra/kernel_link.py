"""Kernel side of the link to the API node (ResponderKernelLink).

The process connects to 127.0.0.1 on the port in DKU_KERNEL_LINK_PORT and sends the secret from
DKU_KERNEL_LINK_SECRET as its first block. Then it reads one request block and answers with one
block. A block is a 4-byte big-endian length and that many bytes of UTF-8 JSON. A failure is
answered with {"kernelError": message, "kernelTrace": traceback}.
"""
import json
import os
import socket
import struct
import time
import traceback


class Link(object):
    def __init__(self):
        self.sock = socket.create_connection(("127.0.0.1", int(os.environ["DKU_KERNEL_LINK_PORT"])))
        self.send(os.environ["DKU_KERNEL_LINK_SECRET"])

    def _read_exactly(self, n):
        buf = b""
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                return None
            buf += chunk
        return buf

    def read(self):
        """The next request, or None when the server closed the link."""
        header = self._read_exactly(4)
        if header is None:
            return None
        data = self._read_exactly(struct.unpack(">i", header)[0])
        return None if data is None else json.loads(data.decode("utf-8"))

    def send(self, obj):
        data = json.dumps(obj).encode("utf-8")
        self.sock.sendall(struct.pack(">i", len(data)) + data)

    def send_error(self, message, trace=None):
        self.send({"kernelError": message, "kernelTrace": trace})

    def start(self, load, failure_prefix=""):
        """Answers the start request: (start, load(start)), or (start, None) once the reason is sent; None at once when the link closed."""
        start = self.read()
        if start is None:
            return None, None
        try:
            loaded = load(start)
        except Exception as e:
            traceback.print_exc()
            self.send({"ok": False, "reason": "%s%s: %s" % (failure_prefix, type(e).__name__, e)})
            return start, None
        self.send({"ok": True})
        return start, loaded

    def serve(self, handle):
        """Answers each request with handle(request), timed in execTimeUS, until the link closes; an exception is sent as an error."""
        while True:
            request = self.read()
            if request is None:
                return
            try:
                before = time.perf_counter()
                resp = handle(request)
                resp["execTimeUS"] = int((time.perf_counter() - before) * 1e6)
                data = json.dumps(resp).encode("utf-8")
            except Exception as e:
                self.send_error("%s: %s" % (type(e).__name__, e), traceback.format_exc())
                continue
            self.sock.sendall(struct.pack(">i", len(data)) + data)
