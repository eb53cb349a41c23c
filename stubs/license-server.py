#!/usr/bin/env python3
"""Stand-in for the licence server, not the real one: it checks no key against anything.

It takes POST /verify.php with the app's JSON body {"license": key}, logs the key it got and always
refuses: 200 with {"status": "invalid"}. It echoes nothing back.
Run: python3 stubs/license-server.py [port]   (127.0.0.1, port 8099 by default)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/verify.php":
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            key = json.loads(body).get("license")
        except (ValueError, AttributeError):
            key = None
        self.log_message("licence key %r: refused", key)
        reply = json.dumps({"status": "invalid"}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
