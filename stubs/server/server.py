#!/usr/bin/env python3
"""Stand-in for the app's backend (the real one is not to be had): a small HTTP server on 127.0.0.1
that keeps its state in memory and answers the endpoints of commonbiz/network/ApiService.kt that the
app's jobs call, in the app's envelope {"code", "message", "data", "extra"}.

    python3 stubs/server/server.py [--port N]    (N=0 picks a free port; the port is printed first)

GET /__stub/state returns what the server has received, for the tests and the start command.
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

LOCK = threading.Lock()
STATE = {
    # api/global-config: the server-side app configuration (GlobalConfig.kt)
    "global_config": {
        "locationFetchTimeout": 10,
        "barcodePayment": True,
        "qrSupportRules": [],
        "isLoyaltyHomeShow": False,
        "shareChannelList": [],
    },
    # api/app-event: every AppEvent received, with the session it came with
    "app_events": [],
    # api/events: the analytics uploads, each a serialized proto.EventOuterClass.EventPackage
    "event_packages": [],
}


def ok(data=None, message=""):
    return 200, {"code": "SUCCESS", "message": message, "data": data, "extra": None}


def fail(status, code, message):
    return status, {"code": code, "message": message, "data": None, "extra": None}


def global_config(handler, body):
    with LOCK:
        return ok(STATE["global_config"])


def app_event(handler, body):
    if not isinstance(body, dict) or not body.get("eventCode"):
        return fail(400, "INVALID_PARAM", "eventCode is required")
    with LOCK:
        STATE["app_events"].append({
            "eventCode": body["eventCode"],
            "eventApp": body.get("eventApp"),
            "requestAttributes": body.get("requestAttributes"),
            "cookie": handler.headers.get("Cookie"),
        })
    return ok()


def events(handler, raw):
    if not raw:
        return fail(400, "INVALID_PARAM", "an EventPackage body is required")
    with LOCK:
        STATE["event_packages"].append({"bytes": len(raw), "hex": raw.hex()})
    return ok()


def stub_state(handler, body):
    with LOCK:
        return 200, STATE


ROUTES = {
    ("GET", "/api/global-config"): global_config,
    ("POST", "/api/app-event"): app_event,
    ("POST", "/api/events"): events,
    ("GET", "/__stub/state"): stub_state,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self, method):
        path = urlparse(self.path).path
        route = ROUTES.get((method, path))
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if route is None:
            status, payload = fail(404, "NOT_FOUND", f"{method} {path} is not served here")
        elif "json" not in (self.headers.get("Content-Type") or "json"):
            status, payload = route(self, raw)
        else:
            try:
                body = json.loads(raw) if raw else None
            except ValueError:
                body = None
            status, payload = route(self, body)
        out = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self._serve("GET")

    def do_POST(self):
        self._serve("POST")

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
