#!/usr/bin/env python3
"""Stand-in for the family server (the real one can't be had here).

Keeps the state it is given and what it is sent, and answers from them:
  GET  .../kidmap.html      the plain page beside this file
  POST .../api/<action>     JSON, with "Authorization: Bearer <token>"
Actions: config, labels, avatar_get, loc. Each point and event that a member sends with loc is
kept, and the state file is written again, so what the app sent can be read from it.

  python3 stubs/server.py --port N --state FILE     (port 0: any free one)
"""
import argparse
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "kidmap.html")


class Family:
    def __init__(self, path):
        self.path = path
        self.lock = threading.Lock()
        with open(path, encoding="utf-8") as f:
            self.state = json.load(f)
        self.state.setdefault("members", {})

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.state, f, indent=1)
        os.replace(tmp, self.path)

    def config(self, member, body):
        reply = dict(member.get("config", {}), ok=True)
        points = member.get("points", [])
        if points:
            reply["me"] = max(points, key=lambda p: p.get("t", 0))
        return 200, reply

    def labels(self, member, body):
        return 200, {"ok": True, "labels": member.get("labels", {})}

    def avatar_get(self, member, body):
        avatars = member.get("avatars", {})
        uid = str(body.get("uid"))
        if uid not in avatars:
            return 404, {"ok": False, "error": "not_found"}
        return 200, {"ok": True, "avatar": avatars[uid]}

    def loc(self, member, body):
        points = [p for p in body.get("points", []) if isinstance(p, dict)]
        events = [e for e in body.get("events", []) if isinstance(e, dict)]
        member.setdefault("points", []).extend(points)
        member.setdefault("events", []).extend(events)
        self.save()
        return 200, {"ok": True, "points": len(points), "events": len(events)}

    def answer(self, token, action, body):
        with self.lock:
            member = self.state["members"].get(token)
            if member is None:
                return 401, {"ok": False, "error": "auth"}
            if action not in ("config", "labels", "avatar_get", "loc"):
                return 404, {"ok": False, "error": "action"}
            return getattr(self, action)(member, body)


def handler(family):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, data, ctype):
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            path = self.path.split("?")[0]
            if not path.endswith("/kidmap.html"):
                return self.reply(404, b"not found", "text/plain; charset=utf-8")
            with open(PAGE, "rb") as f:
                self.reply(200, f.read(), "text/html; charset=utf-8")

        def do_POST(self):
            path = self.path.split("?")[0]
            size = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(size)
            if "/api/" not in path:
                status, data = 404, {"ok": False, "error": "action"}
            else:
                try:
                    body = json.loads(raw or b"{}")
                except ValueError:
                    body = None
                if not isinstance(body, dict):
                    status, data = 400, {"ok": False, "error": "body"}
                else:
                    auth = self.headers.get("Authorization", "")
                    token = auth[7:] if auth.startswith("Bearer ") else ""
                    status, data = family.answer(token, path.rsplit("/api/", 1)[1], body)
            self.reply(status, json.dumps(data).encode(), "application/json")

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--state", required=True)
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(Family(args.state)))
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
