#!/usr/bin/env python3
"""Stand-in of the Nook server for development and tests: keeps accounts, tokens, collections,
items and attachments in memory and answers the JSON API of shared/DESIGN.md. Search is plain word
matching (no embeddings). Python standard library only. Usage: nook_server.py [port] (default 8000)."""
import email, json, re, secrets, sys, time, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

users, tokens, collections, items = {}, {}, {}, {}  # email -> user, token -> email, id -> dict
PLATFORMS = [("youtube.com/shorts/", "shorts"), ("youtube.com", "youtube"), ("youtu.be", "youtube"),
             ("tiktok.com", "tiktok"), ("instagram.com", "instagram"), ("facebook.com", "facebook"),
             ("fb.watch", "facebook")]
DEFAULTS = {"title": "", "content": "", "notes": "", "url": None, "tags": [], "collection_id": None,
            "favorite": False, "archived": False}


class Fail(Exception):
    def __init__(self, status, detail):
        self.status, self.detail = status, detail


def platform_of(item):
    url = (item.get("url") or "").lower()
    if url:
        return next((name for host, name in PLATFORMS if host in url), "web")
    return "file" if item.get("attachment_name") else "text"


def public(item):
    return {k: v for k, v in item.items() if not k.startswith("_")}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body=None, raw=None, mime="application/json"):
        data = raw if raw is not None else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def user(self):
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        if token not in tokens:
            raise Fail(401, "נדרשת התחברות מחדש")
        return users[tokens[token]], token

    def item(self, owner, item_id):
        item = items.get(item_id)
        if not item or item["_owner"] != owner["id"]:
            raise Fail(404, "הפריט לא נמצא")
        return item

    def handle_any(self, method):
        try:
            parts = urlsplit(self.path)
            self.route(method, parts.path.rstrip("/"), {k: v[0] for k, v in parse_qs(parts.query).items()})
        except Fail as fail:
            self.reply(fail.status, {"detail": fail.detail})

    def do_GET(self): self.handle_any("GET")
    def do_POST(self): self.handle_any("POST")
    def do_PUT(self): self.handle_any("PUT")
    def do_DELETE(self): self.handle_any("DELETE")

    def route(self, method, path, query):
        if path == "/api/health":
            return self.reply(200, {"status": "ok", "semantic_ready": False, "device": "cpu"})
        if method == "POST" and path in ("/api/auth/register", "/api/auth/login"):
            req = json.loads(self.body() or b"{}")
            mail = req.get("email", "").strip().lower()
            if path.endswith("register"):
                if mail in users:
                    raise Fail(409, "כתובת האימייל כבר רשומה")
                users[mail] = {"id": uuid.uuid4().hex, "name": req.get("name", ""), "email": mail,
                               "_password": req.get("password", "")}
            elif mail not in users or users[mail]["_password"] != req.get("password"):
                raise Fail(401, "אימייל או סיסמה שגויים")
            token = secrets.token_hex(16)
            tokens[token] = mail
            return self.reply(200, {"user": public(users[mail]), "token": token})
        user, token = self.user()
        mine = [i for i in items.values() if i["_owner"] == user["id"]]
        if path == "/api/auth/me":
            return self.reply(200, public(user))
        if path == "/api/auth/logout":
            del tokens[token]
            return self.reply(200, {"ok": True})
        if path == "/api/stats":
            platforms = {}
            for i in mine:
                platforms[i["platform"]] = platforms.get(i["platform"], 0) + 1
            return self.reply(200, {
                "total": len(mine), "favorites": sum(i["favorite"] for i in mine),
                "archived": sum(i["archived"] for i in mine),
                "indexed": sum(i["index_status"] == "ready" for i in mine), "platforms": platforms,
                "tags": sorted({t for i in mine for t in i["tags"]}), "semantic_ready": False})
        if path == "/api/collections":
            counted = lambda c: dict(public(c), count=sum(i["collection_id"] == c["id"] for i in mine))
            if method == "POST":
                req = json.loads(self.body())
                new = {"id": uuid.uuid4().hex, "name": req["name"], "color": req.get("color", "#b8ed8b"),
                       "_owner": user["id"]}
                collections[new["id"]] = new
                return self.reply(200, counted(new))
            return self.reply(200, [counted(c) for c in collections.values() if c["_owner"] == user["id"]])
        if path == "/api/items" and method == "GET":
            return self.search(mine, query)
        if path == "/api/items" and method == "POST":
            now = datetime.now(timezone.utc).isoformat()
            item = {"id": uuid.uuid4().hex, "created_at": now, "_owner": user["id"], "_seq": time.monotonic_ns(),
                    "attachment_name": None, "attachment_type": None, "attachment_size": None, "score": None}
            items[item["id"]] = item
            return self.reply(200, self.store(item, json.loads(self.body())))
        match = re.fullmatch(r"/api/items/([^/]+)(/attachment)?", path)
        if not match:
            raise Fail(404, "לא נמצא")
        item = self.item(user, match.group(1))
        if match.group(2) and method == "GET":
            if "_data" not in item:
                raise Fail(404, "אין קובץ מצורף")
            return self.reply(200, raw=item["_data"], mime=item["attachment_type"])
        if match.group(2):
            head = f"Content-Type: {self.headers['Content-Type']}\r\n\r\n".encode()
            part = next(p for p in email.message_from_bytes(head + self.body()).walk()
                        if p.get_param("name", header="content-disposition") == "file")
            item["_data"] = part.get_payload(decode=True)
            item.update(attachment_name=part.get_filename(), attachment_type=part.get_content_type(),
                        attachment_size=len(item["_data"]))
            return self.reply(200, self.store(item, {}))
        if method == "DELETE":
            del items[item["id"]]
            return self.reply(200, {"ok": True})
        return self.reply(200, self.store(item, json.loads(self.body())))

    def store(self, item, req):
        item.update({k: req.get(k, item.get(k, v)) for k, v in DEFAULTS.items()})
        item["url"] = item["url"] or None
        item["collection_id"] = item["collection_id"] or None
        item.update(platform=platform_of(item), index_status="ready",
                    updated_at=datetime.now(timezone.utc).isoformat())
        return public(item)

    def search(self, mine, q):
        start = time.perf_counter()
        words = q.get("q", "").lower().split()
        found = []
        for i in mine:
            if (i["archived"] != (q.get("archived") == "true") or (q.get("favorite") == "true" and not i["favorite"])
                    or q.get("collection_id", i["collection_id"] or "") != (i["collection_id"] or "")
                    or q.get("platform", i["platform"]) != i["platform"] or q.get("tag", "") not in i["tags"] + [""]):
                continue
            text = " ".join([i["title"], i["content"], i["notes"], i["url"] or ""] + i["tags"]).lower()
            if all(w in text for w in words):
                found.append(dict(public(i), score=float(sum(text.count(w) for w in words)) if words else None))
        found.sort(key=lambda i: (i["score"] or 0, items[i["id"]]["_seq"]), reverse=True)
        offset, limit = int(q.get("offset", 0)), int(q.get("limit", 20))
        self.reply(200, {"items": found[offset:offset + limit], "total": len(found), "semantic": False,
                         "elapsed_ms": (time.perf_counter() - start) * 1000})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8000), Handler).serve_forever()
