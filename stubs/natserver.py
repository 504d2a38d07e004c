#!/usr/bin/env python3
"""Stands in for the product maker's NAT address server, which quarivia's NatChecker asks for the
public address of its UDP port.

The protocol, as NatChecker speaks it: a datagram "GG2" to port 44446 (the setting stunhost1) or
44447 (stunhost2), answered with " is <ip>:<port>;", the sender's address and port as this server
sees them. A sender on a 127.x address is reported with --address, or else with this machine's
first address that is not loopback, since NatChecker takes no loopback address.

    python3 stubs/natserver.py [--bind 127.0.0.1] [--address IP]
"""
import argparse
import fcntl
import select
import socket
import struct

SIOCGIFADDR = 0x8915


def own_address():
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    for _, name in socket.if_nameindex():
        try:
            ip = socket.inet_ntoa(fcntl.ioctl(s.fileno(), SIOCGIFADDR, struct.pack('256s', name[:15].encode()))[20:24])
        except OSError:
            continue
        if not ip.startswith('127.'):
            return ip
    return ''


def main():
    p = argparse.ArgumentParser(description='NAT address server stand-in (GG2 on UDP 44446 and 44447)')
    p.add_argument('--bind', default='127.0.0.1')
    p.add_argument('--address', default='', help='the address reported for a 127.x sender')
    a = p.parse_args()
    mapped = a.address or own_address()
    socks = []
    for port in (44446, 44447):
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.bind((a.bind, port))
        socks.append(s)
    print('natserver on %s:44446 and :44447, 127.x reported as %s' % (a.bind, mapped), flush=True)
    while True:
        for s in select.select(socks, [], [])[0]:
            data, (ip, port) = s.recvfrom(1600)
            if data.startswith(b'GG2'):
                seen = mapped if ip.startswith('127.') else ip
                s.sendto(('GG2 is %s:%d;' % (seen, port)).encode(), (ip, port))


if __name__ == '__main__':
    main()
