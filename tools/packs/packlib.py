"""Writers for the game's binary formats: resource packs, text banks, sprite sheets,
paletted images and sounds. Multi-byte values are little-endian (LE) or big-endian (BE)
as each reader in GameCanvas expects."""
import struct


class W(object):
    """A byte buffer with the writers the pack formats need."""

    def __init__(self):
        self.b = bytearray()

    def u8(self, *v):
        for x in v:
            self.b += struct.pack('<B', x & 0xFF)
        return self

    def u16le(self, *v):
        for x in v:
            self.b += struct.pack('<H', x & 0xFFFF)
        return self

    def u16be(self, *v):
        for x in v:
            self.b += struct.pack('>H', x & 0xFFFF)
        return self

    def s32be(self, *v):
        for x in v:
            self.b += struct.pack('>i', x)
        return self

    def raw(self, data):
        self.b += bytes(data)
        return self

    def lp_bytes(self, values):
        """u8 length, then the bytes (readByteArray)."""
        self.u8(len(values))
        return self.u8(*values)

    def lp_ints(self, values):
        """u8 length, then s32 BE values (readIntArray)."""
        self.u8(len(values))
        return self.s32be(*values)

    def bytes(self):
        return bytes(self.b)


def pack(entries):
    """A pack: u16 LE count N (entries + 1), N u32 LE offsets into the data (the last one
    is the end of the data), then the entries back to back. None is an empty entry."""
    data = bytearray()
    offsets = []
    for e in entries:
        offsets.append(len(data))
        data += e or b''
    offsets.append(len(data))
    out = struct.pack('<H', len(offsets))
    for o in offsets:
        out += struct.pack('<I', o)
    return out + bytes(data)


def text_bank(strings):
    """A text bank as setText reads it: the data (each string ISO-8859-1, 0-terminated) and
    the offset table (u16 LE count, then each string's u16 LE end offset past its 0)."""
    data = bytearray()
    ends = []
    for s in strings:
        data += s.replace('"', '^').encode('latin-1') + b'\0'
        ends.append(len(data))
    offsets = struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends)
    return bytes(data), offsets


def sheet(frames, palettes=((255, 255, 255),), anims=()):
    """A sprite sheet entry (layout in src/main/java/SpriteSheet.java):
    frames = [(w, h, offsetX, offsetY)], palettes = [(r, g, b)],
    anims = [(loop, [(frame, ticks), ...])]."""
    w = W().u16le(len(frames))
    for (fw, fh, ox, oy) in frames:
        w.u16le(fw, fh, ox, oy)
    w.u8(len(palettes))
    for (r, g, b) in palettes:
        w.u8(r, g, b)
    w.u16le(len(anims))
    for (loop, seq) in anims:
        w.u8(1 if loop else 0, len(seq))
        for (f, t) in seq:
            w.u16le(f).u8(t)
    return w.bytes()


def blank_sheet(w, h, frames=1, anims=0, length=1, palettes=1, loop=True):
    """frames blank frames of w x h centred on the sprite's point, and anims animations
    of length frames each (animation a starts at frame a, wrapping)."""
    fr = [(w, h, -(w // 2), -(h // 2))] * frames
    an = [(loop, [((a + k) % frames, 2) for k in range(length)]) for a in range(anims)]
    return sheet(fr, [(255, 255, 255)] * palettes, an)


def paletted_image(width, height, color=(255, 255, 255)):
    """An image as drawSplashTop/drawSplashBottom read it: width-1, height-1, bits per
    pixel 8, unused, colors-1, the RGB palette, then one byte per pixel."""
    w = W().u8(width - 1, height - 1, 8, 0, 0).u8(*color)
    return w.raw(bytes(width * height)).bytes()


def wav(samples=800, rate=8000):
    """A tiny valid 8-bit mono PCM WAV of silence ("WAV" at bytes 8..10)."""
    body = b'\x80' * samples
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(body)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'data' + struct.pack('<I', len(body)) + body)
