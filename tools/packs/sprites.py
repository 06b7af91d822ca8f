"""The game's sprite sheets and fonts, as blank placeholders of their sizes (the art is
missing). Every frame is a transparent w x h image; what matters is the frame count and
size, the palette count and the animations the code asks of each sheet. Offsets put the
frame where the code's layout expects it: "centre" = centred on the sprite's point,
"top-left" = the point is the top-left corner, "feet" = the point is the bottom centre.
Pack/entry numbers named by data (characters, items, areas, hero cards) come from ids.py.

pack entry  what                               size (offset)        frames  anims / palettes
1    0      loading animation / menu logo      64x64 centre         4       1 loop
1    1      Sprite.sharedData (glyph map)      raw bytes 32..255    -       -
1    2      font: white (1), shadow (0), grey  soft-key icons 20x12 4       pal 3: black/white/grey
1    3      font: positive (0), negative (1)   no glyphs            0       pal 3: green/red/white
1    4      font: title                        no glyphs            0       pal 3: orange/white/black
8    0..7   hero cards / dialogue portraits    96x110 (0,-110)      1       (HERO_CARD_IDS)
9    0,1,7,8 race obstacles                    30x30 centre         1
9    2, 3   race road right / left half        120x34 top-left      1
9    4      race track marker                  16x8 centre          1
9    5      race dashboard (at 240,320)        240x48 bottom-right  1
9    6      race car                           28x44 centre         7       7: 0..3,5 loop, 4,6 once
9    9      race lane / progress indicator     10x10 centre         2       2
9    10     asteroids HUD panels               240x122, 240x198     2       (anim = frame)
9    11..14 catch-game items                   16x16 centre         1
9    15     catcher (anim = hero - 1)          24x40 centre         4       4
9    16     memory-game notes 0..9, empty 10   20x20 centre         11      11, pal 2
9    17     item-grab items                    24x24 centre         4       4, pal 3
9    18     rhythm notes 0..11                 16x16 centre         12      12
9    19     rhythm player                      24x40 feet           6       3: 0 loop, 1,2 once
9    20     life icon                          12x12 top-left       1
10   1      stat / cash / skill icons          24x24 centre         10      (anim = frame)
10   3      action-type icons 0..5             20x20 centre         6       (anim = frame)
10   4      window                             200x120 centre       1
10   5      title banner (at 95,0)             145x42 top-left      1
10   6      skill / character icons            28x28 centre         8       (anim = frame)
10   7      shop item icons                    22x22 centre         8       (anim = frame)
10   8      main-menu picture (black box)      130x90 top-left      1
10   9      backdrop panel                     96x110 top-left      1
10   10     dialog sprite                      24x40 feet           8       1 loop of 8
10   11     menu arrows: hint, left, right     8x8 / 24x24          3       (anim = frame)
11   0      map day-period overlay             240x320 top-left     2       (anim = frame)
11   1      map location panels + ornament     32x32 centre         22      22: 14..20 once
20   0..2   options / promo panels             220x220 centre       1
21   14     side strip                         45x252 top-left      1
21   15     UI icons: cursor, logo, arrows     see ICONS            7       (anim = frame)
21   16     item icons                         22x22 centre         8       (anim = frame)
char units 1..8 at CHARACTER_PACK/ENTRY        24x40 feet           60      40 (some once)
item sheets ITEM_PACK/ITEM_ENTRY               24x40 feet, icon 16  11      pal 5
area AREA_PACK[0..6], entries AREA_OBJECTS     per object           4       4, pal 4
"""
import ids
from packlib import sheet

# Palette colours (r, g, b); a palette's colour only matters for fonts.
COLOURS = [(255, 255, 255), (200, 60, 60), (60, 160, 60), (60, 90, 200), (220, 180, 40),
           (160, 80, 200), (40, 180, 180), (120, 120, 120)]


def pals(n):
    return [COLOURS[i % len(COLOURS)] for i in range(n)]


def frames(n, w, h, anchor='centre'):
    """n frames of w x h placed by anchor relative to the sprite's point."""
    ox, oy = {
        'centre': (-(w // 2), -(h // 2)),
        'top-left': (0, 0),
        'feet': (-(w // 2), -h),
        'bottom-left': (0, -h),
        'bottom-right': (-w, -h),
        'top-right': (-w, 0),
    }[anchor]
    return [(w, h, ox, oy)] * n


def one_each(n, loop=True, once=(), ticks=2):
    """Animation a shows frame a (looping unless a is in once)."""
    return [(loop and a not in once, [(a, ticks)]) for a in range(n)]


def put(P, pack, entry, fr, palettes=1, anims=(), colours=None):
    P[pack][entry] = sheet(fr, colours or pals(palettes), list(anims))


# ---- characters -----------------------------------------------------------------------

# Animations the code waits on with isAnimationDone (confirm 27, hits 12/28, 32/33,
# attackPower): these play once and hold their last frame. Every other one loops.
ONCE_ANIMS = ids.ONCE_ANIMS


def character_sheet(frame_count):
    """24x40 frames with the feet on the sprite's point, ids.CHARACTER_ANIMS animations.
    Animation 0 (stand / wardrobe views) has 8 frames: the wardrobe shows frames 5 and 7.
    Animation a > 0 plays 4 body frames starting at frame a (body frames wrap)."""
    base = ids.BASE_FRAMES[1] + 1
    an = [(True, [(k, 3) for k in range(8)])]
    for a in range(1, ids.CHARACTER_ANIMS):
        an.append((a not in ONCE_ANIMS, [((a + k) % base, 3) for k in range(4)]))
    return sheet(frames(frame_count, 24, 40, 'feet'), pals(ids.CHARACTER_PALETTES), an)


def build_characters(P):
    for unit in range(1, 9):
        n = ids.HERO_FRAMES if unit <= 4 else ids.BASE_FRAMES[1] + 1
        P[ids.CHARACTER_PACK[unit]][ids.CHARACTER_ENTRY[unit]] = character_sheet(n)


def build_items(P):
    """One sheet per (pack, entry): worn frames 0..ITEM_WORN_FRAMES-1 (copied over the hero's
    frames FRAME_RANGES[group][slot]) and the 16x16 icon frame(s)."""
    done = {}
    for i in range(32):
        key = (ids.ITEM_PACK[i], ids.ITEM_ENTRY[i])
        n = max(done.get(key, 0), ids.ITEM_WORN_FRAMES, ids.ITEM_ICON_FRAME[i] + 1)
        done[key] = n
        assert ids.ITEM_PALETTE[i] < ids.ITEM_PALETTES
    for (pack, entry), n in sorted(done.items()):
        icons = set(ids.ITEM_ICON_FRAME[i] for i in range(32)
                    if (ids.ITEM_PACK[i], ids.ITEM_ENTRY[i]) == (pack, entry))
        fr = []
        for f in range(n):
            if f in icons and f >= ids.ITEM_WORN_FRAMES:
                fr += frames(1, 16, 16, 'centre')
            else:
                fr += frames(1, 24, 40, 'feet')
        P[pack][entry] = sheet(fr, pals(ids.ITEM_PALETTES), [])


def build_areas(P):
    """The same catalogue of scene-object sheets in every area pack. Animation a of an object
    shows frame a (animation 0 = still, 1.. = used / open / playing; they loop)."""
    for pack in sorted(set(ids.AREA_PACK)):
        for entry, (_name, w, h) in sorted(ids.AREA_OBJECTS.items()):
            fr = frames(ids.OBJECT_ANIMS, w, h, 'feet')
            an = [(True, [(a, 3)]) for a in range(ids.OBJECT_ANIMS)]
            put(P, pack, entry, fr, ids.OBJECT_PALETTES, an)


# ---- fixed packs ----------------------------------------------------------------------

def build_pack1(P):
    put(P, 1, 0, frames(4, 64, 64), 1, [(True, [(k, 3) for k in range(4)])])
    # Sprite.sharedData: kept by loadFonts for the fonts; the device font needs none of it.
    # Here: the character map of the glyph frames, ISO-8859-1 32..255.
    P[1][1] = bytes(range(32, 256))
    # Font sheets (text is drawn with the device font in palette[style] colour).
    # Entry 2 frames 0..3 are the soft-key icons drawn at the bottom edge (drawIcon).
    put(P, 1, 2, frames(4, 20, 12, 'bottom-left'),
        colours=[(0, 0, 0), (255, 255, 255), (190, 190, 190)])
    put(P, 1, 3, [], colours=[(40, 200, 40), (230, 40, 40), (255, 255, 255)])
    put(P, 1, 4, [], colours=[(255, 140, 0), (255, 255, 255), (0, 0, 0)])


def build_cards(P):
    entries = sorted(set(ids.HERO_CARD_IDS[1:9]))
    for e in entries:
        put(P, 8, e, frames(1, 96, 110, 'bottom-left'))


def build_pack9(P):
    for e in (0, 1, 7, 8):
        put(P, 9, e, frames(1, 30, 30))
    put(P, 9, 2, frames(1, 120, 34, 'top-left'))                 # right half, at x 120
    put(P, 9, 3, [(120, 34, -120, 0)])                          # left half, ends at x 120
    put(P, 9, 4, frames(1, 16, 8))
    put(P, 9, 5, frames(1, 240, 48, 'bottom-right'))
    car = [(True, [(0, 2), (1, 2)]), (True, [(2, 2)]), (True, [(3, 2)]), (True, [(4, 2)]),
           (False, [(5, 2), (6, 2), (5, 2)]), (True, [(6, 2)]), (False, [(5, 2), (0, 2)])]
    put(P, 9, 6, frames(7, 28, 44), 1, car)
    put(P, 9, 9, frames(2, 10, 10), 1, one_each(2))
    put(P, 9, 10, [(240, 122, 0, 0), (240, 198, 0, 0)], 1, one_each(2))
    for e in range(11, 15):
        put(P, 9, e, frames(1, 16, 16))
    put(P, 9, 15, frames(4, 24, 40), 1, one_each(4))
    put(P, 9, 16, frames(11, 20, 20), 2, one_each(11))
    put(P, 9, 17, frames(4, 24, 24), 3, one_each(4))
    put(P, 9, 18, frames(12, 16, 16), 1, one_each(12))
    player = [(True, [(0, 4), (1, 4)]), (False, [(2, 2), (3, 2), (2, 2)]),
              (False, [(4, 2), (5, 2), (4, 2)])]
    put(P, 9, 19, frames(6, 24, 40, 'feet'), 1, player)
    put(P, 9, 20, frames(1, 12, 12, 'top-left'))


def build_pack10(P):
    put(P, 10, 1, frames(10, 24, 24))
    put(P, 10, 3, frames(6, 20, 20))
    put(P, 10, 4, frames(1, 200, 120))
    put(P, 10, 5, frames(1, 145, 42, 'top-left'))
    put(P, 10, 6, frames(8, 28, 28))
    put(P, 10, 7, frames(8, 22, 22))
    put(P, 10, 8, frames(1, 130, 90, 'top-left'))
    put(P, 10, 9, frames(1, 96, 110, 'top-left'))
    put(P, 10, 10, frames(8, 24, 40, 'feet'), 1, [(True, [(k, 3) for k in range(8)])])
    put(P, 10, 11, frames(1, 8, 8) + frames(2, 24, 24, 'top-left'))
    put(P, 10, 2, frames(2, 12, 12), 1, [(True, [(0, 3), (1, 3)])])        # action cursor
    put(P, 10, 12, frames(2, 20, 20), 1, one_each(2))                       # ringing phone


def build_pack11(P):
    put(P, 11, 0, frames(2, 240, 320, 'top-left'), 1, one_each(2))
    # 0..6 location icons, 7..13 highlighted (loop), 14..20 chosen (once: the map waits for
    # the end), 21 the ornament beside the location name.
    an = [(True, [(a, 4)]) for a in range(14)]
    an += [(False, [(a - 7, 2), (a, 2), (a - 7, 2), (a, 2)]) for a in range(14, 21)]
    an += [(True, [(21, 4)])]
    put(P, 11, 1, frames(21, 32, 32) + frames(1, 16, 16), 1, an)


def build_pack20(P):
    for e in (0, 1, 2):
        put(P, 20, e, frames(1, 220, 220))


# Pack 21 entry 15, frame by frame: (w, h, offsetX, offsetY).
ICONS = [
    (10, 10, -5, -5),      # 0 list cursor
    (10, 10, -5, -5),      # 1 (unused)
    (95, 42, -47, -21),    # 2 logo block of drawPortrait
    (10, 10, -5, -5),      # 3 (unused)
    (8, 12, -4, -6),       # 4 small arrow after a label
    (12, 8, -6, -4),       # 5 scroll / page arrow
    (96, 40, 0, 0),        # 6 clock panel behind the time (at 74, 0)
]


def build_pack21(P):
    put(P, 21, 14, frames(1, 45, 252, 'top-left'))
    put(P, 21, 15, ICONS)
    put(P, 21, 16, frames(8, 22, 22))


def build(P):
    build_pack1(P)
    build_cards(P)
    build_pack9(P)
    build_pack10(P)
    build_pack11(P)
    build_pack20(P)
    build_pack21(P)
    build_characters(P)
    build_items(P)
    build_areas(P)
