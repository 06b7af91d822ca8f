#!/usr/bin/env python3
"""Builds the resource packs src/main/resources/a .. w (packs 0..22) from the readable
sources in tools/packs/: each module there fills the entries it owns with build(P),
where P[pack][entry] = bytes. Run: python3 tools/make_packs.py"""
import glob
import importlib
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, 'packs'))
import packlib  # noqa: E402


class Packs(dict):
    def __missing__(self, key):
        self[key] = Entries(key)
        return self[key]


class Entries(dict):
    def __init__(self, pack):
        dict.__init__(self)
        self.pack = pack

    def __setitem__(self, entry, data):
        if entry in self:
            raise SystemExit('pack %d entry %d is written twice' % (self.pack, entry))
        dict.__setitem__(self, entry, data)


def main():
    P = Packs()
    for path in sorted(glob.glob(os.path.join(HERE, 'packs', '*.py'))):
        name = os.path.basename(path)[:-3]
        if name == 'packlib':
            continue
        importlib.import_module(name).build(P)
    out = os.path.join(HERE, '..', 'src', 'main', 'resources')
    if not os.path.isdir(out):
        os.makedirs(out)
    for pack in range(23):
        entries = P.get(pack, {})
        count = max(entries) + 1 if entries else 0
        data = packlib.pack([entries.get(i) for i in range(count)])
        with open(os.path.join(out, chr(ord('a') + pack)), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
