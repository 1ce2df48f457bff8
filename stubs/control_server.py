#!/usr/bin/env python3
"""Control server stand-in (a plain replacement, not the real control server): just what the app's
ControlApi calls, on 127.0.0.1, for trying the agent on this machine.

Usage: control_server.py PORT [--interval SECONDS] [--offer OFFER.json] [--out DIR] [TYPE ...]
Each TYPE, given here or typed on standard input (one or more a line), queues a command with the
next id; queued commands go out once, with the next check-in. An update offer read from
OFFER.json goes out with each check-in. Uploads are saved under DIR (default stubs/out).
"""
import argparse
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
devices = {}  # identifier -> secret
queue = []  # commands waiting for the next check-in
next_id = [1]
uploads = [0]


def log(text):
    print(text, flush=True)


def enqueue(types):
    with lock:
        for t in types:
            queue.append({"id": next_id[0], "type": int(t)})
            log(f"queued command {next_id[0]}: type {t}")
            next_id[0] += 1


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body=None):
        data = json.dumps(body if body is not None else {}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def device(self):
        """The identifier of /v1/devices/{id}/..., or None once a 401 has been sent."""
        parts = self.path.split("/")
        ident = parts[3] if len(parts) > 4 else ""
        with lock:
            secret = devices.get(ident)
        if secret is None or self.headers.get("Authorization") != f"Bearer {secret}":
            log(f"401 for {ident or '(none)'} on {self.path}")
            self.reply(401, {"error": "unknown device or wrong secret"})
            return None
        return ident

    def do_POST(self):
        if self.path == "/v1/devices/register":
            status = json.loads(self.body() or b"{}")
            ident, secret = status.pop("identifier", ""), status.pop("secret", "")
            with lock:
                held = devices.get(ident)
                if held is None or held == secret:
                    devices[ident] = secret
            if held is not None and held != secret:
                log(f"409: {ident} is held under another secret")
                return self.reply(409, {"error": "identifier taken"})
            log(f"registered {ident}: {json.dumps(status, sort_keys=True)}")
            return self.reply(200)
        if self.path.endswith("/checkin"):
            ident = self.device()
            if ident is None:
                return
            got = json.loads(self.body() or b"{}")
            status = got.get("status")
            log(f"check-in {ident}: " + (f"full status {json.dumps(status, sort_keys=True)}" if status else "heartbeat (no status)"))
            for r in got.get("results", []):
                log(f"  result of command {r.get('id')}: {r.get('state')} {r.get('message', '')!r}")
            with lock:
                commands = queue[:]
                queue.clear()
            for c in commands:
                log(f"  sending command {c['id']}: type {c['type']}")
            reply = {"checkInSeconds": args.interval, "commands": commands}
            if args.offer:
                with open(args.offer) as f:
                    reply["update"] = json.load(f)
            return self.reply(200, reply)
        self.reply(404)

    def do_PUT(self):
        kind = self.path.rsplit("/", 1)[-1]
        if kind not in ("screenshot", "logs"):
            return self.reply(404)
        ident = self.device()
        if ident is None:
            return
        data = self.body()
        with lock:
            uploads[0] += 1
            name = os.path.join(args.out, f"{kind}-{uploads[0]}.{'jpg' if kind == 'screenshot' else 'txt'}")
        with open(name, "wb") as f:
            f.write(data)
        log(f"{kind} from {ident}: {len(data)} bytes, saved as {name}")
        self.reply(200)


def read_stdin():
    for line in sys.stdin:
        types = line.split()
        if all(t.isdigit() for t in types):
            enqueue(types)
        else:
            log(f"not command types: {line.strip()}")


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Control server stand-in")
    parser.add_argument("port", type=int)
    parser.add_argument("--interval", type=int, default=10, help="checkInSeconds to answer")
    parser.add_argument("--offer", help="JSON file with an update offer")
    parser.add_argument("--out", default=os.path.join(os.path.dirname(__file__), "out"))
    parser.add_argument("types", nargs="*", type=int)
    args = parser.parse_intermixed_args()
    os.makedirs(args.out, exist_ok=True)
    enqueue(args.types)
    threading.Thread(target=read_stdin, daemon=True).start()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    log(f"control server stand-in on http://127.0.0.1:{args.port}")
    server.serve_forever()
