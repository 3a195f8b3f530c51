#!/usr/bin/env python3
"""Writes src/main/resources/tsnd (14 sound clips in the bank container: u8 1, u8 0, u16 count,
i32 offsets incl. a sentinel, then the clips; each clip = u16 length + a tiny MIDI file) and the
blank logo placeholder src/main/resources/logores/logo.png."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def midi(note):
    # format 0, one track, 96 ticks per beat: one short quiet note, then end of track
    track = bytes([0x00, 0x90, note, 0x20, 0x30, 0x80, note, 0x00, 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

def container(frames):
    offs, blob = [], b''
    for f in frames:
        offs.append(len(blob))
        blob += f
    offs.append(len(blob))
    return bytes([1, 0]) + struct.pack('>H', len(offs)) + b''.join(struct.pack('>i', o) for o in offs) + blob

def png(w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

clips = [midi(60 + i) for i in range(14)]
with open(os.path.join(ROOT, 'tsnd'), 'wb') as f:
    f.write(container([struct.pack('>H', len(c)) + c for c in clips]))
os.makedirs(os.path.join(ROOT, 'logores'), exist_ok=True)
with open(os.path.join(ROOT, 'logores', 'logo.png'), 'wb') as f:
    f.write(png(120, 60, (255, 255, 255)))
