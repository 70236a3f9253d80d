#!/usr/bin/env python3
"""Stand-in for the pass backend (api/v1/pass/: read, info, checkin), which can't be had here.

A small working replacement on 127.0.0.1: `info` looks the token up in stubs/stays.csv, `read` reads
the passport's machine-readable zone off the photo with tesseract-ocr, and `checkin` keeps the
guest's files for the stay under PASS_DATA (default /tmp/pass-stand-in).
Run: python3 stubs/pass_server.py [port]   (port 8099 by default)
"""
import csv
import json
import os
import subprocess
import sys
import tempfile
import time
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

PREFIX = "/api/v1/pass/"
DATA = Path(os.environ.get("PASS_DATA", "/tmp/pass-stand-in"))
with open(Path(__file__).with_name("stays.csv")) as f:
    STAYS = {row["token"]: row for row in csv.DictReader(f)}
guests = len(list(DATA.glob("stay_*/guest_*")))
LETTERS = str.maketrans("01258", "OIZSB")
DIGITS = str.maketrans("OQDIZSB", "0001258")
DIGIT_AT = {9, 19, 27, 43, *range(13, 19), *range(21, 27)}


def check_digit(field):
    weights = (7, 3, 1)
    total = sum((int(c) if c.isdigit() else ord(c) - 55 if c.isalpha() else 0) * weights[i % 3]
                for i, c in enumerate(field))
    return str(total % 10)


def iso_date(yymmdd, birth):
    # A birth year past this year's two digits is in the 1900s; expiry dates are in the 2000s.
    century = "19" if birth and yymmdd[:2] > time.strftime("%y") else "20"
    return f"{century}{yymmdd[:2]}-{yymmdd[2:4]}-{yymmdd[4:]}"


def read_zone(image):
    """Values and trust tier from the two 44-character lines of a passport's zone, or ({}, 0)."""
    with tempfile.NamedTemporaryFile() as f:
        f.write(image)
        f.flush()
        text = subprocess.run(["tesseract", f.name, "stdout", "--psm", "6", "-c",
                               "tessedit_char_whitelist=ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<"],
                              capture_output=True, text=True).stdout
    lines = [l.replace(" ", "") for l in text.splitlines()]
    lines = [l for l in lines if len(l) == 44]
    for top, bottom in zip(lines, lines[1:]):
        if top.startswith("P"):
            # OCR mixes up O and 0, I and 1, ...: letter fields take letters, date and check fields digits.
            top = top[:2] + top[2:].translate(LETTERS)
            bottom = "".join(c.translate(DIGITS) if i in DIGIT_AT else c.translate(LETTERS) if 10 <= i < 13 else c
                             for i, c in enumerate(bottom))
            surname, _, given = top[5:].partition("<<")
            checks = [(bottom[0:9], bottom[9]), (bottom[13:19], bottom[19]), (bottom[21:27], bottom[27]),
                      (bottom[28:42], bottom[42]),
                      (bottom[0:10] + bottom[13:20] + bottom[21:43], bottom[43])]
            values = {
                "full_name_latin": " ".join(given.replace("<", " ").split() + surname.replace("<", " ").split()),
                "nationality": bottom[10:13].replace("<", ""),
                "document_number": bottom[0:9].rstrip("<"),
                "dob_gregorian": iso_date(bottom[13:19], birth=True),
                "date_of_expiry": iso_date(bottom[21:27], birth=False),
            }
            return values, 2 if all(check_digit(s) == c.replace("<", "0") for s, c in checks) else 1
    return {}, 0


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        stay = STAYS.get(parse_qs(url.query).get("token", [""])[0])
        if url.path != PREFIX + "info" or not stay:
            return self.answer(404, {"detail": "unknown pass"})
        self.answer(200, {"property": stay["property"], "brand": stay["brand"],
                          "enabled": stay["enabled"] == "true", "stay_id": int(stay["stay_id"])})

    def do_POST(self):
        global guests
        body = self.rfile.read(int(self.headers["Content-Length"]))
        form = BytesParser(policy=HTTP).parsebytes(
            f"Content-Type: {self.headers['Content-Type']}\r\n\r\n".encode() + body)
        parts = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True)
                 for p in form.iter_parts()}
        if self.path == PREFIX + "read":
            values, tier = read_zone(parts["document"])
            registry_id = f"{values['nationality']}-{values['document_number']}" if values else None
            return self.answer(200, {"trust_tier": tier, "read_strategy": "mrz_ocr", "registry_id": registry_id,
                                     "guest_type": parts["guest_type"].decode(), "values": values,
                                     "sources": {key: "mrz" for key in values}})
        stay = STAYS.get(parts.get("token", b"").decode())
        if self.path != PREFIX + "checkin" or not stay:
            return self.answer(404, {"detail": "unknown pass"})
        if stay["enabled"] != "true":
            return self.answer(200, {"ok": False, "stay_id": int(stay["stay_id"]),
                                     "status": "online check-in is off for this stay", "brand": stay["brand"]})
        guests += 1
        folder = DATA / f"stay_{stay['stay_id']}" / f"guest_{guests}"
        folder.mkdir(parents=True)
        for name, data in parts.items():
            if name != "token":
                (folder / (f"{name}.jpg" if name in ("document", "selfie") else name)).write_bytes(data)
        self.answer(200, {"ok": True, "guest_id": guests, "stay_id": int(stay["stay_id"]),
                          "status": "received", "brand": stay["brand"]})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print(f"pass backend stand-in on http://127.0.0.1:{port}{PREFIX}", flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
