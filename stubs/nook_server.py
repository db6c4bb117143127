#!/usr/bin/env python3
"""Stand-in of the Nook server: the API of shared/DESIGN.md, kept in memory, search by words (no
embeddings). Usage: nook_server.py [port] (default 8000)."""
import email, json, re, secrets, sys, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

users, tokens, collections, items = {}, {}, {}, {}  # by email, token, id, id
PLATFORMS = [("youtube.com/shorts/", "shorts"), ("youtube.com", "youtube"), ("youtu.be", "youtube"),
             ("tiktok.com", "tiktok"), ("instagram.com", "instagram"), ("facebook.com", "facebook"),
             ("fb.watch", "facebook")]
DEFAULTS = {"title": "", "content": "", "notes": "", "url": None, "tags": [], "collection_id": None,
            "favorite": False, "archived": False}


class Fail(Exception):
    pass


def public(record):
    return {k: v for k, v in record.items() if not k.startswith("_")}


def store(item, req):
    item.update({k: req.get(k, item.get(k, v)) for k, v in DEFAULTS.items()})
    item.update(url=item["url"] or None, collection_id=item["collection_id"] or None, index_status="ready")
    url = (item["url"] or "").lower()
    item["platform"] = next((name for host, name in PLATFORMS if host in url), "web") if url else \
        "file" if item.get("attachment_name") else "text"
    return public(item)


def search(mine, q):
    start = time.perf_counter()
    words = q.get("q", "").lower().split()
    found = []
    for i in reversed(mine):
        if (i["archived"] != (q.get("archived") == "true") or (q.get("favorite") == "true" and not i["favorite"])
                or q.get("collection_id", i["collection_id"]) != i["collection_id"]
                or q.get("platform", i["platform"]) != i["platform"] or q.get("tag", "") not in i["tags"] + [""]):
            continue
        text = " ".join([i["title"], i["content"], i["notes"], i["url"] or ""] + i["tags"]).lower()
        if all(w in text for w in words):
            found.append(dict(public(i), score=float(sum(map(text.count, words))) if words else None))
    found.sort(key=lambda i: i["score"] or 0, reverse=True)  # stable: newest first among equals
    offset = int(q.get("offset", 0))
    return {"items": found[offset:offset + int(q.get("limit", 20))], "total": len(found), "semantic": False,
            "elapsed_ms": (time.perf_counter() - start) * 1000}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, mime="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        parts = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            result = self.route(self.command, parts.path, dict(parse_qsl(parts.query)), body)
            self.reply(200, *result) if isinstance(result, tuple) else self.reply(200, result)
        except Fail as fail:
            self.reply(fail.args[0], {"detail": fail.args[1]})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def route(self, method, path, query, body):
        if path == "/api/health":
            return {"status": "ok", "semantic_ready": False, "device": "cpu"}
        if path in ("/api/auth/register", "/api/auth/login"):
            req = json.loads(body)
            mail = req["email"]
            if path.endswith("register"):
                if mail in users:
                    raise Fail(409, "כתובת האימייל כבר רשומה")
                users[mail] = {"id": uuid.uuid4().hex, "name": req.get("name", ""), "email": mail,
                               "_password": req["password"]}
            elif users.get(mail, {}).get("_password") != req["password"]:
                raise Fail(401, "אימייל או סיסמה שגויים")
            token = secrets.token_hex(16)
            tokens[token] = mail
            return {"user": public(users[mail]), "token": token}
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
        if token not in tokens:
            raise Fail(401, "נדרשת התחברות מחדש")
        user = users[tokens[token]]
        mine = [i for i in items.values() if i["_owner"] == user["id"]]
        counted = lambda c: dict(public(c), count=sum(i["collection_id"] == c["id"] for i in mine))
        if path == "/api/auth/me":
            return public(user)
        if path == "/api/auth/logout":
            del tokens[token]
            return {}
        if path == "/api/stats":
            platforms = [i["platform"] for i in mine]
            return {"total": len(mine), "favorites": sum(i["favorite"] for i in mine),
                    "archived": sum(i["archived"] for i in mine), "indexed": sum(i["index_status"] == "ready" for i in mine),
                    "platforms": {p: platforms.count(p) for p in platforms},
                    "tags": sorted({t for i in mine for t in i["tags"]})}
        if path == "/api/collections" and method == "POST":
            req = json.loads(body)
            new = {"id": uuid.uuid4().hex, "name": req["name"], "color": req.get("color", "#b8ed8b"), "_owner": user["id"]}
            collections[new["id"]] = new
            return counted(new)
        if path == "/api/collections":
            return [counted(c) for c in collections.values() if c["_owner"] == user["id"]]
        if path == "/api/items" and method == "GET":
            return search(mine, query)
        if path == "/api/items":
            item = {"id": uuid.uuid4().hex, "_owner": user["id"]}
            items[item["id"]] = item
            return store(item, json.loads(body))
        match = re.fullmatch(r"/api/items/([^/]+)(/attachment)?", path)
        item = items.get(match and match[1]) or {}
        if item.get("_owner") != user["id"] or (match[2] and method == "GET" and "_data" not in item):
            raise Fail(404, "לא נמצא")
        if match[2] and method == "GET":
            return item["_data"], item["attachment_type"]
        if match[2]:
            message = email.message_from_bytes(f"Content-Type: {self.headers['Content-Type']}\r\n\r\n".encode() + body)
            part = next(p for p in message.walk() if p.get_param("name", header="content-disposition") == "file")
            item["_data"] = part.get_payload(decode=True)
            item.update(attachment_name=part.get_filename(), attachment_type=part.get_content_type(),
                        attachment_size=len(item["_data"]))
            return store(item, {})
        if method == "DELETE":
            del items[item["id"]]
            return {}
        return store(item, json.loads(body))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8000), Handler).serve_forever()
