"""The game's data tables in their plainest working form: the action table, character
schedules, the event schedule, the race rows, the main data table (pack 22 entry 4), the four
heroes' chapter scripts, the per-area level maps, the map background images (pack 11
entries 2/3) and the 20 sounds (pack 19). Values are plain and playable, not the original
game's; art and text are placeholders written elsewhere (sprites.py, texts.py). Pack and entry
numbers shared with the sprite sheets come from ids.py. Multi-byte values are big-endian
unless a field says otherwise."""
from packlib import W, paletted_image, wav
import ids

N_HEROES, N_CHARACTERS, N_ACTIONS, N_ITEMS, N_SHOP, N_AREAS = 4, 9, 23, 32, 4, 7
NONE = 206            # dialogue id meaning "no dialogue"

# ---------------------------------------------------------------- actions (23 action types)
# Action type = object action byte = currentAction. Fixed meanings in the code: 0 talk to a
# character, 3 travel, 9 memory game (state 22), 11/12 asteroids (state 23), 13/17 falling notes
# (state 21), 21 item grab (state 24), 14/15 end the day (bed), 22 leave (exit object).
# (minutes, money: negative = price / positive = pay, stat deltas 0..3)
ACTIONS = [
    (30, 0, (0, 0, 1, 0)),      # 0 talk
    (120, 60, (-1, 0, 0, 2)),   # 1 work shift
    (90, 35, (0, 1, 0, 1)),     # 2 part-time job
    (30, 0, (0, 0, 0, 0)),      # 3 travel
    (60, -20, (1, 0, 1, 0)),    # 4 eat out
    (60, -30, (0, 2, 0, 0)),    # 5 shopping trip
    (45, -15, (1, 1, 0, 0)),    # 6 cafe
    (60, 0, (3, 0, 0, 0)),      # 7 nap
    (90, -40, (0, 0, 2, 1)),    # 8 cinema
    (60, 0, (0, 0, 0, 2)),      # 9 practise piano (memory game)
    (60, 0, (0, 2, 0, 0)),      # 10 read
    (60, 0, (0, 0, 1, 1)),      # 11 play video games (asteroids)
    (60, 0, (0, 0, 2, 0)),      # 12 play with a friend (asteroids)
    (60, 0, (2, 0, 0, 0)),      # 13 sport (falling notes)
    (480, 0, (4, 0, 0, 0)),     # 14 sleep
    (480, 0, (4, 0, 0, 0)),     # 15 sleep (other bed)
    (60, 0, (0, 1, 1, 0)),      # 16 watch TV
    (60, 0, (1, 0, 0, 1)),      # 17 dance (falling notes)
    (45, 0, (0, 0, 0, 1)),      # 18 study
    (45, 0, (0, 0, 0, 1)),      # 19 study (same kind as 18)
    (120, 40, (0, 0, 1, 0)),    # 20 tutoring (pay grows with stat 2)
    (60, 25, (0, 1, 0, 0)),     # 21 help at the shop (item grab)
    (10, 0, (0, 0, 0, 0)),      # 22 leave
]
assert len(ACTIONS) == N_ACTIONS


def action_table():
    """Entry 0 (loadUnitTable): 1 skipped byte, then per action u16 minutes, u16 money,
    4 x s8 stat deltas, u16 x, u16 y where the action plays (0,0 = where the hero stands)."""
    w = W().u8(0)
    for minutes, money, deltas in ACTIONS:
        w.u16be(minutes, money).u8(*deltas).u16be(0, 0)
    return w.bytes()


# ------------------------------------------------------------ characters 0..8 (initSlots)
# Per character: sex byte (0 sets unit flag 16 = wears items 13..31), then the area where it
# is in each 6-hour quarter of the day (00-06, 06-12, 12-18, 18-24); -2 anywhere, -3 follows
# the hero's schedule.
SLOTS = [
    (1, (-3, -3, -3, -3)),     # 0 the player slot
    (1, (1, 0, 2, 1)),         # 1 hero 1
    (1, (2, 3, 0, 2)),         # 2 hero 2
    (0, (3, 1, 4, 3)),         # 3 hero 3
    (0, (4, 2, 5, 4)),         # 4 hero 4
    (1, (5, 0, 3, 5)),         # 5
    (0, (0, 4, 1, -2)),        # 6
    (1, (1, 5, 2, -2)),        # 7 (talking to 7 opens the clothes shop)
    (0, (2, 3, 4, 0)),         # 8
]
assert len(SLOTS) == N_CHARACTERS


def slots():
    w = W()
    for sex, quarters in SLOTS:
        w.u8(sex, *quarters)
    return w.bytes()


# ----------------------------------------------------------- event schedule (loadSchedule)
# Invitations: character meets the hero in an area. Raw bytes: [0] character, [1] area,
# [2] period (0 afternoon, 1 evening, 2 random), [3,5,..,13] relation delta for characters
# 1..6, [15,17,19,21] stat bonus 0..3, the other bytes unused. Ints: [1] phone reminder
# dialogue, [2] invite dialogue, [3] missed-event dialogue, [4] minutes taken on accepting,
# [5] lead time in minutes.
SCHEDULE = [
    # char, area, period, relation deltas 1..6, stat bonuses 0..3, reminder, invite, missed,
    # minutes, lead
    (5, 0, 0, (0, 0, 0, 0, 3, 0), (0, 0, 1, 0), 92, 100, 190, 60, 120),
    (6, 1, 1, (0, 0, 0, 0, 0, 3), (1, 0, 0, 0), 93, 102, 191, 90, 120),
    (7, 2, 2, (1, 1, 0, 0, 0, 0), (0, 1, 0, 0), 94, 104, 192, 60, 180),
    (8, 4, 0, (0, 0, 1, 1, 0, 0), (0, 0, 0, 1), 95, 106, 193, 120, 120),
    (1, 3, 1, (3, 0, 0, 0, 0, 0), (0, 0, 1, 0), 96, 108, 194, 60, 120),
    (2, 5, 2, (0, 3, 0, 0, 0, 0), (1, 0, 0, 0), 97, 110, 195, 60, 180),
]


def schedule():
    w = W().u16be(len(SCHEDULE))
    for char, area, period, rel, stats, remind, invite, missed, minutes, lead in SCHEDULE:
        raw = [0] * 23
        raw[0], raw[1], raw[2] = char, area, period
        for i, d in enumerate(rel):
            raw[3 + 2 * i] = d
        for i, s in enumerate(stats):
            raw[15 + 2 * i] = s
        w.u8(*raw).s32be(0, remind, invite, missed, minutes, lead)
    return w.bytes()


# -------------------------------------------------------------- race rows (loadLevelData)
# 6 obstacle slots per row (slot i in lane i % 3; 0..2 far line, 3..5 near line), type -1
# empty or 0..3, then 6 speeds (px per frame). The hard rows follow the easy rows. The two lines
# of a row overlap on screen, so every row keeps one lane free in both.
_ = -1
EASY_ROWS = [
    ((0, _, _, _, _, 1), (0, 0, 0, 0, 0, 0)),
    ((_, 3, _, 0, _, _), (0, 0, 0, 0, 0, 0)),
    ((_, _, 1, _, 0, _), (0, 0, 0, 0, 0, 0)),
    ((2, _, _, _, _, 3), (0, 0, 0, 0, 0, 0)),
    ((_, 0, _, _, 1, _), (0, 1, 0, 0, 0, 0)),
    ((_, _, _, 3, _, 0), (0, 0, 0, 0, 0, 0)),
    ((1, _, _, _, 2, _), (0, 0, 0, 0, 0, 0)),
    ((_, _, 0, _, _, _), (0, 0, 1, 0, 0, 0)),
]
HARD_ROWS = [
    ((0, 1, _, 3, 0, _), (1, 1, 0, 0, 1, 1)),
    ((_, 0, 3, _, 1, 2), (0, 2, 1, 1, 0, 0)),
    ((2, _, 1, 0, _, 3), (1, 0, 1, 0, 2, 1)),
    ((1, 3, _, _, 2, _), (2, 1, 0, 1, 0, 1)),
    ((_, 2, 0, _, 3, 1), (0, 1, 2, 1, 1, 0)),
    ((3, _, 2, 1, _, 3), (1, 0, 1, 0, 2, 2)),
    ((0, _, 1, _, _, 2), (2, 2, 0, 1, 0, 1)),
    ((_, 3, 1, _, 0, 2), (0, 1, 1, 2, 1, 0)),
]


def race_rows():
    w = W().u8(len(EASY_ROWS), len(HARD_ROWS))
    for types, speeds in EASY_ROWS + HARD_ROWS:
        w.u8(*types).u8(*speeds)
    return w.bytes()


# ---------------------------------------------------- main data table (entry 4, 34 fields)
ACTION_PARAM_COUNTS = [0] * N_ACTIONS          # 1 bytes after an object's action type
INTERACTION_PRICES = [0, 0, 5, 10, 0, 20]       # 6 ways to spend time with a character
INTERACTION_EFFECT = [2, 3, 1, 0, 4, 2]         # relation change per way (readStat)
# Two stats per index, read as [skill], [hero] and [character] (indexes 0..8).
STAT_PAIRS = [0, 1, 0, 1, 1, 2, 2, 3, 0, 3, 1, 3, 0, 2, 2, 3, 0, 1]
HERO_ACTION_ANIM = [5 + a for a in range(N_ACTIONS)]   # hero animation during each action
HERO_ACTION_ANIM[14] = HERO_ACTION_ANIM[15] = 0          # 0 hides the hero (in bed)
OBJECT_ACTION_ANIM = [-1] * N_ACTIONS                  # object animation during it (-1 none)
OBJECT_RESTORE_ANIM = [-1] * N_ACTIONS                 # object animation after it (-1 none)
HERO_STATS = [[40, 25, 30, 20],                        # statMatrix[hero-1][stat 0..3]
              [25, 40, 20, 30],
              [30, 20, 40, 25],
              [20, 30, 25, 40]]
# Read as the hero's best friend (character, [hero-1]) and as the stat each owned shop item
# bonuses (bit 0..3): characters 2, 3, 1, 2 are also stats 2, 3, 1, 2.
HERO_FRIEND = [2, 3, 1, 2]
SHOP_PRICES = [150, 300, 600, 1200]                    # the 4 shop items
# Character animation per interaction way (left/right character); each plays once, as the
# interaction waits for its end.
INTERACTION_ANIM_A = ids.INTERACTION_ANIMS
INTERACTION_ANIM_B = ids.INTERACTION_ANIMS
# Bank 0 text of the phone call of character 1..6 (read as upgradeCosts).
CALL_TEXTS = [130, 131, 132, 133, 134, 135]

# Items: 0..12 are worn by heroes 1/2 (no flag 16), 13..31 by heroes 3/4. Slot 0 items are
# the starting outfit (slot 0 is never sold), slots 1 and 2 are sold in the clothes shop.
ITEM_SLOT = [0] * 4 + [1] * 4 + [2] * 5 + [0] * 4 + [1] * 7 + [2] * 8
STARTING_OUTFIT = [[0, 4, 8], [1, 5, 9], [13, 17, 24], [14, 18, 25]]   # formations[hero-1]
ITEM_PRICES = [0 if ITEM_SLOT[i] == 0 else 40 + 30 * (i % 8) for i in range(N_ITEMS)]
for _h, _outfit in enumerate(STARTING_OUTFIT):
    for _k, _item in enumerate(_outfit):
        assert ITEM_SLOT[_item] == _k and (_item <= 12) == (SLOTS[_h + 1][0] == 1)
PALETTE_DATA = []                                      # applyPalette: no remap
HERO_SKILLS = [[3, 1, 0, 2, 0, 1, 0, 0],               # partySkills[hero-1][skill 1..8]
               [0, 3, 1, 0, 2, 0, 1, 0],
               [1, 0, 3, 0, 0, 2, 0, 1],
               [0, 1, 0, 3, 1, 0, 2, 0]]


# The mission that characters 1..8 offer in the pause menu's missions list (-1: none; the
# hero and character 8 are never listed), and the first of the 7 missions' texts in bank 0.
# Mission 1, character 2's, shows 0-98 or 0-99 by the hero instead.
MISSION_BY_CHARACTER = [0, 1, -1, 2, -1, 3, -1, -1]
MISSION_TEXT = 118


def main_table():
    w = W()
    w.lp_bytes(ACTION_PARAM_COUNTS)                    # 1 headerBytes
    for _i in range(3):
        w.lp_ints([])                                  # 2 three int arrays, skipped
    w.lp_bytes(INTERACTION_PRICES)                     # 3 packedData
    w.lp_bytes(INTERACTION_EFFECT)                     # 4 wallData
    w.lp_bytes(STAT_PAIRS)                             # 5 pairTable
    w.lp_bytes(HERO_ACTION_ANIM)                       # 6 durationTable
    w.lp_bytes(OBJECT_ACTION_ANIM)                     # 7 typeTable
    w.lp_bytes(OBJECT_RESTORE_ANIM)                    # 8 soundTable
    for row in HERO_STATS:
        w.u8(*row)                                     # 9 statMatrix 4x4
    w.u8(*HERO_FRIEND)                                 # 10 levelSpeakers
    w.u8(0, 0, 0, 0)                                   # 11 baseDefense (unused)
    w.u8(0, 0, 0, 0)                                   # 12 baseSpeed (unused)
    w.u16be(*SHOP_PRICES)                              # 13 cellOffsets
    w.u8(*INTERACTION_ANIM_A)                          # 14 attackPower
    w.u8(*INTERACTION_ANIM_B)                          #    defensePower
    w.s32be(*ids.CHARACTER_ENTRY)                      # 15 slotTypes
    w.u8(*ids.CHARACTER_PACK)                          # 16 levelDestinations
    w.u8(*ids.AREA_PACK)                               # 17 extraData: also area music
    w.s32be(*ids.ITEM_ENTRY)                           # 18 costTable
    w.u8(*ids.ITEM_PACK)                               # 19 unitSide
    w.u16be(*ids.ITEM_ICON_FRAME)                      # 20 cellTable
    w.u8(*ITEM_SLOT)                                   # 21 unitFlags
    for group in ids.FRAME_RANGES:                     # 22 frameRanges[2][3][2]
        for first, last in group:
            w.u16be(first, last)
    for _side in range(2):                             # 23 frameTable[2][2]
        w.u16be(*ids.BASE_FRAMES)
    w.u8(*ids.ITEM_PALETTE)                            # 24 unitLayer
    for outfit in STARTING_OUTFIT:
        w.u8(*outfit)                                  # 25 formations 4x3
    w.u16be(*ITEM_PRICES)                              # 26 priceTable
    w.lp_bytes(PALETTE_DATA)                           # 27 paletteData
    w.u8(*[0] * 7)                                     # 28 shopLevels (unused)
    w.u8(0, 0, 0, 0)                                   # 29 startItems (unused)
    w.s32be(*[ids.BED_OBJECT] * N_HEROES)              # 30 partyExp: chapter target object
    w.s32be(*[ids.EXIT_OBJECT] * N_HEROES)             # 31 partyGold: chapter exit object
    w.s32be(*CALL_TEXTS)                               # 32 upgradeCosts: call texts
    for row in HERO_SKILLS:
        w.u8(*row)                                     # 33 partySkills 4x8
    w.u8(*ids.HERO_CARD_IDS[1:9])                      # 34 spriteSizes[1..8]
    w.u8(*MISSION_BY_CHARACTER)                        # 35 missionIndices[1..8]
    for mission in range(7):
        w.u16be(0, MISSION_TEXT + mission)             # 36 missionData: (bank, string)
    return w.bytes()


# ------------------------------------------- chapter scripts (entries 13..16, loadChapter)
# portraitData[0..3] are entries 14, 13, 16, 15: the chapter of hero 1..4.
CHAPTER_ENTRY = {1: 14, 2: 13, 3: 16, 4: 15}
# Chapter sections: (objectives, character placements (character, area), timed event
# (dialogue, kind, delay minutes), areas unlocked when done).


# Per hero: the action done at home in section 0, the stat it raises and that stat's goal in
# section 1, and the chapter's dialogues (bank 7) closing sections 0, 1 and 2; the last one
# holds [m2], the end of the story.
HOME_ACTION = {1: 10, 2: 2, 3: 18, 4: 20}
HOME_STAT = {1: 1, 2: 1, 3: 3, 4: 2}
CHAPTER_DIALOGUES = {1: (1, 2, 58), 2: (71, 72, 81), 3: (82, 83, 91), 4: (59, 60, 70)}


def chapter(hero):
    """Section 0: do the home action; then the other areas open, the clothes shop (6) too.
    Section 1: raise the home action's stat by 4. Section 2: a work shift in area 0. Objective
    kinds: 0 talk to a character, 1 do an action, 2 relation with a character >= value, 3 stat
    >= value, 4 buy from the shop. A section ends when its dialogue (kind 0) has been shown."""
    friend = HERO_FRIEND[hero - 1]
    home = ids.HOME_AREA[hero]
    others = [a for a in range(7) if a != home]
    stat = HOME_STAT[hero]
    first, middle, last = CHAPTER_DIALOGUES[hero]
    return (home, [
        ([(1, (HOME_ACTION[hero],))], [(friend, home)], (first, 0, 30), others),
        ([(3, (stat, HERO_STATS[hero - 1][stat] + 4))], [(friend, 0)], (middle, 0, 30), []),
        ([(1, (1,))], [(friend, 0)], (last, 0, 30), []),
    ])


def chapter_bytes(hero):
    start, sections = chapter(hero)
    w = W().u8(len(sections), start)
    for objectives, links, (event, kind, delay), unlocked in sections:
        w.u8(len(objectives))
        for kindo, args in objectives:
            w.s32be(NONE).u8(kindo, *args)
        w.u8(len(links))
        for unit, area in links:
            w.u8(unit, area)
        w.s32be(event).u8(kind, delay)
        w.lp_bytes(unlocked)
    return w.bytes()


# ------------------------------------------------------------ level maps (loadLevelStep)
# Entry itemSlots[area] = {10, 8, 6, 11, 9, 7}[area] for areas 0..5; hero 3 in area 1 uses 12.
LEVEL_ENTRY = [10, 8, 6, 11, 9, 7]
HERO3_AREA1_ENTRY = 12
MAP_W = MAP_H = 12
ORIGIN = (120, 100)            # screen point of tile (0, 0)'s top corner
TOP_MARGIN = 20
LAYER_COLORS = [0x406080, 0x80A060, 0xC0C0A0]


def tile_point(row, col):
    """Screen point of a tile's centre (tiles are 16x8 diamonds)."""
    return ORIGIN[0] + 8 * (col - row), ORIGIN[1] + 4 * (col + row) + 4


# Per area: objects (sprite id from ids.AREA_OBJECTS, tile row, col, tiles w x h, blocking,
# action type or None). Beds (id BED_OBJECT, action 14) and a way to travel (action 3) are in
# every hero home; the exit door (EXIT_OBJECT, action 22) in area 0.
AREA_OBJECT_LIST = {
    0: [(ids.EXIT_OBJECT, 0, 5, 1, 1, 1, 22), (ids.MEMORY_OBJECT, 3, 2, 2, 1, 1, 9),
        (10, 2, 9, 1, 1, 1, 3), (6, 8, 3, 2, 1, 1, 1), (8, 9, 9, 2, 1, 1, 16)],
    1: [(ids.BED_OBJECT, 2, 2, 2, 1, 1, 14), (2, 5, 8, 2, 1, 1, 11), (4, 9, 2, 2, 1, 1, 10),
        (14, 1, 9, 1, 1, 1, 5), (10, 10, 9, 1, 1, 1, 3)],
    2: [(ids.BED_OBJECT, 2, 2, 2, 1, 1, 14), (6, 6, 8, 2, 1, 1, 21), (12, 9, 3, 1, 1, 1, 4),
        (11, 1, 8, 1, 1, 1, 2), (10, 10, 9, 1, 1, 1, 3)],
    3: [(ids.BED_OBJECT, 2, 2, 2, 1, 1, 14), (7, 8, 8, 1, 1, 1, 13), (8, 5, 3, 2, 1, 1, 18),
        (13, 1, 8, 2, 1, 1, 12), (10, 10, 9, 1, 1, 1, 3)],
    4: [(ids.BED_OBJECT, 2, 2, 2, 1, 1, 14), (6, 7, 8, 2, 1, 1, 6), (9, 9, 3, 1, 1, 1, 17),
        (3, 3, 8, 1, 1, 1, 20), (10, 10, 9, 1, 1, 1, 3)],
    5: [(10, 1, 5, 1, 1, 1, 3), (6, 5, 5, 2, 1, 1, 8), (5, 9, 2, 1, 1, 1, 7),
        (15, 2, 9, 1, 1, 1, 19)],
}
# NPC walk paths: zones of (row, col, wait seconds) points.
ZONES = [[(4, 4, 3), (4, 8, 2), (7, 8, 3)],
         [(8, 5, 2), (6, 6, 4), (9, 6, 2)],
         [(6, 2, 3), (7, 4, 2)],
         [(10, 7, 3), (8, 10, 2), (5, 10, 3)]]


def level(area):
    # header: size, origin, the door the characters come in by, the hero's start, top margin
    door, start = tile_point(10, 5), tile_point(6, 6)
    w = W().u8(MAP_W, MAP_H, ORIGIN[0], ORIGIN[1], door[0], door[1], start[0], start[1], TOP_MARGIN)
    for color in LAYER_COLORS:
        w.u8(0).s32be(color)                       # layer type 0 = plain colour
    objects = AREA_OBJECT_LIST[area]
    w.u8(len(objects))
    for n, (sprite, row, col, tw, th, block, action) in enumerate(objects):
        name = b'obj%d' % n
        x, y = tile_point(row + th - 1, col + tw - 1)
        w.u8(len(name)).raw(name).s32be(sprite)
        w.u8(x, y, 0, 0)                           # position, flags 1 and 2
        w.u8(0)                                    # palette
        w.u8(0)                                    # hidden (0: no extra byte)
        w.u8(0)                                    # skipped byte
        w.u8(0, 0)                                 # offsetX, offsetY
        if action is None:
            w.u8(0)
        else:
            w.u8(1, action).u8(*[0] * ACTION_PARAM_COUNTS[action])
        w.u8(block)
        w.u8(col, row, tw, th)                     # tile area: left, top, width, height
        w.u8(0)                                    # 524288: baked into the map
        w.u8(0, 0)                                 # night animation, night palette
    w.u8(len(ZONES))
    for points in ZONES:
        w.u8(len(points), 0)
        for row, col, wait in points:
            x, y = tile_point(row, col)
            w.u8(x, y, wait)
    return w.bytes()


# ---------------------------------------------------------------------- sounds (pack 19)
N_SOUNDS = 20
LONG_SOUNDS = {0, 13}          # title music and mini-game music


def build(P):
    w = P[22]
    w[0] = action_table()
    w[1] = slots()
    w[2] = schedule()
    w[3] = race_rows()
    w[4] = main_table()
    for area, entry in enumerate(LEVEL_ENTRY):
        w[entry] = level(area)
    w[HERO3_AREA1_ENTRY] = level(1)
    for hero, entry in CHAPTER_ENTRY.items():
        w[entry] = chapter_bytes(hero)
    # Map screen background, top and bottom halves (240 x 160 each).
    P[11][2] = paletted_image(240, 160, (96, 160, 96))
    P[11][3] = paletted_image(240, 160, (80, 140, 200))
    for n in range(N_SOUNDS):
        P[19][n] = wav(8000 if n in LONG_SOUNDS else 800)
