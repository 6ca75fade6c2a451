/*
 * Reads a 24-bit BMP resource into an int array of 0xRRGGBB pixels and copies it onto a Surface's
 * pixel array. load reads the data offset, width and height from the header, accepts both
 * bottom-up and top-down row order, and skips each row's padding. draw walks the destination clip
 * and maps each pixel back to the source, skipping pixels that fall outside the image.
 */
import java.io.InputStream;

// a 24-bit uncompressed BMP (.bmp tilesets and backgrounds, .rls sprite images)
public final class ImageLoader {
    private int width;
    private int height;
    private int[] pixels;

    public static ImageLoader load(String name) {
        ImageLoader image = new ImageLoader();
        try {
            InputStream in = GameBase.openResource(name);
            // Skips to the data offset at byte 10; the skip of 4 passes the header size to reach
            // the width at byte 18.
            in.skip(10);
            int dataOffset = GameBase.readInt(in);
            in.skip(4);
            int w = GameBase.readInt(in);
            int h = GameBase.readInt(in);
            // 26 header bytes have been read by this point.
            in.skip(dataOffset - 26);
            boolean topDown = h < 0;
            if (topDown) {
                h = -h;
            }
            // Rows are padded to 4 bytes: width 5 needs 15 bytes, which rounds to 16.
            int rowSize = (w * 3 + 3) & ~3;
            byte[] row = new byte[rowSize];
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                GameBase.readFully(in, row, 0, rowSize);
                int pos = (topDown ? y : h - 1 - y) * w;
                for (int x = 0; x < w; x++) {
                    // Pixels are stored as blue, green, red.
                    pixels[pos + x] = (row[x * 3 + 2] & 255) << 16 | (row[x * 3 + 1] & 255) << 8 | row[x * 3] & 255;
                }
            }
            in.close();
            image.pixels = pixels;
            image.width = w;
            image.height = h;
        } catch (Exception e) {}
        return image;
    }

    public final int getWidth() {
        return width;
    }

    // flip bit 0 mirrors around x, bit 1 around y; unless opaque, 0xFF00FF is transparent
    public final void draw(Surface surface, int x, int y, int srcX, int flip, boolean opaque) {
        // Only the surface's clip limits the copy, so a tile-sized surface receives exactly one
        // tile starting at srcX.
        for (int dy = surface.clipY; dy < surface.clipBottom; dy++) {
            int sy = (flip & 2) != 0 ? y - 1 - dy : dy - y;
            if (sy < 0 || sy >= height) {
                continue;
            }
            for (int dx = surface.clipX; dx < surface.clipRight; dx++) {
                int sx = srcX + ((flip & 1) != 0 ? x - 1 - dx : dx - x);
                if (sx < 0 || sx >= width) {
                    continue;
                }
                int p = pixels[sy * width + sx];
                if (opaque || p != 0xFF00FF) {
                    surface.pixels[dy * surface.width + dx] = p;
                }
            }
        }
    }
}
