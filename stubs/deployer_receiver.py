"""Stand-in for the deployer's activity metrics receiver (the deployer can't be had here).

Usage: python3 deployer_receiver.py [port]   (port 0 or none: a free one)
Listens on 127.0.0.1 and prints "listening on <port>". Every POST body is kept; GET answers all
bodies received so far, one after another, as text/plain.
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

received = []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        received.append(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        self._answer(b"")

    def do_GET(self):
        self._answer("\n".join(received).encode("utf-8"))

    def _answer(self, body):
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()
