"""Placeholder art of the sizes the game draws, stored in the packed .x form, the raw start-up
header, and silent MIDI songs.  Run: python3 data/images.py (needs ImageMagick and fonts-wqy-zenhei)."""
import os
import struct
import subprocess
import tempfile
import zlib
R = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
def png(w, h, rgba):
    raw = b''.join(b'\x00' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
def packed(p):
    n = len(p)
    return struct.pack('>I', n) + p[4:n - 7]
def ximg(path, w, h, rgba=(0, 0, 0, 0)):
    f = R + path[:path.index('.')] + '.x'
    os.makedirs(os.path.dirname(f), exist_ok=True)
    open(f, 'wb').write(packed(png(w, h, rgba)))
def raw(path, data):
    f = R + path
    os.makedirs(os.path.dirname(f), exist_ok=True)
    open(f, 'wb').write(data)
def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b
def midi():
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
FONT = '/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc'
def magick(path, args):
    """Draws a placeholder with ImageMagick and stores it packed."""
    t = tempfile.mktemp(suffix='.png')
    subprocess.check_call(['convert'] + args + ['-define', 'png:exclude-chunks=date,time', '-define', 'png:color-type=6', 'PNG32:' + t])
    f = R + path[:path.index('.')] + '.x'
    os.makedirs(os.path.dirname(f), exist_ok=True)
    open(f, 'wb').write(packed(open(t, 'rb').read()))
def rows_alpha(path, w, h, rh, rgb, n):
    """Rows of rh px whose opacity rises from 0 (row 0) to full (row n-1)."""
    out = []
    for y in range(h):
        a = min(255, (y // rh) * 255 // max(1, n - 1))
        out.append(b'\x00' + bytes(rgb + (a,)) * w)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    p = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
         + chunk(b'IDAT', zlib.compress(b''.join(out), 9)) + chunk(b'IEND', b''))
    raw(path[:path.index('.')] + '.x', packed(p))


def grid(path, w, h, cw, ch, colors, label=True):
    """Cells of cw x ch, each a filled rectangle with its frame number, cycling through the colours."""
    args = ['-size', '%dx%d' % (w, h), 'xc:none', '-font', 'DejaVu-Sans', '-pointsize', str(max(6, min(ch // 2, 10)))]
    n = 0
    for y in range(0, h, ch):
        for x in range(0, w, cw):
            args += ['-fill', colors[n % len(colors)], '-draw', 'rectangle %d,%d %d,%d' % (x + 1, y + 1, x + cw - 2, y + ch - 2)]
            if label:
                args += ['-fill', 'white', '-draw', "text %d,%d '%d'" % (x + 2, y + min(ch - 2, 10), n)]
            n += 1
    magick(path, args)


def bar():
    """The loading bar: rows 0..9 filled, rows 10..19 the empty track."""
    rows = b''.join(b'\x00' + bytes((230, 180, 40, 255) if y < 10 else (60, 60, 60, 255)) * 68 for y in range(20))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 68, 20, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def main():
    # start-up header (screen size), loading screen, main menu
    raw('/scnb.png', b'\x00' * 20 + utf('240x320') + utf('') + utf('100') + struct.pack('>i', 0))
    raw('/ui/load.x', packed(bar()))
    ximg('/ui/loadword.png', 48, 12, (230, 180, 40, 255))
    ximg('/menu/L.png', 36, 36, (200, 60, 60, 255))
    ximg('/menu/back.png', 240, 320, (20, 30, 60, 255))
    ximg('/ui/6.png', 48, 48, (90, 70, 40, 255))
    rows_alpha('/Intro/white.png', 240, 320, 32, (255, 255, 255), 10)
    labels = ['', '新游戏', '继续游戏', '游戏说明', '设置', '关于', '退出']
    args = ['-size', '100x280', 'xc:none', '-font', FONT, '-pointsize', '16', '-fill', '#f0e0a0']
    for i, s in enumerate(labels):
        args += ['-fill', '#403070', '-draw', 'rectangle 0,%d 99,%d' % (i * 40 + 2, i * 40 + 37), '-fill', '#f0e0a0']
        if s:
            args += ['-draw', "text %d,%d '%s'" % (50 - 8 * len(s), i * 40 + 26, s)]
    magick('/menu/menu.png', args)
    # 0-9 digits, "/" and ":" in 5x8 cells
    args = ['-size', '60x8', 'xc:none', '-font', 'DejaVu-Sans-Mono', '-pointsize', '8', '-fill', 'white']
    for i, c in enumerate('0123456789/:'):
        args += ['-draw', "text %d,7 '%s'" % (i * 5, c)]
    magick('/ui/2.png', args)
    # title / prologue
    grid('/title/00.png', 182, 432, 182, 108, ['#3a5a8a', '#5a3a6a', '#6a5a3a', '#3a6a4a'])
    grid('/title/walk.png', 195, 73, 39, 73, ['#c04040'])
    grid('/title/wave.png', 546, 71, 182, 71, ['#3060c0', '#3870c8', '#4080d0'], False)
    grid('/title/thunder.png', 82, 122, 41, 61, ['#f0f080'], False)
    ximg('/title/grass1.png', 182, 31, (40, 120, 40, 255))
    ximg('/title/grass2.png', 182, 14, (30, 100, 30, 255))
    ximg('/title/hill.png', 192, 39, (80, 110, 60, 255))
    ximg('/title/sun.png', 38, 38, (240, 200, 60, 255))
    ximg('/title/sky.png', 182, 108, (100, 150, 220, 255))
    rows_alpha('/Intro/black.png', 240, 320, 32, (0, 0, 0), 10)
    # game
    grid('/game/hero.png', 96, 112, 16, 28, ['#e03030', '#d04040', '#c05050', '#b06060'])
    grid('/game/pao.png', 88, 22, 22, 22, ['#ffffff'], False)
    args = ['-size', '70x11', 'xc:none', '-font', 'DejaVu-Sans-Mono-Bold', '-pointsize', '10', '-fill', '#ffff40']
    for i in range(10):
        args += ['-draw', "text %d,9 '%d'" % (i * 7, i)]
    magick('/game/shu.png', args)
    grid('/game/bosshuo.png', 32, 16, 16, 16, ['#ff6000'])
    grid('/game/xiaobianfu.png', 64, 16, 16, 16, ['#602080'])
    grid('/game/xiaofeidao.png', 64, 16, 16, 16, ['#808080'])
    grid('/game/bossx4.png', 128, 42, 32, 42, ['#304080'])
    grid('/game/zidan.png', 64, 16, 16, 16, ['#a0a000'])
    # HUD and menus
    ximg('/ui/1.png', 240, 70, (50, 40, 30, 255))
    grid('/ui/3.png', 33, 10, 11, 10, ['#40c040', '#c0c040', '#c04040'], False)
    args = ['-size', '64x10', 'xc:none']
    for i, c in enumerate(['#c03030', '#30c030', '#3060c0', '#a0a0a0']):
        args += ['-fill', c, '-draw', 'rectangle %d,0 %d,5' % (i * 16, i * 16 + 15)]
    args += ['-fill', '#ff2020', '-draw', 'rectangle 0,8 63,9', '-fill', '#ffffff', '-draw', 'rectangle 62,0 63,5']
    magick('/ui/4.png', args)
    ximg('/ui/5.png', 48, 4, (200, 200, 200, 255))
    ximg('/ui/8.png', 34, 29, (120, 90, 60, 255))
    labels = ['能力', '存档', '读档', '装备', '道具', '系统']
    args = ['-size', '23x66', 'xc:none', '-font', FONT, '-pointsize', '10']
    for i, s in enumerate(labels):
        # only the label: the cell stays transparent so that the chosen button's highlight shows beneath it
        args += ['-fill', 'white', '-draw', "text 1,%d '%s'" % (i * 11 + 9, s)]
    magick('/ui/9.png', args)
    ximg('/ui/cha.png', 18, 18, (220, 40, 40, 255))
    grid('/pro/pro_he16.png', 95, 72, 19, 18, ['#8060c0', '#6080c0'])
    grid('/pro/pro_he40.png', 200, 160, 40, 40, ['#8060c0', '#6080c0'])
    grid('/pro/wea_he16.png', 72, 72, 18, 18, ['#c08040', '#a06030'])
    grid('/pro/wea_he40.png', 160, 160, 40, 40, ['#c08040', '#a06030'])
    ximg('/action/ui.png', 16, 16, (200, 180, 120, 255))
    for t in (4, 5, 6):
        grid('/Intro/%d.png' % t, 48, 48, 48, 48, ['#806040'])
    for m in ('1', '2', '3', '4', '5', 'boss'):
        raw('/sound/%s.mid' % m, midi())
    # tilesets: 1 grass, 2 wall/tree, 3 roof (overlay)
    args = ['-size', '48x16', 'xc:none', '-fill', '#2f6f2f', '-draw', 'rectangle 0,0 15,15', '-fill', '#6a5030',
            '-draw', 'rectangle 16,0 31,15', '-fill', '#3b2a1a', '-draw', 'rectangle 18,2 29,13', '-fill', '#a04030', '-draw', 'rectangle 32,0 47,15']
    magick('/game/tile.png', args)
    args = ['-size', '48x16', 'xc:none', '-fill', '#d8c890', '-draw', 'rectangle 0,0 15,15', '-fill', '#3060b0',
            '-draw', 'rectangle 16,0 31,15', '-fill', '#806040', '-draw', 'rectangle 32,0 47,15']
    magick('/game/sand.png', args)
    # people 16x32, 16 frames; enemies 16x16, 16 frames; chest 16x16, 2 frames
    for name, col in [('cun', '#c08040'), ('nv', '#e070a0'), ('shang', '#40a0a0'), ('jiao', '#4060c0'), ('zhang', '#c0c0c0'), ('yu', '#208080')]:
        grid('/game/%s.png' % name, 64, 128, 16, 32, [col])
    for name, col in [('guai', '#60a030'), ('guai2', '#a03060')]:
        grid('/game/%s.png' % name, 64, 64, 16, 16, [col])
    grid('/game/xiang.png', 32, 16, 16, 16, ['#a07020', '#f0d040'])



if __name__ == '__main__':
    main()
