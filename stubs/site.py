#!/usr/bin/env python3
"""Stand-in for the app's site, which can't be had here: a small working replacement.

python3 stubs/site.py --port 8080 --data stubs/site.json serves on 127.0.0.1:
  POST /api/mobile/ping  {"install"}      -> {"ok":true,"messages":[...],"shows":[...]}; each message
                                             of the data file goes to an install once.
  POST /api/mobile/reply {"toId","body"}  -> {"ok":true}, the reply kept with its conversation and
                                             printed; {"ok":false,"error":...} for a blank body or
                                             a sender with no message.
  GET  any other path                     -> one page with the player dock that NativeBoot reads.
"""
import argparse
import html
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE = """<!doctype html>
<html><head><meta charset="utf-8"><title>YTL</title></head>
<body>
<h1>YTL</h1>
<p>{path}</p>
<div class="ytl-player" data-song="{song}" data-artist="{artist}" data-station="{station}" data-allowed="{allowed}">
  <button aria-label="Previous">&#9198;</button>
  <button aria-label="Pause" id="toggle">&#9208;</button>
  <button aria-label="Next">&#9197;</button>
</div>
<script>
var toggle = document.getElementById('toggle');
toggle.addEventListener('click', function () {{
  var playing = toggle.getAttribute('aria-label') === 'Pause';
  toggle.setAttribute('aria-label', playing ? 'Play' : 'Pause');
  toggle.innerHTML = playing ? '&#9654;' : '&#9208;';
}});
window.addEventListener('ytl-remote', function (e) {{
  var label = String(e.detail || '');
  label = label.charAt(0).toUpperCase() + label.slice(1);
  var buttons = document.querySelectorAll('.ytl-player button');
  for (var i = 0; i < buttons.length; i++) {{
    if (buttons[i].getAttribute('aria-label') === label) {{ buttons[i].click(); return; }}
  }}
}});
</script>
</body></html>
"""


class Site:
    def __init__(self, data):
        self.data = data
        self.sent = {}  # install id -> indexes of the messages it has been sent
        self.replies = {}  # sender id -> replies kept with that conversation

    def ping(self, req):
        install = str(req.get("install", ""))
        sent = self.sent.setdefault(install, set())
        fresh = [m for i, m in enumerate(self.data.get("messages", [])) if i not in sent]
        sent.update(range(len(self.data.get("messages", []))))
        print(f"ping from {install}: {len(fresh)} new message(s)", flush=True)
        return {"ok": True, "messages": fresh, "shows": self.data.get("shows", [])}

    def reply(self, req):
        to, body = str(req.get("toId", "")), str(req.get("body", "")).strip()
        if not body:
            return {"ok": False, "error": "Write something first"}
        if not any(m.get("fromId") == to for m in self.data.get("messages", [])):
            return {"ok": False, "error": "No conversation with that sender"}
        self.replies.setdefault(to, []).append(body)
        print(f"reply to {to}: {body}", flush=True)
        return {"ok": True}

    def page(self, path):
        playing = self.data.get("playing", {})
        return PAGE.format(
            path=html.escape(path),
            song=html.escape(playing.get("song", "")),
            artist=html.escape(playing.get("artist", "")),
            station=html.escape(playing.get("station", "YTL")),
            allowed="1" if playing.get("allowed") else "0",
        )


def handler(site):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, kind, text):
            body = text.encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):
            routes = {"/api/mobile/ping": site.ping, "/api/mobile/reply": site.reply}
            route = routes.get(self.path.split("?")[0])
            if route is None:
                return self.send(404, "application/json", json.dumps({"ok": False, "error": "Not found"}))
            try:
                req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                return self.send(400, "application/json", json.dumps({"ok": False, "error": "Bad JSON"}))
            self.send(200, "application/json", json.dumps(route(req if isinstance(req, dict) else {})))

        def do_GET(self):
            self.send(200, "text/html; charset=utf-8", site.page(self.path))

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default="stubs/site.json")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        site = Site(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(site))
    print(f"site stand-in on http://localhost:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
