#!/usr/bin/env python3
"""Python 3. Stands in for the product maker's tunnel server, which the phone reaches with
TlsTransport's transports 3, 4 and 5, and forwards SIP and RTP as UDP to a SIP peer:

    relay.py PORT SIPHOST:SIPPORT CERT KEY

The phone comes over TLS, or plain when an HTTP proxy's CONNECT ended its TLS. The framing is
TlsTransport's, as PhoneEngine2.buildFrame writes it: a SIP message (zlib-compressed when that is
shorter) ends with the keyed separator ('.', a byte b, then b XOR each of the engine's separator
keys), an RTP packet starts with 'g' and ends with "Da6A". A key packet (the key less 7, "Da6A",
type 3, CRLF) starts a direction; what follows it is XORed with that key. The SDP that the phone
sends is set to the relay's own RTP port, so the audio goes through the tunnel both ways.
"""
import os
import re
import select
import socket
import ssl
import sys
import threading
import zlib

KEYS = (0x9C, 0xA5, 0xB3, 0xC6)  # PhoneEngine2.separatorKey1 to 4
MARK = b"Da6A"


def frame(data, rtp):
    if rtp:
        return b"g" + data + MARK
    z = zlib.compress(data)
    b = os.urandom(1)[0]
    return (z if len(z) < len(data) else data) + bytes([46, b] + [b ^ k for k in KEYS])


def separator(plain):
    """(start, length) of the first separator, as TlsTransport.parseReceived finds it."""
    for i in range(len(plain) - 3):
        if plain[i:i + 4] == MARK:
            return i, 4
        if plain[i] in (0, 46) and i + 6 <= len(plain) and all(plain[i + 2 + n] == plain[i + 1] ^ k for n, k in enumerate(KEYS)):
            return i, 6
    return None


def inflate(data):
    if data[:1] == b"\x78":
        try:
            d = zlib.decompressobj()
            out = d.decompress(data)
            if d.eof and not d.unused_data:
                return out
        except zlib.error:
            pass
    return data


def sdp(msg):
    """The SDP's RTP address, or None."""
    c, m = re.search(rb"\nc=IN IP4 (\S+)", msg), re.search(rb"\nm=audio (\d+)", msg)
    return (c.group(1).decode(), int(m.group(1))) if c and m else None


def to_relay(msg, port):
    """msg with its SDP's address and audio port set to the relay's RTP socket."""
    head, sep, body = msg.partition(b"\r\n\r\n")
    body = re.sub(rb"(?m)^c=IN IP4 \S+", b"c=IN IP4 127.0.0.1", body)
    body = re.sub(rb"(?m)^m=audio \d+", b"m=audio %d" % port, body)
    head = re.sub(rb"(?im)^(Content-Length|l):[ \t]*\d+", b"Content-Length: %d" % len(body), head)
    return head + sep + body


class Tunnel:
    def __init__(self, conn, peer):
        self.conn, self.peer = conn, peer
        self.key = self.own = 0  # the phone's key and ours, once sent
        self.held = []  # frames for the phone until it answered our key packet
        self.rtp_peer = None
        self.sip, self.rtp = (socket.socket(socket.AF_INET, socket.SOCK_DGRAM) for _ in range(2))
        for s in (self.sip, self.rtp):
            s.bind(("127.0.0.1", 0))

    def send(self, data):
        if self.own and self.held is not None:
            self.held.append(data)
        else:
            self.conn.sendall(bytes(b ^ self.own for b in data) if self.own else data)

    def keyed(self, key):
        if not self.key:
            self.key, self.own = key, 8 + os.urandom(1)[0] % 120
            self.conn.sendall(bytes([self.own - 7]) + MARK + b"\x03\r\n")
        elif self.held is not None:
            held, self.held = self.held, None
            for data in held:
                self.send(data)

    def take(self, raw):
        """Hands on each whole frame of raw and answers the rest."""
        while True:
            if raw[1:5] == MARK:
                if len(raw) < 8:
                    return raw
                if raw[5] in (1, 2, 3) and raw[6:8] == b"\r\n":
                    self.keyed((raw[0] + (7 if raw[5] == 3 else 0)) & 0xFF)
                    raw = raw[8:]
                    continue
            plain = bytes(b ^ self.key for b in raw) if self.key else raw
            s = separator(plain)
            if s is None:
                return raw
            self.forward(plain[:s[0]])
            raw = raw[s[0] + s[1]:]

    def forward(self, f):
        if len(f) < 2:
            return
        if f[:1] == b"g":
            if self.rtp_peer:
                self.rtp.sendto(f[1:], self.rtp_peer)
            return
        msg = inflate(f)
        if msg.strip():
            self.sip.sendto(to_relay(msg, self.rtp.getsockname()[1]) if sdp(msg) else msg, self.peer)

    def run(self):
        raw = b""
        while True:
            pending = getattr(self.conn, "pending", lambda: 0)()
            for s in [self.conn] if pending else select.select([self.conn, self.sip, self.rtp], [], [])[0]:
                data = s.recv(65536)
                if s is self.conn:
                    if not data:
                        return
                    raw = self.take(raw + data)
                elif s is self.rtp:
                    self.send(frame(data, True))
                else:
                    self.rtp_peer = sdp(data) or self.rtp_peer
                    self.send(frame(data, False))


def serve(conn, tls, peer):
    try:
        if conn.recv(1, socket.MSG_PEEK) == b"\x16":
            conn = tls.wrap_socket(conn, server_side=True)
        Tunnel(conn, peer).run()
    except OSError as e:
        print("relay:", e, file=sys.stderr)
    finally:
        conn.close()


def main():
    port, peer, cert, key = sys.argv[1:5]
    host, sip_port = peer.rsplit(":", 1)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    server = socket.create_server(("127.0.0.1", int(port)))
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve, args=(conn, tls, (host, int(sip_port))), daemon=True).start()


if __name__ == "__main__":
    main()
