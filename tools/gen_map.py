#!/usr/bin/env python3
"""Build src/main/resources/mapdata: floors 0-34 as TileMapLayer reads them (the world plan).

Container (ImageBank format): u8 lead=0, u8 base=0, u16 count, i32 offsets[count] (last = sentinel),
blob. Frame f = element 4 (cell codes), 35+f = element 0 (map structure), 70+f = element 5 (events).
Usage: python3 tools/gen_map.py
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))),
                   'src', 'main', 'resources', 'mapdata')
CODES = {'#': -1, '.': 0, 'C': 14, 'D': 10, 'U': 11, 'a': 12, 'b': 13,
         'y': 40, 'B': 41, 'r': 39, 'k': 38, 'Y': 3, 'E': 6, 'R': 9,
         'p': 37, 'P': 36, 'g': 24, 'h': 22, 'G': 26, 'c': 31, 'w': 32, 'W': 43,
         'A': 33, 'S': 44, 'Z': 30, 't': 20, 'v': 21, 'm': 34, 'f': 42,
         '0': 100, '1': 101, '2': 102, '3': 103, '4': 104,
         'n': 135, 's': 136, 'o': 137, 'x': 138}
SMALL = """C##########
#....U....#
#....b....#
#.{0}.....{1}.#
#.........#
#.{2}.....{3}.#
#.........#
#.{4}.....{5}.#
#{6}#..a....#
#{7}#..D....#
###########
##########C"""
PLAIN = ["C########", "#U.....D#", "#b.....a#", "#.......#", "#.......#", "#########", "########C"]
FLOORS = {  # floor: (rows, {(x, y): event id})
    32: (["C###############", "#U.............#", "#b..........n..#", "#..............#",
          "#.w..........A.#", "#..............#", "#...0......1...#", "#..............#",
          "#..............#", "#.pP........gh.#", "#..............#", "#..............#",
          "########Y#######", "#.....y........#", "#.......a.....D#", "################",
          "###############C"], {(8, 10): 2, (12, 2): 5, (5, 14): 6}),
    34: (["C##########", "#.o.....P.#", "#.......h.#", "#...0.....#", "#######E###", "#.........#",
          "#.b.....B.#", "#.........#", "#....a....#", "#....D....#", "###########", "##########C"],
         {(2, 1): 7}),
    1: (["C##########", "#....U....#", "#....b..2.#", "#.........#", "#.........#", "#s.......m#",
         "#.........#", "#.y.....p.#", "#Y#..a....#", "#g#..D....#", "###########", "##########C"],
        {(1, 5): 40}),
    2: (SMALL.format('v', '2', '2', 'B', 'P', '.', 'E', 'S').split('\n'), {}),
    3: (["C###################"] + ["#...............#." + ("U" if y == 1 else "b" if y == 2 else ".") + "#"
                                    for y in range(1, 17)] + ["#Da................#", "####################",
                                                              "###################C"], {(17, 17): 31}),
    4: (SMALL.format('W', '3', '3', 'k', 'P', 'h', 'R', 'G').split('\n'), {}),
    5: (SMALL.format('Z', '4', '4', 'r', 'P', 'g', 'R', 'c').split('\n'), {}),
    6: (["C##########", "#....U....#", "#....b....#", "#.x.....4.#", "#.........#", "#.........#",
         "#.G.....P.#", "#.........#", "#.y..a....#", "#....D....#", "###########", "##########C"],
        {(2, 3): 93}),
}
# floor 3: items in the west room
F3 = {(4, 3): 't', (8, 3): 'f', (10, 8): '3', (6, 12): '3', (12, 10): 'r', (3, 15): 'p', (12, 15): 'P'}
rows3 = [list(r) for r in FLOORS[3][0]]
for (x, y), ch in F3.items():
    rows3[y][x] = ch
FLOORS[3] = ([''.join(r) for r in rows3], FLOORS[3][1])


def floor_blocks(rows, events, bank):
    # GameMain.drawMap places the mini-map for floors at least 16 cells wide: narrower ones get wall on the right.
    rows = [r + '#' * (16 - len(r)) for r in rows]
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows) and len(rows) >= 2
    codes = [CODES[ch] for r in rows for ch in r]
    for c in (12, 13):
        assert codes.count(c) == 1, (c, rows)
    assert codes.count(14) == 2 and sum(1 for c in codes if c > 0 and c != 14) <= 100
    # element 0: no placed sprites, dense 32x32 cells (frame 0 floor, 1 wall, 2 down, 3 up), no layers
    frame = {-1: 1, 14: 1, 10: 2, 11: 3}
    e0 = struct.pack('>HHHi', 0, cols * 32, len(rows) * 32, 0) + struct.pack('>HbBB', 1, 1, 32, 32)
    e0 += b''.join(struct.pack('>HB', frame.get(c, 0), bank) for c in codes) + b'\x00'
    listed = [(i, c) for i, c in enumerate(codes) if c >= 0]
    e4 = struct.pack('>bHHH', 1, 0, 0, len(listed)) + b''.join(struct.pack('>HB', i, c) for i, c in listed)
    e5 = b'\x00'
    if events:
        e5 = struct.pack('>bHHH', 1, 0, 0, len(events)) + b''.join(
            struct.pack('>HHB', y * cols + x, ev, 0) for (x, y), ev in sorted(events.items()))
    return e4, e0, e5


def main():
    assert 229 == 14 * 16 + 5 and FLOORS[32][1][(5, 14)] == 6
    assert 357 == 17 * 20 + 17 and FLOORS[3][1][(17, 17)] == 31
    blocks = [floor_blocks(*FLOORS.get(f, (PLAIN, {})), bank=0 if f <= 6 else 1) for f in range(35)]
    frames = [b[0] for b in blocks] + [b[1] for b in blocks] + [b[2] for b in blocks]
    blob, offs = b'', []
    for fr in frames:
        offs.append(len(blob))
        blob += fr
    offs.append(len(blob))
    with open(OUT, 'wb') as f:
        f.write(struct.pack('>BBH', 0, 0, len(offs)) + b''.join(struct.pack('>i', o) for o in offs) + blob)


if __name__ == '__main__':
    main()
