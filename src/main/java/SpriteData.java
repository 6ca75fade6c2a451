/*
 * Loads a sprite set from a .bin description plus numbered .rls images, and draws single entries
 * from it. Each entry holds a signed offset, flip bits and a frame reference. Each frame names a
 * source image, its size and a frame number passed on to that image's draw. The constructor runs
 * load, then loadImages; if load fails, valid is false and images stays null, so neither draw nor
 * the getters can be used. loadImages can be called again to drop or load images as GameBase.flags
 * change.
 */
import java.io.InputStream;

public final class SpriteData {
    /**
     * One id per image file; an image is kept only while bit id of GameBase.flags is set or id is
     * 65535.
     */
    private int[] ids;
    /**
     * Five bytes per frame: frame number low byte, frame number high byte, width, height, image
     * index.
     */
    private byte[] frameInfo;
    /**
     * Four bytes per entry: x and y offset magnitudes, then a 12-bit frame index whose high byte
     * also holds the flip bits 4-5 and the sign bits for x (bit 6) and y (bit 7).
     */
    private byte[] entryData;
    private int frameCount;
    private int entryCount;
    private ImageLoader[] images;
    private String name;
    private int count;
    public boolean valid = true;

    private boolean load(String baseName, boolean noFonts) {
        int[] fontIds = null;
        try {
            this.name = baseName;
            InputStream stream;
            (stream = GameBase.openResource(name + ".bin")).read();
            stream.read();
            frameCount = GameBase.readInt(stream);
            this.entryCount = GameBase.readInt(stream);
            count = stream.read();
            ids = new int[count];
            // One more byte is skipped between the image count and the ids.
            stream.read();
            for (int i = 0; i < count; i++) {
                int id = GameBase.readInt(stream);
                ids[i] = id;
            }
            // Only the low seven bits give the font count.
            int fontCount = stream.read() & 127;
            if (fontCount != 0) {
                fontIds = new int[fontCount];
                for (int i = 0; i < fontCount; i++) {
                    fontIds[i] = GameBase.readInt(stream);
                }
            }
            frameInfo = new byte[frameCount * 5];
            entryData = new byte[(entryCount << 2)];
            int bufSize = entryCount;
            if (frameCount > bufSize)
                bufSize = frameCount;
            // The file stores each field as a plane across all records, and the loops interleave
            // the planes into records; with 3 frames, plane i fills frameInfo[i], [5+i] and
            // [10+i]. bs is reused for every plane, so it is sized to the larger count.
            byte bs[] = new byte[bufSize];
            for (int i = 0; i < 5; i++) {
                GameBase.readFully(stream, bs, 0, frameCount);
                for (int j = 0; j < frameCount; j++) {
                    frameInfo[j * 5 + i] = bs[j];
                }
            }
            for (int i = 0; i < 4; i++) {
                GameBase.readFully(stream, bs, 0, entryCount);
                for (int j = 0; j < entryCount; j++) {
                    entryData[(j << 2) + i] = bs[j];
                }
            }
            stream.close();
            // Unless noFonts, the global fonts are replaced: only the first font id is used, and
            // earlier fonts are cleared even when this file lists none.
            if (!noFonts) {
                GameBase.releaseResources();
                GameBase.fontArray = null;
                if (fontCount > 0) {
                    GameBase.fontArray = new Font[1];
                    GameBase.fontArray[0] = new Font(this, fontIds[0]);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public SpriteData(String s, boolean noFonts) {
        if (!load(s, noFonts)) {
            valid = false;
            return;
        }
        images = new ImageLoader[count];
        loadImages();
    }

    public final void loadImages() {
        boolean priorityLoad = false;
        // The first pass drops images whose id is no longer enabled and notes whether any enabled
        // image still needs loading; progress is reported only in that case.
        for (int i = 0; i < count; i++) {
            int id = ids[i];
            if ((GameBase.flags & (1 << id)) != 0 || id == 65535) {
                if (images[i] == null)
                    priorityLoad = true;
            } else
                images[i] = null;
        }
        boolean loadingAll = false;
        // Only a caller that finds GameBase.busy clear claims it and scales progress over 0 to 99;
        // otherwise progress runs from 20 to 39. With count 4 and i 2, that gives 50 versus 30.
        if (!GameBase.busy) {
            GameBase.busy = true;
            loadingAll = true;
        }
        for (int i = 0; i < count; i++) {
            int id = ids[i];
            if ((GameBase.flags & (1 << id)) != 0 || id == 65535) {
                // Named from the base name and the image index, e.g. hero with index 2 gives
                // hero2.rls.
                String fileName = name + i + ".rls";
                int progress;
                if (loadingAll)
                    progress = i * 100 / count;
                else
                    progress = 20 + i * 20 / count;
                if (priorityLoad)
                    ScriptVm.reportProgress(progress);
                // Images already in memory are kept, so a repeat call loads only what is missing.
                if (images[i] == null) {
                    images[i] = ImageLoader.load(fileName);
                }
            }
        }
        // busy and ready are reset only by the call that claimed busy.
        if (loadingAll) {
            GameBase.busy = false;
            GameBase.ready = false;
        }
    }

    /**
     * Entry bytes 2 and 3 form a little-endian frame index masked to 12 bits, times 5 for the
     * record size; bytes 0x03 and 0x01 give frame 259 and offset 1295.
     */
    private int getFrameOffset(int index) {
        int base = index << 2;
        return (((entryData[base + 2] & 255 | entryData[base + 3] << 8) & 4095) * 5);
    }

    /**
     * Byte 0 is the low 8 bits of a value whose sign is bit 6 of byte 3, and the result is
     * negated. Byte 16 gives -16; with the sign bit set, 16 becomes -240 and 240 is returned.
     */
    public final int getOffsetX(int index) {
        int base = index << 2;
        int value = entryData[base] & 255;
        if ((entryData[base + 3] & 64) != 0) {
            value |= 0xffffff00;
        }
        return -value;
    }

    /**
     * Same as getOffsetX, using byte 1 and sign bit 7.
     */
    public final int getOffsetY(int index) {
        int base = index << 2;
        int value = entryData[base + 1] & 255;
        if ((entryData[base + 3] & 128) != 0) {
            value |= 0xffffff00;
        }
        return -value;
    }

    public final int getWidth(int index) {
        return frameInfo[getFrameOffset(index) + 2] & 255;
    }

    public final int getHeight(int index) {
        return frameInfo[getFrameOffset(index) + 3] & 255;
    }

    /**
     * Draws entry index with its offset added to x and y, clipped to the screen area. If the
     * sprite overlaps the excluded rectangle GameBase.clipLeft..clipBottom, it is drawn once per
     * strip around that rectangle.
     */
    public final void draw(Surface surface, int index, int x, int y, boolean opaque) {
        int clipWidth = GameBase.clipWidth;
        int clipHeight = GameBase.clipHeight;
        int frameOffset = getFrameOffset(index);
        int width = frameInfo[frameOffset + 2] & 255;
        int height = frameInfo[frameOffset + 3] & 255;
        // Bit 0 of flip moves the anchor to the right edge and bit 1 moves it to the bottom edge,
        // as shown below.
        int flip = entryData[(index << 2) + 3] >> 4 & 3;
        if (width <= 0) {
            return;
        }
        int fullWidth = width;
        int fullHeight = height;
        int offX = getOffsetX(index);
        int offY = getOffsetY(index);
        int imageIndex = frameInfo[frameOffset + 4] & 255;
        int drawX = x + offX;
        int drawY = y + offY;
        int clipX = drawX;
        int clipY = drawY;
        // Clamps the visible part to 0..clipWidth and 0..clipHeight; drawX -5 with width 20 leaves
        // a 15-pixel clip starting at 0.
        if (drawX < 0) {
            width += drawX;
            clipX = 0;
        }
        if (drawY < 0) {
            height += drawY;
            clipY = 0;
        }
        if (clipY + height > clipHeight) {
            height = clipHeight - clipY;
        }
        if (clipX + width > clipWidth) {
            width = clipWidth - clipX;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        surface.setClip(clipX, clipY, width, height);
        if (images[imageIndex] == null)
            return;
        int frame = (frameInfo[frameOffset] & 255) + ((frameInfo[frameOffset + 1] & 255) << 8);
        short clipLeft = GameBase.clipLeft;
        short clipRight = GameBase.clipRight;
        short clipTop = GameBase.clipTop;
        short clipBottom = GameBase.clipBottom;
        int left = clipX;
        int top = clipY;
        int right = clipX + width;
        int bottom = clipY + height;
        int anchorX = drawX;
        int anchorY = drawY;
        // The anchor moves by the unclipped size, so a flipped sprite keeps its position even when
        // it is partly off screen.
        if ((flip & 1) != 0) {
            anchorX += fullWidth;
        }
        if ((flip & 2) != 0) {
            anchorY += fullHeight;
        }
        // No overlap with the excluded rectangle: one draw with the full clip.
        if (right <= clipLeft || left >= clipRight || top >= clipBottom || bottom <= clipTop) {
            surface.setClip(clipX, clipY, width, height);
            images[imageIndex].draw(surface, anchorX, anchorY, frame, flip, opaque);
            return;
        }
        // Draw only the parts that lie outside the excluded rectangle
        if (bottom > clipTop && top < clipTop) {
            surface.setClip(left, top, right - left, clipTop - top);
            images[imageIndex].draw(surface, anchorX, anchorY, frame, flip, opaque);
        }
        if (top < clipBottom && bottom > clipBottom) {
            surface.setClip(left, clipBottom, right - left, bottom - clipBottom);
            images[imageIndex].draw(surface, anchorX, anchorY, frame, flip, opaque);
        }
        if (right > clipLeft && left < clipLeft) {
            surface.setClip(left, top, clipLeft - left, bottom - top);
            images[imageIndex].draw(surface, anchorX, anchorY, frame, flip, opaque);
        }
        if (left < clipRight && right > clipRight) {
            surface.setClip(clipRight, top, right - clipRight, bottom - top);
            images[imageIndex].draw(surface, anchorX, anchorY, frame, flip, opaque);
        }
    }
}
