"""The game's text banks, as placeholders: the real texts are missing, so each string names
its bank and index ("0-16" is bank 0, string 16). Only where the code parses a string does it
get the form the parser reads, with placeholder words:
- '%' is filled by formatText with the caller's arguments, one per '%';
- bank 7 holds the dialogue scripts of state 51 (handleMenuScreen / wrapText / scanMarkup /
  expandTags): '_' separates the text boxes, and tags in [...] run as their box is shown.

Where the banks go (boot loader, handleEvent state 0): bank 0 = pack 1 entries 5/6; banks
1, 3, 4, 6, 2, 5, 7 = pack 21 entries 0..6 (data) and 7..13 (offsets).

Script ids (bank 7) and what each one holds:
- 0: the alarm (alarmCode is never set, so it is 0); [D] auto-advance.
- Hero chapters (story sections), hero 1: 1..58, hero 4: 59..70, hero 2: 71..81, hero 3:
  82..91. The first script of a chapter ends with [m0] (objectives screen); the last one
  (58, 70, 81, 91: the scripts the cheat menu plays per hero) ends with [m2] (the ending).
- 92..99: phone reminders of a scheduled event (branch column 1): [z] card and %t (time).
- 100..129: invitations (branch column 2, also assignedTimes): a [Q] yes/no question, then
  [G] starts mini-game (id - 100) % 6 with win script id + 30 and lose script id + 60.
- 130..159: mini-game won, ends with [m1] (summary screen); 160..189: mini-game lost.
- 190..199: missed event (branch column 3).
- 200..211: fixed ids of the code: 200 22:00 warning, 202 capped relationship (2 '%'),
  204 home late (links 210 with [L]), 205 night away, 206 means none, 207 mission offer
  (4 '%'), 208 sleep refused, 209 [PV] portrait, 211.
- everything else up to 239: plain two-box dialogue.
Every script ends with a closing tag ([e], [G], [m2]), so skipping it (lockFlag) ends it too.
"""
import packlib

# ---- bank sizes: every index the code reads, plus a small margin ----
SIZES = {
    0: 136,   # constants up to 114 + 3 (getAppProperty keys 114..117); missions 118..124;
              # call texts 130..135
    1: 10,    # playerNames 0..8
    2: 8,     # categoryNames 0..6
    3: 14,    # about pages 0..8, credits 9/1..8/10, loader texts 11/12
    4: 4,     # help pages (state 4)
    5: 124,   # loadGameData: 23+6+7+10+21+4+4+6+3+32+7 = 123 names (the last 7: mission titles)
    6: 70,    # hints 0..14 and 15..66
    7: 240,   # scripts, see the docstring
}

# ---- strings the code formats ----
SPECIAL = {
    0: {
        40: '0-40 % %',      # shop 53 prompt: item name, price
        74: '0-74 %',        # shop title: item name
        75: '0-75 %',        # buy option: price
    },
    3: {
        0: '3-0 %',          # about page 0: MIDlet-Version
    },
    5: {
        39: '5-39 %',        # main menu item 3 (music on/off)
        40: '5-40 %',        # main menu item 4 (vibration on/off)
        51: '5-51 %',        # in-game menu item 5 (music on/off), table 46..66
        52: '5-52 %',        # in-game menu item 6 (vibration on/off)
    },
}

HERO_CHAPTERS = [(1, 58), (59, 70), (71, 81), (82, 91)]   # first and ending script ids


def speaker(n):
    """A character for the other portrait of script n: 1..8."""
    return n % 8 + 1


def script(n):
    """Script n of bank 7 (see the docstring)."""
    c = speaker(n)
    t = '7-%d' % n
    if n == 0:
        return '[D60]%s_[e]' % t
    for first, last in HERO_CHAPTERS:
        if n == first:
            return '[P0]%s_[P%d>]%s b_[m0][e]' % (t, c, t)
        if n == last:
            return '[P0]%s_[P%d>]%s b_[m2]' % (t, c, t)
        if first < n < last:
            return '[P0]%s_[P%d>]%s b_[e]' % (t, c, t)
    if 92 <= n <= 99:
        return '[z%d%s]%s %%t_[e]' % (c, t, t)
    if 100 <= n <= 129:
        # No ':' may follow the [Q tag (wrapText reads it as a tag ':').
        return '[P%d>]%s_[Q%s q:%s yes:%s no]_[G%d?%03d%03d]' % (
            c, t, t, t, t, (n - 100) % 6, n + 30, n + 60)
    if 130 <= n <= 159:
        return '[P%d>]%s_[m1][e]' % (c, t)
    if n == 202:
        return '[PV]' + t + ' % %_[e]'
    if n == 204:
        return '[L210][P0]%s_' % t
    if n == 207:
        return '[PV]' + t + ' % % % %_[e]'
    if n == 209:
        return '[PV]%s_[e]' % t
    return '[P0]%s_%s b_[e]' % (t, t)


def bank(b):
    if b == 7:
        return [script(i) for i in range(SIZES[7])]
    special = SPECIAL.get(b, {})
    return [special.get(i, '%d-%d' % (b, i)) for i in range(SIZES[b])]


# text bank -> (pack, data entry, offsets entry)
PLACES = {0: (1, 5, 6), 1: (21, 0, 7), 3: (21, 1, 8), 4: (21, 2, 9), 6: (21, 3, 10),
          2: (21, 4, 11), 5: (21, 5, 12), 7: (21, 6, 13)}


def build(P):
    for b, (pack, data_entry, offsets_entry) in sorted(PLACES.items()):
        data, offsets = packlib.text_bank(bank(b))
        P[pack][data_entry] = data
        P[pack][offsets_entry] = offsets
