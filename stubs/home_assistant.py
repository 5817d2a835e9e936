#!/usr/bin/env python3
"""Stand-in for the household's Home Assistant with its shopping integration, for runs and tests.

Sign-in is a plain stand-in with no password: GET /auth/authorize redirects straight back to the
redirect_uri with a one-time code, and POST /auth/token swaps that code for a bearer token.
POST /api/zakupy/sync does the real work: it applies each queued operation whose expected_version is
the entry's current version (0 for a new one), refuses the others as conflicts, and answers with every
entry (tombstones included) and the user's name. Categories are made by sending category operations.
Data lives in memory.  Usage: python3 stubs/home_assistant.py PORT [USER_NAME]
"""
import json, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

USER = sys.argv[2] if len(sys.argv) > 2 else "Domownik"
codes, tokens, entries, lock = set(), set(), {}, threading.Lock()


def apply(op):
    key, entry = op.get("entity_id"), entries.get(op.get("entity_id"))
    current = entry["version"] if entry else 0
    if op.get("expected_version") != current:
        return {"status": "conflict", "version": current}
    entry = entries.setdefault(key, {"id": key, "kind": op["entity"], "data": {}, "version": 0, "deleted": False})
    entry.update(kind=op["entity"], data=op.get("data") or entry["data"], version=entry["version"] + 1, deleted=bool(op.get("deleted")))
    if entry["deleted"] and entry["kind"] == "list":  # a list's items go with it
        for item in entries.values():
            if item["kind"] == "item" and not item["deleted"] and item["data"].get("list_id") == key:
                item.update(version=item["version"] + 1, deleted=True)
    return {"status": "ok", "version": entry["version"]}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None, location=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        if location:
            self.send_header("Location", location)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path != "/auth/authorize" or query.get("response_type") != "code" or not query.get("redirect_uri") or not query.get("client_id"):
            return self.reply(400, {"error": "invalid_request"})
        code = secrets.token_hex(16)
        with lock:
            codes.add(code)
        self.reply(302, location=query["redirect_uri"] + "?" + urlencode({"code": code, "state": query.get("state", "")}))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        with lock:
            if self.path == "/auth/token":
                form = {k: v[0] for k, v in parse_qs(body).items()}
                if form.get("grant_type") != "authorization_code" or form.get("code") not in codes or not form.get("client_id"):
                    return self.reply(400, {"error": "invalid_grant"})
                codes.discard(form["code"])
                token = secrets.token_hex(24)
                tokens.add(token)
                return self.reply(200, {"access_token": token, "token_type": "Bearer", "expires_in": 1800})
            if self.path == "/api/zakupy/sync":
                if self.headers.get("Authorization", "").removeprefix("Bearer ") not in tokens:
                    return self.reply(401, {"message": "Unauthorized"})
                results = [apply(op) for op in json.loads(body).get("operations", [])]
                return self.reply(200, {"results": results, "entries": list(entries.values()), "user": USER})
        self.reply(404, {"message": "Not found"})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
