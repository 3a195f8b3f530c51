#!/usr/bin/env python3
"""Pack tools/text/NN.txt (UTF-8, one file per entry) into src/main/resources/text.

Container (ImageBank format): u8 lead=1, u8 base=0, u16 count, i32 offsets[count]
(the last one is a sentinel = blob length), blob. Entry i is one DataInputStream.readUTF()
string; a missing NN.txt gives an empty string. CRLF becomes LF; the text is kept verbatim.
Usage: python3 tools/gen_text.py
"""
import os, re, struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'tools', 'text')
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'text')


def mutf8(s):  # Java "modified UTF-8" as read by readUTF
    out = bytearray()
    for ch in s.encode('utf-16-be').decode('utf-16-be', 'surrogatepass'):
        for u in ([ord(ch)] if ord(ch) < 0x10000 else
                  [0xD800 + ((ord(ch) - 0x10000) >> 10), 0xDC00 + ((ord(ch) - 0x10000) & 0x3FF)]):
            if 0 < u < 0x80:
                out.append(u)
            elif u < 0x800:
                out += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
            else:
                out += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    if len(out) > 65535:
        raise ValueError('entry longer than 65535 bytes')
    return struct.pack('>H', len(out)) + bytes(out)


def bank(frames):
    blob, offs = b'', []
    for f in frames:
        offs.append(len(blob))
        blob += f
    offs.append(len(blob))
    return struct.pack('>BBH', 1, 0, len(offs)) + b''.join(struct.pack('>i', o) for o in offs) + blob


def main():
    texts = {}
    for name in os.listdir(SRC) if os.path.isdir(SRC) else []:
        m = re.match(r'^(\d+)\.txt$', name)
        if m:
            with open(os.path.join(SRC, name), encoding='utf-8') as f:
                texts[int(m.group(1))] = f.read().replace('\r\n', '\n').replace('\r', '\n')
    n = max(list(texts) + [63]) + 1
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(bank([mutf8(texts.get(i, '')) for i in range(n)]))
    print('wrote %s: %d entries (%d from files)' % (OUT, n, len(texts)))


if __name__ == '__main__':
    main()
