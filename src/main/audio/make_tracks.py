#!/usr/bin/env python3
"""Writes the bundled asset tracks: about one second of MPEG-1 Layer III silence (32 kHz, 32 kbps, mono)
behind an ID3v2.3 tag. The station asset folders link to these files. Run from this folder."""
import struct

def frame(fid, text):
    data = b'\0' + text.encode('latin-1')
    return fid.encode() + struct.pack('>IH', len(data), 0) + data

def tag(title, artist, album, year):
    body = frame('TIT2', title) + frame('TPE1', artist) + frame('TALB', album) + frame('TYER', year)
    n = len(body)
    size = bytes([(n >> 21) & 0x7f, (n >> 14) & 0x7f, (n >> 7) & 0x7f, n & 0x7f])
    return b'ID3\x03\x00\x00' + size + body

# header FFFB 18 C0: MPEG-1, Layer III, no CRC, 32 kbps, 32 kHz, mono; 144 bytes a frame, zero side info = silence
FRAME = b'\xff\xfb\x18\xc0' + bytes(140)

for name, title in (('jingle.mp3', 'Station Jingle'), ('theme.mp3', 'Station Theme')):
    with open(name, 'wb') as f:
        f.write(tag(title, 'House Band', 'Station Sounds', '2024') + FRAME * 28)
