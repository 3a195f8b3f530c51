#!/usr/bin/env python3
"""Build src/main/resources/script (contract 4) from the event blocks below.

Format (big-endian): u16 n; s16 jumpTable[n]; i32 len; byte code[len]; byte opcodes[len]; byte operands[len].
Block b (= event id) runs from jumpTable[b] to jumpTable[b+1]. code[pc] != 0 starts an instruction (bits 0-6 the op,
bit 7 = yield after it), operands start at the same pc (kind in opcodes[], value in operands[]); code ends with a
non-zero sentinel. The world opcodes are read from ScriptVm.java itself, so the VM and the data share one mapping.
Texts: section s is text entry s+11 (tools/text/NN.txt). Usage: python3 tools/gen_script.py
"""
import os, re, struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
VM = open(os.path.join(ROOT, 'src/main/java/unnamed/ScriptVm.java'), encoding='utf-8').read()
OUT = os.path.join(ROOT, 'src/main/resources/script')

# Opcode of each StoryScene step method: the ScriptVm case that calls Game.storyScene.<method>(...).
OPS = {}
for m in re.finditer(r'case (\d+):(.*?)break;', VM, re.S):
    w = re.search(r'Game\.world\.(\w+)\(', m.group(2))
    if w:
        OPS[w.group(1)] = int(m.group(1))
# The VM's own ops used here (ScriptVm.run): 33 jump if > 0, 35 set, 40 wait.
OPS.update({'jumpIfPositive': 33, 'set': 35, 'wait': 40})
YIELD = set(OPS) - {'jumpIfPositive', 'set'}   # story steps pause the script: run() must return


def slot(i):  # operand that reads/writes memory[2][i] (the static slots)
    return ('var', 2, i)


# Event id -> list of (method, args...) or ('label', name). Jump targets are labels.
BLOCKS = {
    # floor 32 step-on: curtain, a dialog of section 48 (its end raises life/attack/defence by a third), curtain opens
    2: [('closeCurtain',), ('setBackdrop', 48, 0, 2, 2), ('openCurtain',)],
    # floor 32 NPC 135: talk with portraits (section 0), then the camera pans to the exit cell (index 229) and back
    5: [('setBackdrop', 0, 0, 4, -1), ('setItemTypeTile', 229), ('wait', 15), ('returnToMap',)],
    # floor 32 index 229 step-on (needs flag 5): the prologue exit to floor 1
    6: [('setBackdrop', 2, 0, 2, -1), ('gotoLevel', 1)],
    # floor 34 NPC 137
    7: [('setBackdrop', 1, 0, 3, -1)],
    # floor 3 index 357 step-on: the trial notice; its end sets flag 31
    31: [('setBackdrop', 3, 0, 3, -1)],
    # floor 1 NPC 136, the story shop: greeting, then the attack and the defence offer by turns (slot 0)
    40: [('setBackdrop', 5, 0, 1, -1), ('jumpIfPositive', slot(0), 'def'),
         ('set', slot(0), 1), ('showMenu', 41),
         ('label', 'def'), ('set', slot(0), 0), ('showMenu', 42)],
    41: [('showDialogLine', 5, 1)],   # currentMenu 41: attack +120 for 500 experience
    42: [('showDialogLine', 5, 2)],   # currentMenu 42: defence +120 for 500 gold
    # floor 6 NPC 138: the final event (currentMenu 93): dialog, then the ending (scene 7)
    93: [('setBackdrop', 47, 0, 3, -1), ('startEnding',)],
}


def operand(v):
    """(kinds, values) of one operand: 32 u8, 48 s8, 64 s16, 80 s32, 0/1/2 a variable."""
    if isinstance(v, tuple):
        return [v[1]], [v[2]]
    if 0 <= v <= 255:
        return [32], [v]
    if -128 <= v < 0:
        return [48], [v & 255]
    if -32768 <= v < 32768:
        b = struct.pack('>h', v)
        return [64, 0], list(b)
    return [80, 0, 0, 0], list(struct.pack('>i', v))


def assemble(items):
    labels, pc = {}, 0
    for _ in (0, 1):
        code, kinds, vals, pc = [], [], [], 0
        for it in items:
            if it[0] == 'label':
                labels[it[1]] = pc
                continue
            op = OPS[it[0]]
            args = [labels.get(a, 0) if isinstance(a, str) else a for a in it[1:]] or [0]
            start = len(code)
            for a in args:
                k, v = operand(a)
                kinds += k
                vals += v
                code += [0] * len(k)
            code[start] = op | (0x80 if it[0] in YIELD else 0)
            pc = len(code)
    return code, kinds, vals


def main():
    n = 101             # blocks 0..99: every event id Game.flags (100) and useItem accept
    code, kinds, vals, table = [], [], [], []
    for b in range(n - 1):
        table.append(len(code))
        c, k, v = assemble(BLOCKS.get(b, []))
        code += c
        kinds += k
        vals += v
    table.append(len(code))
    code.append(1)      # sentinel
    kinds.append(32)
    vals.append(0)
    out = struct.pack('>H', n) + b''.join(struct.pack('>h', t) for t in table)
    out += struct.pack('>i', len(code)) + bytes(c & 255 for c in code) + bytes(kinds) + bytes(v & 255 for v in vals)
    open(OUT, 'wb').write(out)
    print('wrote %s: %d blocks, %d bytes of code' % (OUT, n - 1, len(code)))


if __name__ == '__main__':
    main()
