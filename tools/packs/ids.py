"""Pack and entry numbers that the data (pack 22 entry 4, level data) and the sprite sheets
(sprites.py) must agree on. Plain constants: data.py writes them into the tables, sprites.py
puts the sheets there. Free pack numbers (never opened by a literal): 2..7 and 12..18.

Some arrays are read under two meanings, so their values are chosen to fit both:
- CHARACTER_PACK (levelDestinations[9]) is the sprite pack of unit u (1..8) and, indexed
  [hero - 1], the home area (0..6) of hero 1..4. So [0..3] are areas and [1..8] packs.
- ITEM_ENTRY (costTable[32]), indexed [hero - 1], is also the sheet id of the hero's bed
  object in the home area (findObjectByAnimation): items 0..3 share the bed's entry number.
- ITEM_PALETTE (unitLayer[32]), indexed [hero - 1], is also the hero's home cell.
"""

# ---- characters: unit 0..8 (unit 0 is never loaded; [0] is only hero 1's home area) ----
CHARACTER_PACK = [1, 2, 3, 4, 5, 6, 6, 6, 6]      # levelDestinations
CHARACTER_ENTRY = [0, 0, 0, 0, 0, 0, 1, 2, 3]     # slotTypes
HOME_AREA = [None] + CHARACTER_PACK[0:4]          # HOME_AREA[hero] for hero 1..4 (= 1, 2, 3, 4)

# Hero sheets (units 1..4): frames BASE_FRAMES are the body (frameTable[side] for both
# sides); worn item k (equipTable slot 0..2) fills frames FRAME_RANGES[group][k] (both groups).
BASE_FRAMES = (0, 29)                             # frameTable[0] and frameTable[1]
FRAME_RANGES = [[(30, 39), (40, 49), (50, 59)],   # frameRanges[0][k] (items 13..31)
                [(30, 39), (40, 49), (50, 59)]]   # frameRanges[1][k] (items 0..12)
HERO_FRAMES = 60                                  # frames in a hero sheet
CHARACTER_ANIMS = 40                              # animation ids 0..39 (the code uses up to 36)
CHARACTER_PALETTES = 4
# Character animations: 0..3 stand (facing), 4..11 walk (the code picks them by direction):
# these loop. ONCE_ANIMS play once and hold their last frame; use them wherever the code
# waits with isAnimationDone: hero confirm 27, reaction 27/28, 12, 32/33, and the
# interaction animations attackPower[6] (leftSlot waits for its end): INTERACTION_ANIMS.
ONCE_ANIMS = (12, 25, 26, 27, 28, 29, 30, 31, 32, 33, 37, 38, 39)
INTERACTION_ANIMS = [29, 30, 31, 37, 38, 39]      # suggested attackPower / defensePower

# ---- wearable items 0..31: four colour variants (palettes 1..4) share one sheet ----
ITEM_PACK = [7] * 32                              # unitSide
ITEM_ENTRY = [i // 4 for i in range(32)]          # costTable: sheets 0..7 of pack 7
ITEM_PALETTE = [1 + i % 4 for i in range(32)]     # unitLayer: [0..3] = HOME_AREA[1..4]
ITEM_WORN_FRAMES = 10                             # frames 0..9: worn (copied into the hero)
ITEM_ICON_FRAME = [10] * 32                       # cellTable: frame 10 is the 16x16 icon
ITEM_PALETTES = 5                                 # palettes 0..4 in every item sheet

# ---- hero cards / dialogue portraits: pack 8, cardSprites[i] = entry spriteSizes[i] ----
HERO_CARD_IDS = [0] + [i - 1 for i in range(1, 9)]   # spriteSizes[1..8] = entries 0..7

# ---- areas 0..6: scene objects load sheet (sprite id) from pack AREA_PACK[area] ----
AREA_PACK = [12, 13, 14, 15, 16, 17, 18]          # extraData
# Every area pack has the same catalogue of object sheets (entry: name, w, h).
# Level-data object records should use these sprite ids, a palette (sequence / saved
# sequence) below OBJECT_PALETTES and a saved animation below OBJECT_ANIMS.
AREA_OBJECTS = {
    0: ('bed', 48, 32),            # BED_OBJECT: = ITEM_ENTRY[hero - 1] = partyExp[hero - 1]
    1: ('door', 24, 40),           # EXIT_OBJECT: = partyGold[hero - 1]
    2: ('table', 32, 24),
    3: ('chair', 16, 24),
    4: ('shelf', 32, 40),
    5: ('plant', 16, 32),
    6: ('counter', 48, 24),
    7: ('tree', 40, 56),
    8: ('bench', 40, 20),
    9: ('lamp', 12, 40),
    10: ('sign', 24, 24),
    11: ('window', 32, 32),
    12: ('box', 24, 20),
    13: ('piano', 40, 32),         # MEMORY_OBJECT: the memory game looks for id 13 (area 0)
    14: ('wardrobe', 32, 48),
    15: ('mirror', 20, 36),
}
BED_OBJECT = 0
EXIT_OBJECT = 1
MEMORY_OBJECT = 13
OBJECT_PALETTES = 4
OBJECT_ANIMS = 4


def build(P):
    """make_packs.py calls build() on every module here; this one holds constants only."""
