"""The maps, scenes, scripts and missions in the formats the game reads: the village (31), the beach
(47) and the five boss arenas (15, 18, 22, 26, 30).  Run: python3 data/world.py"""
from images import raw, struct, utf


def b(v): return struct.pack('>b', v)
def sh(v): return struct.pack('>h', v)
def grid2(rows, cols, v=0): return [[v] * cols for _ in range(rows)]
def mapfile(state, tileset, static, trigger, overlay=None):
    rows, cols = len(trigger), len(trigger[0])
    out = utf('MapB') + utf('ElementB') + b(16) + b(16) + b(cols) + b(rows) + utf(tileset)
    if overlay is not None:
        out += utf('PassMapB') + b''.join(sh(v) for r in overlay for v in r)
    out += utf('StaticMapB') + b''.join(sh(v) for r in static for v in r)
    out += utf('TriggerMapB') + b''.join(sh(v) for r in trigger for v in r)
    out += utf('MapE')
    raw('/script/map%d.bin' % state, out)
def ids(lst): return b(len(lst)) + b''.join(b(i) for i in lst)
def npc(key, image, fw, fh, x, y, kind, rng, l1=(), l2=(), l3=(), l4=(), l5=(), l6=(), mission=0):
    return (utf(str(key)) + utf(image) + b(fw) + b(fh) + b(x) + b(y) + b(kind) + b(rng)
            + ids(l1) + ids(l2) + ids(l3) + ids(l4) + ids(l5) + ids(l6) + b(mission))
def scenefile(state, interfaces, outputs, npcs, scripts):
    out = utf('SceneB') + utf('IInterfaceB') + b(len(interfaces))
    for (x, y, f, src, tgt) in interfaces:
        out += b(x) + b(y) + b(f) + ids(src) + ids(tgt)
    out += utf('OInterfaceB') + b(len(outputs)) + b''.join(b(s) + b(i + 1) + b(g) for (s, i, g) in outputs)
    out += utf('NPCB') + b(len(npcs)) + b''.join(npcs)
    for sid, lines in scripts.items():
        out += utf('DialogB') + b(sid) + b''.join(utf(l) for l in lines) + utf('DialogE')
    out += utf('SceneE')
    raw('/script/scene%d.bin' % state, out)
def missionfile(missions):
    out = utf('MissionB') + b(len(missions))
    for i, (kind, conds, trigs, rewards, label) in enumerate(missions):
        out += utf(str(i + 1)) + b(kind)
        out += b(len(conds)) + b''.join(b(m) + b(k) for m, k in conds)
        out += b(len(trigs)) + b''.join(b(t) + sh(a) for t, a in trigs)
        out += b(len(rewards)) + b''.join(b(t) + sh(a) for t, a in rewards)
        out += utf(label)
    raw('/script/mission.bin', out)


# ---- state 31: the village, 24 x 22 cells, scrolls both ways.  The hero starts at (4,6) and walks
# along rows 6-7; the people stand on row 3 above that street, the enemies are south of the wall.
C, Rw = 24, 22
st = grid2(Rw, C, 1); tr = grid2(Rw, C, 0); ov = grid2(Rw, C, 0)
for c in range(C):
    if c not in (11, 12):
        st[10][c] = 2; tr[10][c] = 1          # the wall with a gap
for c in range(6, 10):
    ov[6][c] = 3                              # a roof row drawn over the hero
for (c, r) in [(20, 13), (21, 13), (14, 19), (7, 18)]:
    st[r][c] = 2; tr[r][c] = 2                # trees: the hero stops
tr[0][22] = tr[0][23] = 11                    # exit 0: north road (gated)
tr[6][0] = tr[7][0] = 12                      # exit 1: the beach
tr[2][2] = 53                                 # the chest is opened from its cell
mapfile(31, 'tile.png', st, tr, ov)

STORY = 18
npcs = [
    npc(51, 'cun.png', 16, 32, 7, 3, 0, 0, l1=[10]),
    npc(52, 'nv.png', 16, 32, 10, 3, 0, 0, l1=[13], l2=[11], l4=[12], l6=[2]),
    npc(53, 'xiang.png', 16, 16, 2, 2, 1, 0, mission=3),
    npc(54, 'shang.png', 16, 32, 19, 3, 4, 0, l1=[15]),
    npc(55, 'jiao.png', 16, 32, 16, 3, 0, 0, l1=[17], l3=[16], l5=[4]),
    npc(56, 'zhang.png', 16, 32, 13, 3, 0, 0, l1=[STORY]),
    npc(57, 'guai.png', 16, 16, 4, 14, 105, 3),
    npc(58, 'guai.png', 16, 16, 10, 16, 106, 3),
    npc(59, 'guai.png', 16, 16, 16, 14, 107, 3),
    npc(60, 'guai2.png', 16, 16, 18, 18, 112, 2),
    npc(61, 'guai2.png', 16, 16, 3, 20, 108, 2),
]
scripts = {
    1: ['1#<魔物首领>倒下了，村子恢复了平静。', '0#9(0,100)'],
    10: ['4#村民：欢迎来到<米内亚村>！', '1#村民：村长就住在北边的房子里。'],
    11: ['5#少女：要是有人带着<力量戒指>和1000金来找我就好了。', '5#少女：听说村子西北角的宝箱里就有戒指。'],
    12: ['5#少女：你带来了戒指！北边的路我帮你打开了。', '0#2(2,3)<>2(1,2)<>6(0,0)'],
    13: ['5#少女：北边的路已经打开了，路上小心。'],
    15: ['6#商人：欢迎光临，看看我的货吧。', '0#15(0,0)<>6(0,0)'],
    16: ['1#教官：让我来锻炼你吧！', '0#9(6,0)', '0#9(7,0)', '0#9(8,0)', '1#教官：最后帮你恢复体力。', '0#2(4,3)<>14(0,0)'],
    17: ['1#教官：继续努力吧。'],
    STORY: ['4#村长：年轻人，你想听听这个村子的故事吗？', '0#0(0,0)', '4#村长：很久以前，大地曾经剧烈震动……',
            '0#1(4,12)', '0#5(黑暗笼罩了整个大地……)', '0#4(20)', '0#6(0,0)', '0#7(56,0,4,2)', '0#10(56,4)',
            '0#11(56,1,1)', '0#12(56,13,3,2)', '4#村长：去海边看看吧，那里有东西在等你。', '0#13(47,1)'],
}
scenefile(31, [(2, 6, 3, [], []), (4, 6, 1, [], []), (22, 2, 1, [], [])],
          [(15, 0, 1), (47, 1, 0)], npcs, scripts)

# ---- state 47: the beach, 15 x 15 cells, fits the screen
C, Rw = 15, 15
st = grid2(Rw, C, 1); tr = grid2(Rw, C, 0)
for r in range(3):
    for c in range(C):
        st[r][c] = 2; tr[r][c] = 1            # the sea
tr[14][7] = 11                                 # back to the village
mapfile(47, 'sand.png', st, tr)
scenefile(47, [(7, 5, 1, [5], [20]), (7, 9, 0, [], [])], [(31, 0, 0)],
          [npc(51, 'yu.png', 16, 32, 3, 8, 0, 2, l1=[21])],
          {20: ['4#亚特鲁：……这里是哪里？', '1#按方向键移动，按住方向键撞向敌人即可攻击。', '1#左软键打开菜单，沿着南边的小路可以到达村子。',
                '0#2(5,3)<>6(0,0)'],
           21: ['1#渔夫：这片海很危险，别乱跑。']})

MISSIONS = [
    (8, [], [], [], '前方很危险，先去帮帮村里的少女吧。'),   # 1 the north road's gate
    (1, [(3, 7)], [(1, 1000), (2, 0)], [], 'NULL'),          # 2 the girl's request
    (6, [], [], [(1, 200), (2, 1)], 'NULL'),                 # 3 the chest
    (0, [], [], [], 'NULL'),                                 # 4 the trainer's lesson
    (1, [], [], [], 'NULL'),                                 # 5 the beach's first visit
]
# /action/ui2.bin: one rect, one layer of four parts (every flag pair), two one-frame animations
ui2 = sh(1) + sh(0) + sh(0) + sh(16) + sh(16) + sh(1) + sh(4)
for dx, dy, fh, fv in [(0, 0, 0, 0), (16, 0, -1, 0), (0, 16, 0, -1), (16, 16, -1, -1)]:
    ui2 += sh(0) + sh(dx) + sh(dy) + b(fh) + b(fv)
ui2 += sh(2) + sh(1) + sh(0) + sh(1) + sh(0)
raw('/action/ui2.bin', ui2)

# five arenas of 15 x 15 cells: enter at the bottom (interface 0), come back from the next one at the
# top (interface 1); the bottom exit leads back, the top exit on is gated until the boss falls.
chain = [15, 18, 22, 26, 30]
kinds = {15: 100, 18: 101, 22: 102, 26: 103, 30: 104}
images = {15: ('bosshuo.png', 16, 16), 18: ('xiaobianfu.png', 16, 16), 22: ('xiaofeidao.png', 16, 16),
          26: ('bossx4.png', 32, 42), 30: ('zidan.png', 16, 16)}
names = {15: '火焰魔', 18: '蝙蝠王', 22: '飞刀手', 26: '分身魔', 30: '魔塔之主'}
first = 6                    # missions 1..5 are the village's
mission = {}
missions = []
for st in chain:
    if st != 30:
        mission[st, 'gate'] = first + len(missions)
        missions.append((8, [], [], [], '%s挡住了去路。' % names[st]))
    mission[st, 'boss'] = first + len(missions)
    missions.append((0, [], [], [], 'NULL'))
mission[26, 'entry'] = first + len(missions)
missions.append((1, [], [], [], 'NULL'))
for i, st in enumerate(chain):
    # the fire boss lights fixed cells (columns 1-5 and 14-18, rows 14, 18, 22): its hall is 20 x 24
    C, Rw = (20, 24) if st == 15 else (15, 15)
    mid = C // 2 - 1 if st == 15 else 7
    stt = grid2(Rw, C, 1); tr = grid2(Rw, C, 0)
    for r in range(Rw):
        for c in (0, C - 1):
            stt[r][c] = 2; tr[r][c] = 1
    if kinds[st] in (103, 104):               # the right margin rule: three blocked columns
        for r in range(Rw):
            for c in (C - 2, C - 1):
                stt[r][c] = 2; tr[r][c] = 1
    tr[Rw - 1][mid] = 11                       # back
    outs = [(31, 2, 0) if i == 0 else (chain[i - 1], 1, 0)]
    if st != 30:
        tr[0][mid] = 12                        # on, gated
        outs.append((chain[i + 1], 0, mission[st, 'gate']))
    mapfile(st, 'tile.png', stt, tr)
    img, fw, fh = images[st]
    boss = npc(51, img, fw, fh, 6 if kinds[st] in (103, 104) else mid, 3, kinds[st], 0, mission=mission[st, 'boss'])
    won = '0#2(%d,5)' % mission[st, 'boss'] + ('' if st == 30 else '<>2(%d,2)' % mission[st, 'gate']) + '<>6(0,0)'
    scripts = {1: ['1#<%s>倒下了！' % names[st], won]}
    entry = (mid, Rw - 4, 0, [], [])
    if st == 26:
        entry = (mid, Rw - 4, 0, [mission[26, 'entry']], [30])
        scripts[30] = ['1#分身魔：哈哈，你分得清哪个是我吗？', '0#2(%d,3)<>6(0,0)' % mission[26, 'entry']]
    scenefile(st, [entry, (mid, 1, 1, [], [])], outs, [boss], scripts)
missionfile(MISSIONS + missions)
