#!/usr/bin/env python3
"""Stand-in for Google's servers, for running and testing the service where Google cannot be reached.

One HTTPS server on 127.0.0.1:443 for accounts.google.com, oauth2.googleapis.com and
www.googleapis.com (stubs/hosts points those names here). State is kept in memory.
- Sign-in is a plain stand-in with no login page: the authorization endpoint hands out a code at
  once, the token endpoint trades it for a random access token, and tokeninfo describes that token.
- Calendar v3 (primary calendar only), Drive v2 file metadata and URL Shortener v1 are small working
  replacements of the calls the service makes, doing the work on the data they are given.
"""
import gzip
import json
import os
import secrets
import ssl
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

PAGE_SIZE = 5
EVENTS_PATH = "/calendar/v3/calendars/primary/events"
EVENT_FIELDS = ("id", "summary", "start", "end", "recurrence", "recurringEventId", "extendedProperties", "htmlLink")

lock = threading.Lock()
codes = {}    # code -> (client_id, redirect_uri, scope)
tokens = {}   # access token -> (client_id, scope)
events = {}   # event id -> event, in insertion order
files = {}    # file id -> file
short_urls = {}  # long URL -> short URL


def parse_time(value):
    """RFC 3339 date-time, or a plain date taken as midnight UTC."""
    moment = datetime.fromisoformat(value)
    return moment if moment.tzinfo else moment.replace(tzinfo=timezone.utc)


def start_of(event):
    start = event.get("start") or {}
    return parse_time(start.get("dateTime") or start.get("date") or "9999-01-01")


def end_of(event):
    end = event.get("end") or {}
    value = end.get("dateTime") or end.get("date")
    return parse_time(value) if value else start_of(event)


def private_of(event):
    return (event.get("extendedProperties") or {}).get("private") or {}


def view(event):
    """An instance shows its series parent's private properties with its own over them."""
    parent = events.get(event.get("recurringEventId"))
    if not parent:
        return event
    merged = dict(private_of(parent), **private_of(event))
    shown = dict(event)
    shown["extendedProperties"] = dict(event.get("extendedProperties") or {}, private=merged)
    return shown


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        if body is not None:
            self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.answer(status, {"error": {"code": status, "message": message,
                                       "errors": [{"domain": "global", "reason": message, "message": message}]}})

    def body(self):
        if self.headers.get("Transfer-Encoding") == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size + 2)[:size]
                if not size:
                    break
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding") == "gzip":
            data = gzip.decompress(data)
        if "json" in (self.headers.get("Content-Type") or ""):
            return json.loads(data or b"{}")
        return {key: values[0] for key, values in parse_qs(data.decode()).items()}

    def bearer(self):
        header = self.headers.get("Authorization") or ""
        return header[len("Bearer "):] in tokens if header.startswith("Bearer ") else False

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route(self.headers.get("X-HTTP-Method-Override") or "POST")

    def do_PATCH(self):
        self.route("PATCH")

    def route(self, method):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        one = {key: values[0] for key, values in query.items()}
        with lock:
            if url.path == "/o/oauth2/auth" and method == "GET":
                return self.authorize(one)
            if url.path == "/token" and method == "POST":
                return self.token(self.body())
            if url.path == "/oauth2/v3/tokeninfo":
                return self.tokeninfo(one)
            if url.path == "/urlshortener/v1/url" and method == "POST":
                return self.shorten(one, self.body())
            if not self.bearer():
                return self.error(401, "unauthorized")
            if url.path == "/drive/v2/files":
                return self.insert_file(self.body()) if method == "POST" else self.answer(200, {"items": list(files.values())})
            if url.path == EVENTS_PATH:
                return self.insert_event(self.body()) if method == "POST" else self.list_events(one, query)
            if url.path.startswith(EVENTS_PATH + "/"):
                event = events.get(url.path[len(EVENTS_PATH) + 1:])
                if event is None:
                    return self.error(404, "notFound")
                if method == "PATCH":
                    patch = private_of(self.body())
                    event.setdefault("extendedProperties", {}).setdefault("private", {}).update(patch)
                return self.answer(200, view(event))
            self.error(404, "notFound")

    def authorize(self, one):
        if "client_id" not in one or "redirect_uri" not in one:
            return self.answer(400, {"error": "invalid_request"})
        code = secrets.token_urlsafe(16)
        codes[code] = (one["client_id"], one["redirect_uri"], one.get("scope", ""))
        target = one["redirect_uri"] + ("&" if "?" in one["redirect_uri"] else "?") + urlencode(
            {"code": code, "state": one.get("state", "")})
        self.answer(302, headers=[("Location", target)])

    def token(self, form):
        issued = codes.get(form.get("code"))
        if (form.get("grant_type") != "authorization_code" or issued is None
                or issued[1] != form.get("redirect_uri") or issued[0] != form.get("client_id", issued[0])):
            return self.answer(400, {"error": "invalid_grant"})
        del codes[form["code"]]
        token = "ya29." + secrets.token_urlsafe(24)
        tokens[token] = (issued[0], issued[2])
        self.answer(200, {"access_token": token, "token_type": "Bearer", "expires_in": 3599, "scope": issued[2]})

    def tokeninfo(self, one):
        if one.get("access_token") not in tokens:
            return self.answer(400, {"error": "invalid_token", "error_description": "Invalid Value"})
        client_id, scope = tokens[one["access_token"]]
        self.answer(200, {"azp": client_id, "aud": client_id, "sub": "100000000000000000001", "scope": scope,
                          "exp": "9999999999", "expires_in": "3599", "access_type": "online"})

    def insert_event(self, body):
        event = {key: body[key] for key in EVENT_FIELDS if key in body}
        event.setdefault("id", uuid.uuid4().hex)
        event.setdefault("htmlLink", "https://www.google.com/calendar/event?eid=" + event["id"])
        event.update(kind="calendar#event", status="confirmed")
        events[event["id"]] = event
        self.answer(200, event)

    def list_events(self, one, query):
        time_min = parse_time(one["timeMin"]) if "timeMin" in one else None
        time_max = parse_time(one["timeMax"]) if "timeMax" in one else None
        wanted = [value.split("=", 1) for value in query.get("privateExtendedProperty", [])]
        found = [view(event) for event in events.values()
                 if (time_min is None or end_of(event) > time_min)
                 and (time_max is None or start_of(event) < time_max)
                 and not (one.get("singleEvents") == "true" and event.get("recurrence"))]
        found = [event for event in found if all(private_of(event).get(key) == value for key, value in wanted)]
        if one.get("orderBy") == "startTime":
            found.sort(key=start_of)
        offset = int(one.get("pageToken", 0))
        page = {"kind": "calendar#events", "items": found[offset:offset + PAGE_SIZE]}
        if offset + PAGE_SIZE < len(found):
            page["nextPageToken"] = str(offset + PAGE_SIZE)
        self.answer(200, page)

    def insert_file(self, body):
        file_id = uuid.uuid4().hex
        files[file_id] = dict(body, kind="drive#file", id=file_id,
                              alternateLink="https://docs.google.com/document/d/%s/edit" % file_id)
        self.answer(200, files[file_id])

    def shorten(self, one, body):
        if "key" not in one or "longUrl" not in body:
            return self.error(400, "badRequest")
        long_url = body["longUrl"]
        short_urls.setdefault(long_url, "https://goo.gl/%x" % (len(short_urls) + 1))
        self.answer(200, {"kind": "urlshortener#url", "id": short_urls[long_url], "longUrl": long_url})

    def log_message(self, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(here, "cert.pem"), os.path.join(here, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
