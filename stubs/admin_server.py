#!/usr/bin/env python3
"""Stand-in for the admin server (the real one can't be had here).

It answers the requests security/DeviceSecurityManager makes under the base URL
(point the app at it with -Dvasool.server.url=http://127.0.0.1:PORT/):

  POST api/account_register.php   JSON {deviceId, mobileNo, password, deviceModel, agentId}
       stores the registration -> 200 {success, status: PENDING, message}
       missing mobileNo or password -> 400 {success: false, status: ERROR, message}
  GET  api/account_status.php?deviceId=..&mobileNo=..
       registered device -> 200 {success, status: PENDING, message}
       unknown device    -> 404 {success: false, status: NOT_FOUND, message}
  POST api/account_login.php      JSON {mobileNo, password, deviceId}
       never succeeds: registered mobileNo -> 403 {status: PENDING}; unknown -> 404
  GET  api/backup_sync.php?action=get_credits&deviceId=..&mobileNo=..
       -> 200 {success: true, backupCredits}
  POST api/backup_sync.php        JSON {action, deviceId, mobileNo, ...}
       upload   with backupData: stores it, takes one credit
                -> 200 {success, backupId, createdAt, backupCredits, message}
       upload   without backupData (consumeBackupCredit): takes one credit
                -> 200 {success, backupCredits, message}
       download: latest backup of that deviceId + mobileNo, takes one credit
                -> 200 {success, backupId, backupData, createdAt, partiesCount,
                        accountsCount, collectionsCount, backupCredits, message}
       0 credits -> 402 {success: false}; no stored backup -> 404 {success: false}

Device approval is a licence check: this stand-in stores registrations but never
approves one, and has no option to. Backup credits are a purchase: every account
starts and stays at 0 credits; nothing here adds any. Only test code may give an
account credits, by writing the state file between calls.

State file (JSON; re-read on every request, written back after changes):

  {
    "registrations": {"<deviceId>": {"deviceId": "..", "mobileNo": "..",
                      "passwordSha256": "..", "deviceModel": "..", "agentId": "..",
                      "registeredAt": "YYYY-MM-DD HH:MM:SS"}},
    "backupCredits": {"<mobileNo>": 0},
    "backups": [{"backupId": 1, "deviceId": "..", "mobileNo": "..",
                 "backupData": {...}, "partiesCount": 0, "accountsCount": 0,
                 "collectionsCount": 0, "createdAt": "YYYY-MM-DD HH:MM:SS"}]
  }

A mobileNo missing from "backupCredits" has 0 credits. Nothing in the file can
approve a device: status and login answer PENDING for every registration.

Usage: python3 stubs/admin_server.py --port N --state PATH   (listens on 127.0.0.1)
"""

import argparse
import hashlib
import json
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STATE_PATH = None
STATE_LOCK = threading.Lock()


def empty_state():
    return {"registrations": {}, "backupCredits": {}, "backups": []}


def load_state():
    if not os.path.exists(STATE_PATH):
        return empty_state()
    with open(STATE_PATH, encoding="utf-8") as f:
        state = json.load(f)
    for key, value in empty_state().items():
        state.setdefault(key, value)
    return state


def save_state(state):
    tmp = STATE_PATH + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, ensure_ascii=False, indent=2)
    os.replace(tmp, STATE_PATH)


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def credits_of(state, mobile_no):
    return int(state["backupCredits"].get(mobile_no, 0))


class Handler(BaseHTTPRequestHandler):

    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            body = json.loads(raw.decode("utf-8")) if raw else {}
        except ValueError:
            return None
        return body if isinstance(body, dict) else None

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with STATE_LOCK:
            state = load_state()
            if url.path.endswith("/api/account_status.php"):
                code, body = account_status(state, query)
            elif url.path.endswith("/api/backup_sync.php") and query.get("action") == "get_credits":
                code, body = get_credits(state, query)
            else:
                code, body = 404, {"success": False, "message": "Not found"}
        self.answer(code, body)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.read_json()
        if body is None:
            self.answer(400, {"success": False, "status": "ERROR", "message": "Invalid JSON"})
            return
        with STATE_LOCK:
            state = load_state()
            if path.endswith("/api/account_register.php"):
                code, reply = account_register(state, body)
            elif path.endswith("/api/account_login.php"):
                code, reply = account_login(state, body)
            elif path.endswith("/api/backup_sync.php") and body.get("action") == "upload":
                code, reply = backup_upload(state, body)
            elif path.endswith("/api/backup_sync.php") and body.get("action") == "download":
                code, reply = backup_download(state, body)
            else:
                code, reply = 404, {"success": False, "message": "Not found"}
        self.answer(code, reply)


def account_register(state, body):
    device_id = str(body.get("deviceId") or "").strip()
    mobile_no = str(body.get("mobileNo") or "").strip()
    password = str(body.get("password") or "").strip()
    if not device_id or not mobile_no or not password:
        return 400, {"success": False, "status": "ERROR",
                     "message": "deviceId, mobileNo and password are required"}
    state["registrations"][device_id] = {
        "deviceId": device_id,
        "mobileNo": mobile_no,
        "passwordSha256": hashlib.sha256(password.encode("utf-8")).hexdigest(),
        "deviceModel": body.get("deviceModel", ""),
        "agentId": body.get("agentId", ""),
        "registeredAt": now(),
    }
    save_state(state)
    return 200, {"success": True, "status": "PENDING", "message": "Registration submitted, awaiting admin approval"}


def account_status(state, query):
    reg = state["registrations"].get(query.get("deviceId", ""))
    if reg is None:
        return 404, {"success": False, "status": "NOT_FOUND", "message": "Device not registered"}
    return 200, {"success": True, "status": "PENDING", "message": "Awaiting admin approval"}


def account_login(state, body):
    mobile_no = str(body.get("mobileNo") or "").strip()
    if any(r["mobileNo"] == mobile_no for r in state["registrations"].values()):
        return 403, {"success": False, "status": "PENDING", "message": "Awaiting admin approval"}
    return 404, {"success": False, "status": "NOT_FOUND", "message": "Account not found"}


def get_credits(state, query):
    if not query.get("deviceId") or not query.get("mobileNo"):
        return 400, {"success": False, "message": "deviceId and mobileNo are required"}
    return 200, {"success": True, "backupCredits": credits_of(state, query["mobileNo"])}


def take_credit(state, body):
    """Returns the balance after taking one credit, or None when there is none."""
    mobile_no = body.get("mobileNo", "")
    credits = credits_of(state, mobile_no)
    if credits <= 0:
        return None
    state["backupCredits"][mobile_no] = credits - 1
    return credits - 1


def backup_upload(state, body):
    if not body.get("deviceId") or not body.get("mobileNo"):
        return 400, {"success": False, "message": "deviceId and mobileNo are required"}
    left = take_credit(state, body)
    if left is None:
        return 402, {"success": False, "backupCredits": 0, "message": "No backup credits left"}
    if "backupData" not in body:
        save_state(state)
        return 200, {"success": True, "backupCredits": left, "message": "1 credit used"}
    backup = {
        "backupId": max([b["backupId"] for b in state["backups"]], default=0) + 1,
        "deviceId": body["deviceId"],
        "mobileNo": body["mobileNo"],
        "backupData": body["backupData"],
        "partiesCount": body.get("partiesCount", 0),
        "accountsCount": body.get("accountsCount", 0),
        "collectionsCount": body.get("collectionsCount", 0),
        "createdAt": now(),
    }
    state["backups"].append(backup)
    save_state(state)
    return 200, {"success": True, "backupId": backup["backupId"], "createdAt": backup["createdAt"],
                 "backupCredits": left, "message": "Backup uploaded"}


def backup_download(state, body):
    if not body.get("deviceId") or not body.get("mobileNo"):
        return 400, {"success": False, "message": "deviceId and mobileNo are required"}
    if credits_of(state, body["mobileNo"]) <= 0:
        return 402, {"success": False, "backupCredits": 0, "message": "No backup credits left"}
    mine = [b for b in state["backups"]
            if b["deviceId"] == body["deviceId"] and b["mobileNo"] == body["mobileNo"]]
    if not mine:
        return 404, {"success": False, "message": "No backup stored for this device"}
    left = take_credit(state, body)
    save_state(state)
    latest = max(mine, key=lambda b: b["backupId"])
    reply = {k: v for k, v in latest.items() if k not in ("deviceId", "mobileNo")}
    reply.update({"success": True, "backupCredits": left, "message": "Backup downloaded"})
    return 200, reply


def main():
    global STATE_PATH
    parser = argparse.ArgumentParser(description="Stand-in for the admin server")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--state", required=True, help="JSON state file")
    args = parser.parse_args()
    STATE_PATH = os.path.abspath(args.state)
    if not os.path.exists(STATE_PATH):
        save_state(empty_state())
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("admin stand-in on http://127.0.0.1:%d/ state %s" % (args.port, STATE_PATH), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
