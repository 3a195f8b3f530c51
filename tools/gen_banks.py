#!/usr/bin/env python3
"""Generate the image banks, seqdata, npcdata, jqdata and the loose PNGs in src/main/resources.

Every image is a blank placeholder (a plain PNG of the size the code needs, no art).
Container (ImageBank): u8 lead=1 (preload), u8 base=0, u16 count, i32 offsets[count] (the last
one is a sentinel = block length), block. Frames with equal bytes share them.
seqdata record: u8 n, n x {u16 group (relative to the sequence's group base), s16 dx, s16 dy}.
npcdata/jqdata record (AnimationFrames.readFrames): u8 n, s16 w, s16 h, s16 ax, s16 ay,
n x {u16 tile (bits 0-11 frame, 12-14 transform), u8 bank type, s16 x, s16 y}.
Usage: python3 tools/gen_banks.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), 'src', 'main', 'resources')
CLEAR, DARK = (0, 0, 0, 0), (16, 16, 32, 255)
# Plain fills that tell the map cells, doors, figures and items apart (no art).
FLOOR, WALL, DOWN, UP, DOOR = (90, 90, 90, 255), (40, 40, 56, 255), (60, 120, 60, 255), (60, 60, 150, 255), (150, 110, 40, 255)
FIGURE, NPC, ITEM = (200, 170, 90, 255), (110, 190, 190, 255), (220, 200, 60, 255)
_pngs = {}


def png(w, h, rgba=CLEAR):
    key = (w, h, rgba)
    if key not in _pngs:
        raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
        chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        _pngs[key] = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                      + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    return _pngs[key]


def bank(frames):
    block, seen, offs = b'', {}, []
    for f in frames:
        if f not in seen:
            seen[f] = len(block)
            block += f
        offs.append(seen[f])
    offs.append(len(block))
    return struct.pack('>BBH', 1, 0, len(offs)) + b''.join(struct.pack('>i', o) for o in offs) + block


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def images(name, count, size, sizes=None, rgba=CLEAR):
    """count frames of size (w, h); sizes maps frame -> (w, h) or (w, h, rgba)."""
    sizes = sizes or {}
    frames = []
    for i in range(count):
        s = sizes.get(i, size)
        frames.append(png(s[0], s[1], s[2] if len(s) > 2 else rgba))
    write(name, bank(frames))


# Image banks: frame counts cover every index the code draws; sizes follow the draw calls
# (digit strips hold equal cells for BattleScene.drawNumber, source rectangles fit inside).
images('misc', 40, (32, 32), {34: (24, 12), 29: (20, 16)})
images('npc', 8, (32, 32), rgba=NPC)
images('effect', 16, (32, 32))
images('ui', 32, (20, 20), {
    5: (6, 12), 6: (24, 12), 7: (70, 9), 8: (64, 28), 9: (24, 24), 10: (24, 24), 11: (10, 28),
    12: (10, 28), 13: (24, 24), 14: (55, 7), 15: (20, 20), 16: (14, 14), 17: (80, 10), 18: (20, 16),
    19: (60, 24), 21: (20, 16), 22: (24, 7), 23: (24, 28), 24: (240, 80)})
images('itempics', 32, (20, 20), rgba=ITEM)
images('headimg', 16, (48, 48))
images('menu', 8, (32, 32), {0: (240, 320, DARK)})
for i in range(3):
    images('chahua%02d' % i, 8, (200, 150))
for i in range(35):
    images('npc%02d' % i, 128, (32, 32), {0: (24, 28, FIGURE)})
images('battlebg', 8, (240, 120), {5: (50, 14)})
images('load', 8, (48, 64), {7: (120, 80)})
images('change', 8, (32, 32))
# PanelSet banks (PanelSet.load)
images('panel', 128, (32, 32), {
    42: (120, 30), 44: (27, 39), 45: (240, 200, DARK), 54: (80, 10), 83: (64, 64), 84: (64, 64), 85: (64, 64),
    86: (64, 64), 87: (64, 64), 105: (240, 320, DARK), 122: (64, 16), 123: (64, 16), 124: (64, 16)})
images('icon', 16, (32, 32))
images('marker', 128, (24, 24), {46: (24, 28)})
images('frame', 72, (32, 32))
images('item', 8, (24, 24))
for n in ('scene', 'font', 'dialog'):
    images(n, 1, (8, 8))
# Map tile banks (MapView.getElement(2, n) loads "tileNN"; mapdata uses 00 and 01): frames 0-3 are
# the cells floor, wall, stairs down, stairs up; 12-17 the doors of tile00, 32x64; 80 / 73 Effect.
cells = {0: (32, 32, FLOOR), 1: (32, 32, WALL), 2: (32, 32, DOWN), 3: (32, 32, UP)}
images('tile00', 81, (32, 32), dict(list(cells.items()) + [(i, (32, 64, DOOR)) for i in range(12, 18)]))
images('tile01', 74, (32, 32), cells)

# Loose images: tip2 must be of even width (DialogPanel halves it into corners); button.png
# holds two frames side by side.
write('box.png', png(16, 16))
write('button.png', png(24, 12))
write('tip.png', png(16, 16))
write('tip2.png', png(16, 16))
write('tip3.png', png(16, 16))
write('logores/logo.png', png(120, 60))

# Frame groups: one tile each, frame 0 of the bank the type picks.
def group(bank_type, w, h, x, y):
    return struct.pack('>BhhhhHBhh', 1, w, h, w // 2, h, 0, bank_type, x, y)


# npcdata: type 0 -> BattleScene.getElement -> "npc00"; the figure stands above the point it is
# drawn at (the feet), so a mirrored draw keeps it in place.
write('npcdata', bank([group(0, 0, 0, -12, -28)] * 1200))
# jqdata: type 10 = headimg (portraits, groups 76-91), type 3 = npc.
write('jqdata', bank([group(10 if 76 <= g <= 91 else 3, 32, 32, 0, 0) for g in range(160)]))


# Sequences: 131 records. Every one has 7 frames (BattleScene phase 7 waits for frame 6 of the
# attack sequences); the ending (5) has 50 so its frames 46-48 are reached.
def seq(n):
    return struct.pack('>B', n) + struct.pack('>Hhh', 0, 0, 0) * n


write('seqdata', bank([seq(50 if i == 5 else 7) for i in range(131)]))
print('banks written to', OUT)
