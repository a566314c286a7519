"""Stand-in for the Hugging Face hub (which can't be reached here): serves a local folder of models.

Usage: python3 hf_hub_stub.py ROOT [port]   (port 0 or none: a free one)
A model "org/name" is the folder ROOT/org/name. Listens on 127.0.0.1, prints "listening on <port>",
and answers the two calls that the API node's client makes (point it here with HF_ENDPOINT):
  GET /api/models/<repo_id>                       {"id", "sha", "siblings": [{"rfilename"}], "cardData"}
  GET /<repo_id>/resolve/<revision>/<file>        the file's bytes
cardData.base_model comes from a "base_model: ..." line of the model's README.md, when it has one.
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

ROOT = os.path.abspath(sys.argv[1])


def model_dir(repo_id):
    d = os.path.abspath(os.path.join(ROOT, repo_id))
    return d if d.startswith(ROOT + os.sep) and os.path.isdir(d) else None


def list_files(d):
    return sorted(os.path.relpath(os.path.join(dp, f), d) for dp, _, fs in os.walk(d) for f in fs)


def model_info(repo_id, d):
    files = list_files(d)
    sha = hashlib.sha1()
    for f in files:
        with open(os.path.join(d, f), "rb") as fh:
            sha.update(f.encode() + b"\0" + fh.read())
    card = {}
    readme = os.path.join(d, "README.md")
    if os.path.isfile(readme):
        for line in open(readme, encoding="utf-8"):
            if line.startswith("base_model:"):
                card["base_model"] = line.split(":", 1)[1].strip()
    return {"id": repo_id, "sha": sha.hexdigest(), "siblings": [{"rfilename": f} for f in files], "cardData": card}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = unquote(self.path.split("?")[0])
        if path.startswith("/api/models/"):
            repo_id = path[len("/api/models/"):].strip("/")
            d = model_dir(repo_id)
            if d is None:
                return self._answer(404, b'{"error": "Repository not found"}', "application/json")
            return self._answer(200, json.dumps(model_info(repo_id, d)).encode(), "application/json")
        if "/resolve/" in path:
            repo_id, rest = path.strip("/").split("/resolve/", 1)
            d = model_dir(repo_id)
            f = os.path.abspath(os.path.join(d, rest.split("/", 1)[1])) if d and "/" in rest else None
            if f and f.startswith(d + os.sep) and os.path.isfile(f):
                with open(f, "rb") as fh:
                    return self._answer(200, fh.read(), "application/octet-stream")
        self._answer(404, b'{"error": "Entry not found"}', "application/json")

    def _answer(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()
