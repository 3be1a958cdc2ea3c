#!/usr/bin/env python3
"""Stand-in for the podcast's media server, which can't be had here.

Serves each episode file that the track arrays name (http://127.0.0.1:8000/<name>.wav) as a short
silent WAV, made on request, so downloads and streams have something to fetch. Any other path is
404. Usage: python3 stubs/media_server.py [port]   (default 8000)
"""
import io
import sys
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def silent_wav(seconds):
    buffer = io.BytesIO()
    with wave.open(buffer, "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(2)
        out.setframerate(8000)
        out.writeframes(b"\0\0" * (8000 * seconds))
    return buffer.getvalue()


class MediaHandler(BaseHTTPRequestHandler):
    def send_media(self, with_body):
        if not self.path.endswith(".wav"):
            self.send_error(404)
            return
        body = silent_wav(5)
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if with_body:
            self.wfile.write(body)

    def do_GET(self):
        self.send_media(True)

    def do_HEAD(self):
        self.send_media(False)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    ThreadingHTTPServer(("127.0.0.1", port), MediaHandler).serve_forever()
