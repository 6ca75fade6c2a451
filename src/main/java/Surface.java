/*
 * Off-screen buffer of width*height ints in row-major order, pixels packed as 0xRRGGBB, with a
 * clip rectangle stored as left, top and exclusive right and bottom. setClip clamps the rectangle
 * to the surface. fillRect fills with the setColor color and blitFrom copies another surface, both
 * limited to the clip, while drawTo copies a region to an LCDUI Graphics with alpha ignored.
 */
import javax.microedition.lcdui.Graphics;

public final class Surface {
    public int[] pixels;
    public int width;
    public int height;
    public int clipX;
    public int clipY;
    public int clipRight;
    public int clipBottom;
    /**
     * Current fill color packed by setColor and used by fillRect.
     */
    int color;

    public Surface(int w, int h) {
        this.width = w;
        this.height = h;

        // The clip starts as the whole surface.
        this.clipRight = this.width;
        this.clipBottom = this.height;

        this.pixels = new int[this.width * this.height];
    }

    /**
     * Clamps the rectangle to the surface, and one lying fully outside becomes empty. For example,
     * x -10 with w 50 on a 40-wide surface gives a clip from 0 to 40.
     */
    public final void setClip(int x, int y, int w, int h) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (x + w > this.width) {
            w = this.width - x;
        }
        if (y + h > this.height) {
            h = this.height - y;
        }
        if (w < 0 || h < 0) {
            h = 0;
            w = 0;
        }
        this.clipX = x;
        this.clipY = y;
        this.clipRight = this.clipX + w;
        this.clipBottom = this.clipY + h;
    }

    /**
     * Copies a width by height region starting at pixel (translateX, translateY) of this surface
     * to (x, y) on graphics, using the surface width as scan length. A region reaching past the
     * pixel array makes drawRGB throw.
     */
    public final void drawTo(Graphics graphics, int x, int y, int translateX, int translateY, int width, int height) {
        graphics.drawRGB(this.pixels, translateY * this.width + translateX, this.width, x, y, width,
                    height, false);
    }

    public final void setColor(int r, int g, int b) {
        // r 255, g 128, b 0 gives 0xFF8000.
        this.color = r << 16 | g << 8 | b;
    }

    /**
     * Left and top edges are cut to the clip. Right or bottom overflow shrinks the size and
     * returns when nothing is left, while a negative size from the left or top cut simply runs no
     * loop. With clipRight 100, x 90 and w 20, 10 columns are filled.
     */
    public final void fillRect(int x, int y, int w, int h) {
        if (x < this.clipX) {
            w -= this.clipX - x;
            x = this.clipX;
        }
        if (y < this.clipY) {
            h -= this.clipY - y;
            y = this.clipY;
        }
        if (x + w > this.clipRight) {
            w = this.clipRight - x;
            if (w <= 0) {
                return;
            }
        }
        if (y + h > this.clipBottom) {
            h = this.clipBottom - y;
            if (h <= 0) {
                return;
            }
        }

        int pos = y * this.width + x;
        for (int row = 0; row < h; row++) {
            int index = pos + row * this.width;
            for (int col = 0; col < w; col++) {
                this.pixels[index++] = this.color;
            }
        }
    }

    /**
     * Copies the whole source with no transparency to (destX, destY), shrinking the copy first to
     * the destination clip and then to the source bounds. Each left or top cut moves the source
     * start by the same amount: destX -5 with clipX 0 on a 20-wide source copies source columns 5
     * to 19 to columns 0 to 14.
     */
    public final void blitFrom(Surface src, int destX, int destY) {
        int sx = 0;
        int sy = 0;
        // source rect
        int srcRight = src.width;
        int srcBottom = src.height;

        // dest rect
        int dx = destX;
        int dy = destY;
        int dw = srcRight;
        int dh = srcBottom;
        Surface dest = this;

        // clip dest region left
        if (dx < dest.clipX) {
            int cut = dest.clipX - dx;
            dw -= cut;
            sx += cut;
            dx = dest.clipX;
        }

        // clip dest region top
        if (dy < dest.clipY) {
            int cut = dest.clipY - dy;
            dh -= cut;
            sy += cut;
            dy = dest.clipY;
        }

        // clip dest region right
        if (dx + dw > dest.clipRight) {
            dw = dest.clipRight - dx;
        }

        // clip dest region bottom
        if (dy + dh > dest.clipBottom) {
            dh = dest.clipBottom - dy;
        }

        // keep src within bounds when expanding beyond image edges
        if (sx < 0) {
            dw += sx;
            dx -= sx;
            sx = 0;
        }
        if (sy < 0) {
            dh += sy;
            dy -= sy;
            sy = 0;
        }
        if (sx + dw > srcRight) {
            dw = srcRight - sx;
        }
        if (sy + dh > srcBottom) {
            dh = srcBottom - sy;
        }

        // Nothing is copied when clipping leaves no area.
        if (dw <= 0 || dh <= 0) {
            return;
        }

        int[] srcPixels = src.pixels;

        int sw = src.width;
        int dw2 = dest.width;

        // copy pixels
        for (int row = 0; row < dh; row++) {
            int srcIdx = sx + (sy + row) * sw;
            int destIdx = dx + (dy + row) * dw2;
            for (int col = 0; col < dw; col++) {
                dest.pixels[destIdx++] = srcPixels[srcIdx++];
            }
        }
    }
}
