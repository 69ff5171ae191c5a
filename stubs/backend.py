#!/usr/bin/env python3
"""Stand-in for the SMS gateway backend (the web side of a channel), which cannot be had here.

A small working server on 127.0.0.1 that implements the device protocol the app speaks
(pairing, config, heartbeat, inbound upload, outbound claim and ack, unpair) from in-memory
state, plus an operator's /admin/ side:

    POST /admin/pairing-codes/              -> {"code"}            a one-time pairing code
    POST /admin/jobs/ {"recipient", "text", ["device_id"]}          queue an SMS job
    POST /admin/jobs/<job_id>/retry/                               hand a job out again (next attempt)
    POST /admin/devices/<device_id>/config/ {config keys}           change a device's config
    GET  /admin/state/                                             everything, as JSON

Run: python3 stubs/backend.py [--port 8765]
"""
import argparse
import json
import re
import secrets
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = "/api/v1/sms-gateway/"
DEFAULT_CONFIG = {
    "channel_name": "Канал",
    "phone_number": "",
    "poll_interval_seconds": 60,
    "max_inbound_batch": 100,
    "phone_only": True,
    "block_otp": False,
    "blocked_senders": [],
}
STATUSES = {"sent", "delivered", "failed", "unknown"}

lock = threading.Lock()
state = {"codes": [], "devices": {}, "jobs": {}}


def now():
    return datetime.now(timezone.utc).isoformat()


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def device_for(headers):
    auth = headers.get("Authorization", "")
    token = auth[len("Gateway "):] if auth.startswith("Gateway ") else ""
    for device in state["devices"].values():
        if token and device["token"] == token and not device["revoked"]:
            return device
    raise Refused(401, "Неизвестный или отозванный токен.")


def claim_pairing(body, _headers):
    code = str(body.get("code", "")).strip()
    if code not in state["codes"]:
        raise Refused(400, "Код привязки не найден или уже использован.")
    state["codes"].remove(code)
    device_id = str(uuid.uuid4())
    config = dict(DEFAULT_CONFIG, phone_number=body.get("phone_number") or "")
    state["devices"][device_id] = {
        "device_id": device_id, "token": secrets.token_hex(16), "revoked": False,
        "sub_id": body.get("sub_id"), "sim_slot": body.get("sim_slot"),
        "app_version": body.get("app_version"), "paired_at": now(),
        "config": config, "heartbeats": [], "inbound": {},
    }
    device = state["devices"][device_id]
    return dict(config, device_id=device_id, token=device["token"])


def config(_body, headers):
    return device_for(headers)["config"]


def heartbeat(body, headers):
    device = device_for(headers)
    device["heartbeats"].append(dict(body, at=now()))
    return device["config"]


def inbound(body, headers):
    device = device_for(headers)
    accepted, rejected = [], []
    for message in body.get("messages", []):
        fingerprint = message.get("fingerprint")
        if not fingerprint or not message.get("sender") or "body" not in message:
            rejected.append(fingerprint)
            continue
        device["inbound"].setdefault(fingerprint, dict(message, stored_at=now()))
        accepted.append(fingerprint)
    return {"accepted": accepted, "rejected": rejected}


def claim_outbound(body, headers):
    device = device_for(headers)
    limit = max(0, int(body.get("limit", 10)))
    jobs = []
    for job in state["jobs"].values():
        if len(jobs) >= limit:
            break
        if job["device_id"] == device["device_id"] and job["handed_attempt"] < job["attempt"]:
            job["handed_attempt"] = job["attempt"]
            job["status"] = "claimed"
            jobs.append({k: job[k] for k in ("job_id", "recipient", "text", "attempt")})
    return {"jobs": jobs}


def ack(body, headers):
    device = device_for(headers)
    job = state["jobs"].get(body.get("job_id"))
    if job is None or job["device_id"] != device["device_id"]:
        raise Refused(404, "Задание не найдено.")
    if body.get("attempt") != job["attempt"]:
        raise Refused(409, "Попытка устарела.")
    if body.get("status") not in STATUSES:
        raise Refused(400, "Неизвестный статус.")
    job["acks"].append(body)
    job["status"] = body["status"]
    return {}


def unpair(_body, headers):
    device_for(headers)["revoked"] = True
    return {}


def admin_code(_body, _headers):
    code = "".join(secrets.choice("0123456789") for _ in range(6))
    state["codes"].append(code)
    return {"code": code}


def admin_job(body, _headers):
    device_id = body.get("device_id")
    if device_id is None:
        active = [d["device_id"] for d in state["devices"].values() if not d["revoked"]]
        if len(active) != 1:
            raise Refused(400, "Укажите device_id.")
        device_id = active[0]
    if device_id not in state["devices"] or not body.get("recipient") or not body.get("text"):
        raise Refused(400, "Нужны device_id, recipient и text.")
    job_id = str(uuid.uuid4())
    state["jobs"][job_id] = {
        "job_id": job_id, "device_id": device_id, "recipient": body["recipient"],
        "text": body["text"], "attempt": 1, "handed_attempt": 0, "status": "queued", "acks": [],
    }
    return state["jobs"][job_id]


def admin_retry(_body, _headers, job_id):
    job = state["jobs"].get(job_id)
    if job is None:
        raise Refused(404, "Задание не найдено.")
    job["attempt"] += 1
    job["status"] = "queued"
    return job


def admin_config(body, _headers, device_id):
    device = state["devices"].get(device_id)
    if device is None:
        raise Refused(404, "Устройство не найдено.")
    device["config"].update({k: v for k, v in body.items() if k in DEFAULT_CONFIG})
    return device["config"]


def admin_state(_body, _headers):
    return state


ROUTES = [
    ("POST", PREFIX + "pairing/claim/", claim_pairing),
    ("GET", PREFIX + "device/config/", config),
    ("POST", PREFIX + "device/heartbeat/", heartbeat),
    ("POST", PREFIX + "device/inbound/", inbound),
    ("POST", PREFIX + "device/outbound/claim/", claim_outbound),
    ("POST", PREFIX + "device/outbound/ack/", ack),
    ("POST", PREFIX + "device/unpair/", unpair),
    ("POST", "/admin/pairing-codes/", admin_code),
    ("POST", "/admin/jobs/", admin_job),
    ("POST", "/admin/jobs/([^/]+)/retry/", admin_retry),
    ("POST", "/admin/devices/([^/]+)/config/", admin_config),
    ("GET", "/admin/state/", admin_state),
]


class Handler(BaseHTTPRequestHandler):
    def handle_route(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, {"error": {"message": "Тело запроса не JSON."}})
        for route_method, pattern, handler in ROUTES:
            match = re.fullmatch(pattern, self.path)
            if match and route_method == method:
                try:
                    with lock:
                        return self.reply(200, handler(body, self.headers, *match.groups()))
                except Refused as refused:
                    return self.reply(refused.status, {"error": {"message": str(refused)}})
        self.reply(404, {"error": {"message": "Нет такого пути."}})

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_route("GET")

    def do_POST(self):
        self.handle_route("POST")


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    port = parser.parse_args().port
    print(f"backend stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
