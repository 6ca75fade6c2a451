// a bitmap font: the glyph of character c (32..126) is entry first + c - 32 of its sprite sheet
final class Font {
    private SpriteData sheet;
    private int first;

    public Font(SpriteData sheet, int first) {
        this.sheet = sheet;
        this.first = first;
    }

    public final int charWidth(char c) {
        return c < 32 || c > 126 ? 0 : sheet.getWidth(first + c - 32);
    }

    public final int getHeight() {
        return sheet.getHeight(first);
    }

    public final void drawChar(Surface surface, char c, int x, int y) {
        if (c >= 32 && c <= 126) {
            sheet.draw(surface, first + c - 32, x, y, false);
        }
    }
}
