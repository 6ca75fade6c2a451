/*
 * Shared game state plus the frame pipeline: a camera that follows a point stored in 1/128-pixel
 * units, a tile map pre-drawn into a screen-sized background buffer, and three display lists, one
 * being recorded while another is replayed. Each tick, render(Surface) polls a pending HTTP
 * session reply, moves the camera, and redraws the tiles only when the camera moved or fullRedraw
 * is set. Texts from a resource file share one char array that is cut up by line offsets, with a
 * width cache that is cleared whenever a string is written. A session runs as beginSession,
 * putEntry calls and finishSession; getEntry reads the reply once render has stored it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class GameBase {
    /**
     * followX/Y, targetX/Y and viewOffsetX/Y are in 1/128 pixels (shifted by 7), while cameraX/Y,
     * the map and world sizes and the clip values are in pixels.
     */
    public static int screenWidth, screenHeight, cameraX, cameraY, targetX, targetY, followX, followY,
            viewOffsetX, viewOffsetY, scrollMarginX, scrollMarginY, scrollSpeedX, scrollSpeedY, cameraMode,
            mapTileWidth, mapTileHeight, mapWidth, mapHeight, worldWidth, worldHeight, backgroundWidth,
            layerMask, flags, activeSprite, stackPointer, sessionStatus, waitKeyFlags, stateIndex, clipX, clipY,
            clipWidth, clipHeight;
    /**
     * colorRed/Green/Blue are copied into each shape when it is recorded; clipLeft..clipBottom are
     * set during replay for each sprite.
     */
    public static short clipLeft, clipRight, clipTop, clipBottom, colorRed, colorGreen, colorBlue;
    public static byte loadProgress, nextState;
    public static boolean isActive, spritesDrawn, fullRedraw, noTileset, loadingScreen, loadingInProgress,
            showLoadingBar, showLoadingText, busy, ready, renderEnabled, noConnection, ignoreVisibility;
    public static byte[] callStack, stateBuffer, textData;
    public static ImageLoader tilesetImage, backgroundImage;
    public static Surface[] tileImages;
    public static Surface tileBuffer;
    public static Font[] fontArray;
    public static char[] stringChars;
    /**
     * Line i of the text occupies stringChars[stringOffsets[i]] up to stringOffsets[i + 1];
     * stringCache[i] holds its pixel width, or -1 when it must be measured again.
     */
    public static int[] stringOffsets, stringCache;

    // display list commands besides the shapes 6, 7, 8 and 11
    private static final int SPRITE = -1;
    private static final int TEXT = -2;
    /**
     * An all-zero clip box, used for fixed sprites and for sprites recorded before any shape 8.
     */
    private static final int[] NO_BOX = new int[4];
    /**
     * Each entry is an int array: command, fixed flag, x, y, then arguments that depend on the
     * command.
     */
    private static Vector[] displayLists = { new Vector(), new Vector(), new Vector() };
    private static Vector recording = displayLists[1]; // ScriptVm draws into buffer 1 first
    private static Vector shown = displayLists[2];

    /**
     * One byte per cell, in row-major order; 0 is empty and v draws tileImages[v - 1].
     */
    private static byte[][] mapLayers;
    /**
     * The layerMask value at the last redraw, so updateLayers can tell which layers changed.
     */
    private static int layersDrawn;

    private static String sessionUrl;
    private static StringBuffer query;
    private static JsonParser reply = new JsonParser();

    public static InputStream openResource(String name) {
        return GameBase.class.getResourceAsStream(name);
    }

    // 4 bytes little-endian
    public static int readInt(InputStream in) throws IOException {
        // If the stream ends early, read returns -1, and any -1 shifted and ORed in makes the
        // result negative instead of throwing.
        return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
    }

    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        // read may return fewer bytes than asked for, so this loops until len bytes arrive, and it
        // throws if the stream ends first.
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new IOException();
            }
            off += n;
            len -= n;
        }
    }

    public static void init() {
        // The screen size has to be set before initGlobals, which derives the view offsets,
        // margins and clip from it.
        screenWidth = CGame.canvas.getWidth();
        screenHeight = CGame.canvas.getHeight();
        ScriptVm.initialize();
    }

    public static void initGlobals() {
        callStack = new byte[3 * 32];
        // The screen centre in 1/128 pixels, so the followed point sits mid-screen: width 176
        // gives 88 << 7 = 11264, and followX 20000 gives cameraX (20000 - 11264) >> 7 = 68.
        viewOffsetX = screenWidth / 2 << 7;
        viewOffsetY = screenHeight / 2 << 7;
        scrollMarginX = screenWidth / 4;
        scrollMarginY = screenHeight / 4;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        // Enables layers 0 to 15.
        layerMask = 65535;
    }

    // one tick of the game, called by GameCanvas.paint
    public static void render(Surface frame) {
        HttpFetcher fetcher = HttpFetcher.getInstance();
        // Status 1 is set by finishSession. A failed fetcher only sets noConnection; otherwise the
        // result (bytes decoded with the platform charset, anything else via String.valueOf)
        // becomes the reply, and the status moves to 2.
        if (sessionStatus == 1 && !fetcher.isReady()) {
            if (fetcher.isFailed()) {
                handleSessionError();
            } else {
                Object result = fetcher.getResult();
                reply = new JsonParser(result instanceof byte[] ? new String((byte[]) result) : String.valueOf(result));
                sessionStatus = 2;
                setMode(0);
            }
        }
        boolean moved = false;
        if ((cameraMode == 1 || cameraMode == 5) && isActive) {
            // Only modes 1 and 5 follow followX/Y; moved compares whole pixels, so sub-pixel
            // motion costs no redraw.
            int x = followX - viewOffsetX >> 7;
            int y = followY - viewOffsetY >> 7;
            moved = x != cameraX || y != cameraY;
            cameraX = x;
            cameraY = y;
        }
        if (moved || fullRedraw) {
            redrawBackground();
            fullRedraw = false;
        }
        ScriptVm.updateSprites();
        ScriptVm.setScreen(frame, false);
    }

    public static void selectDrawBuffer(int b) {
        // Selecting a buffer empties it, so if it is also the shown buffer, the screen loses its
        // commands until they are recorded again.
        recording = displayLists[b];
        recording.removeAllElements();
    }

    public static void selectDisplayBuffer(int b) {
        shown = displayLists[b];
    }

    public static void drawSprite(boolean fixed, int frame, int x, int y) {
        recording.addElement(new int[] { SPRITE, fixed ? 1 : 0, x, y, frame });
    }

    public static void drawShape(boolean fixed, int shape, int x, int y, int w, int h) {
        recording.addElement(new int[] { shape, fixed ? 1 : 0, x, y, w, h, colorRed, colorGreen, colorBlue });
    }

    public static void drawText(boolean fixed, int font, int x, int y, int alignH, int alignV, int string, int limit) {
        // font and limit are not stored, so replay always draws with fontArray[0].
        recording.addElement(new int[] { TEXT, fixed ? 1 : 0, x, y, alignH, alignV, string });
    }

    // replays the display buffer over the background
    public static void render(Surface s, SpriteData sheet) {
        // Every replay starts with the clip fields reset and the whole surface unclipped.
        clipWidth = s.width;
        clipHeight = s.height;
        clipLeft = clipRight = clipTop = clipBottom = 0;
        s.setClip(0, 0, s.width, s.height);
        // Uses the pre-drawn tiles once prepareTiles has made tileBuffer, and otherwise only the
        // plain background.
        if (tileBuffer != null) {
            s.blitFrom(tileBuffer, 0, 0);
        } else {
            drawBackground(s);
        }
        int[] box = NO_BOX;
        for (int i = 0; i < shown.size(); i++) {
            int[] c = (int[]) shown.elementAt(i);
            s.setClip(0, 0, s.width, s.height);
            switch (c[0]) {
            case SPRITE:
                // Only non-fixed sprites (flag 0) take the box from the latest shape 8; fixed ones
                // get NO_BOX.
                int[] b = c[1] == 0 ? box : NO_BOX;
                clipLeft = (short) b[0];
                clipTop = (short) b[1];
                clipRight = (short) b[2];
                clipBottom = (short) b[3];
                sheet.draw(s, c[4], c[2], c[3], false);
                break;
            case 7:
                s.setColor(c[6], c[7], c[8]);
                // Shape 7 is a one-pixel outline made of four strips: top, bottom, left and right.
                s.fillRect(c[2], c[3], c[4], 1);
                s.fillRect(c[2], c[3] + c[5] - 1, c[4], 1);
                s.fillRect(c[2], c[3], 1, c[5]);
                s.fillRect(c[2] + c[4] - 1, c[3], 1, c[5]);
                break;
            case 6:
            case 11:
                s.setColor(c[6], c[7], c[8]);
                s.fillRect(c[2], c[3], c[4], c[5]);
                break;
            case 8:
                // Stored as left, top, right, bottom: x 10, y 20, w 30, h 40 gives {10, 20, 40,
                // 60}. It stays in force for the rest of the list or until the next shape 8.
                box = new int[] { c[2], c[3], c[2] + c[4], c[3] + c[5] };
                break;
            case TEXT:
                drawString(s, c[2], c[3], c[4], c[5], c[6]);
                break;
            }
        }
    }

    // black, then the background image repeated every backgroundWidth pixels
    private static void drawBackground(Surface s) {
        s.setClip(0, 0, s.width, s.height);
        s.setColor(0, 0, 0);
        s.fillRect(0, 0, s.width, s.height);
        if (backgroundWidth > 0) {
            // Starting at -(cameraX % backgroundWidth) makes the image scroll with the camera: a
            // width of 100 and cameraX 250 draw copies at -50, 50, 150 and so on.
            for (int x = -(cameraX % backgroundWidth); x < s.width; x += backgroundWidth) {
                backgroundImage.draw(s, x, 0, 0, 0, true);
            }
        }
    }

    public static boolean loadTileMap(String name) {
        try {
            // The format is four little-endian ints (tile width, tile height, map width, map
            // height in tiles), one byte of layer count, and then mapWidth * mapHeight bytes per
            // layer.
            InputStream in = openResource("/" + name + ".map");
            mapTileWidth = readInt(in);
            mapTileHeight = readInt(in);
            mapWidth = readInt(in);
            mapHeight = readInt(in);
            mapLayers = new byte[in.read()][mapWidth * mapHeight];
            for (int l = 0; l < mapLayers.length; l++) {
                readFully(in, mapLayers[l], 0, mapWidth * mapHeight);
            }
            in.close();
            return true;
        } catch (Exception e) {
            // Any failure, including a missing resource, returns false, though the size fields may
            // already have been overwritten.
            return false;
        }
    }

    public static void initMap() {
        // Needs loadTileMap to have run first.
        worldWidth = mapWidth * mapTileWidth;
        worldHeight = mapHeight * mapTileHeight;
    }

    // cuts the tileset strip into one surface a tile
    public static void prepareTiles() {
        // A 160-pixel strip with 16-pixel tiles gives 10 tiles, and tile i is copied from x = i *
        // 16. Without a tileset there are no tiles, and only the background is drawn.
        int count = tilesetImage == null ? 0 : tilesetImage.getWidth() / mapTileWidth;
        tileImages = new Surface[count];
        for (int i = 0; i < count; i++) {
            tileImages[i] = new Surface(mapTileWidth, mapTileHeight);
            tilesetImage.draw(tileImages[i], 0, 0, i * mapTileWidth, 0, true);
        }
        tileBuffer = new Surface(screenWidth, screenHeight);
        redrawBackground();
    }

    public static void redrawBackground() {
        if (tileBuffer == null) {
            return;
        }
        // Layers are painted in index order, so higher layers cover lower ones.
        drawBackground(tileBuffer);
        for (int l = 0; mapLayers != null && l < mapLayers.length; l++) {
            if ((layerMask & 1 << l) == 0) {
                continue;
            }
            // Only rows and columns touching the screen are drawn: tile height 16, cameraY 40 and
            // screen height 100 give rows 2 through 8.
            for (int row = Math.max(0, cameraY / mapTileHeight); row < mapHeight && row * mapTileHeight < cameraY + screenHeight; row++) {
                for (int col = Math.max(0, cameraX / mapTileWidth); col < mapWidth && col * mapTileWidth < cameraX + screenWidth; col++) {
                    int tile = mapLayers[l][row * mapWidth + col] & 255;
                    // Tile values of 0 or above the number of cut tiles are skipped.
                    if (tile > 0 && tile <= tileImages.length) {
                        tileBuffer.blitFrom(tileImages[tile - 1], col * mapTileWidth - cameraX, row * mapTileHeight - cameraY);
                    }
                }
            }
        }
        layersDrawn = layerMask;
    }

    // redraws the tiles when the layerMask bits first..last changed since they were drawn
    public static void updateLayers(int first, int last) {
        // Set bits first..last, computed in long so that last = 31 does not overflow: first 2 and
        // last 4 give 32 - 4 = 28, which is bits 2 to 4.
        int bits = (int) ((2L << last) - (1L << first));
        if (((layerMask ^ layersDrawn) & bits) != 0) {
            redrawBackground();
        }
    }

    // keeps the camera that follows the target inside the world
    public static void clampCameraTarget() {
        // Target minus view offset is the camera's top-left corner. If the world is smaller than
        // the screen, the limit is negative and the camera stays at 0.
        targetX = clamp(targetX - viewOffsetX, worldWidth - screenWidth) + viewOffsetX;
        targetY = clamp(targetY - viewOffsetY, worldHeight - screenHeight) + viewOffsetY;
    }

    private static int clamp(int value, int max) {
        // max is in pixels and is shifted into 1/128 units before the limit is applied.
        return Math.max(0, Math.min(value, max << 7));
    }

    public static void setMode(int m) {
        GameCanvas.mode = (byte) m;
    }

    public static void collectGarbage() {
        System.gc();
        // Clears the request that releaseResources raises.
        GameCanvas.gcRequested = false;
    }

    public static void releaseResources() {
        for (int i = 0; stringCache != null && i < stringCache.length; i++) {
            // Marks every cached width as stale.
            stringCache[i] = -1;
        }
        GameCanvas.gcRequested = true;
    }

    // the text file: string i is line i, its room that line's length
    public static void loadText(String file) {
        try {
            InputStream in = openResource(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                out.write(b);
            }
            in.close();
            textData = out.toByteArray();
        } catch (Exception e) {
            // An unreadable file becomes empty text, which still gives one empty string.
            textData = new byte[0];
        }
        // Lines are newlines plus one, so a trailing newline adds an empty last string.
        int lines = 1;
        for (int i = 0; i < textData.length; i++) {
            if (textData[i] == '\n') {
                lines++;
            }
        }
        stringChars = new char[textData.length];
        stringOffsets = new int[lines + 1];
        stringCache = new int[lines];
        int n = 0;
        lines = 0;
        for (int i = 0; i < textData.length; i++) {
            // Each byte becomes one char from 0 to 255 with no charset decoding; '\r' is dropped,
            // so CRLF files give the same strings. For example, "ab\ncd" gives chars "abcd" and
            // offsets {0, 2, 4}.
            char c = (char) (textData[i] & 255);
            if (c == '\n') {
                stringOffsets[++lines] = n;
            } else if (c != '\r') {
                stringChars[n++] = c;
            }
        }
        stringOffsets[lines + 1] = n;
        // Needed because a fresh int array holds 0, which would read as a cached width of 0.
        releaseResources();
    }

    public static String getString(int i) {
        int end = stringOffsets[i];
        // A string ends at its line's end or at the first 0 char, which setString writes after a
        // shorter value.
        while (end < stringOffsets[i + 1] && stringChars[end] != 0) {
            end++;
        }
        return new String(stringChars, stringOffsets[i], end - stringOffsets[i]);
    }

    public static void setString(int i, String s) {
        // Room is fixed to the line's length in the file: with room 5, "hello world" is stored as
        // "hello", and "hi" is stored as "hi" followed by a 0.
        int room = stringOffsets[i + 1] - stringOffsets[i];
        int n = Math.min(s.length(), room);
        s.getChars(0, n, stringChars, stringOffsets[i]);
        if (n < room) {
            stringChars[stringOffsets[i] + n] = 0;
        }
        stringCache[i] = -1;
    }

    public static void setChar(int i, int pos, char c) {
        // pos must be below the line's room, or the write lands in the following string.
        stringChars[stringOffsets[i] + pos] = c;
        stringCache[i] = -1;
    }

    public static int stringToInt(int i) {
        try {
            return Integer.parseInt(getString(i));
        } catch (NumberFormatException e) {
            // Empty or non-numeric strings give 0.
            return 0;
        }
    }

    // the widest of the string's lines, in pixels
    public static int textWidth(int i) {
        if (fontArray == null) {
            return 0;
        }
        if (stringCache[i] < 0) {
            String s = getString(i);
            int widest = 0;
            for (int k = 0; k <= s.length(); k++) {
                // A line starts at index 0 and after each '|'; its width is measured with
                // fontArray[0] and kept until the string changes.
                if (k == 0 || s.charAt(k - 1) == '|') {
                    widest = Math.max(widest, lineWidth(s, k));
                }
            }
            stringCache[i] = widest;
        }
        return stringCache[i];
    }

    public static int textHeight(int i) {
        if (fontArray == null) {
            return 0;
        }
        String s = getString(i);
        int lines = 1;
        for (int k = s.indexOf('|'); k >= 0; k = s.indexOf('|', k + 1)) {
            lines++;
        }
        // Not cached; each '|' adds one line of fontArray[0]'s height.
        return lines * fontArray[0].getHeight();
    }

    // width of the line of s that starts at start
    private static int lineWidth(String s, int start) {
        int w = 0;
        for (; start < s.length() && s.charAt(start) != '|'; start++) {
            w += fontArray[0].charWidth(s.charAt(start));
        }
        return w;
    }

    // copies string src into dst, breaking lines at the spaces so that none passes width
    public static int wrapText(int font, int src, int dst, int width) {
        // w is the width since the start of the current line, and beforeBreak is that width up to
        // and including the last space. With 6-pixel chars and width 40, "aaa bbbb" reaches 42 at
        // the third b, so the space becomes '|', w drops to 18, and 2 is returned.
        char[] text = getString(src).toCharArray();
        int lines = 1;
        int w = 0;
        int space = -1;
        int beforeBreak = 0;
        for (int k = 0; k < text.length; k++) {
            w += fontArray == null ? 0 : fontArray[font].charWidth(text[k]);
            if (text[k] == ' ') {
                space = k;
                beforeBreak = w;
            }
            if (text[k] == '|') {
                lines++;
                w = 0;
                space = -1;
            } else if (w > width && space >= 0) {
                text[space] = '|';
                lines++;
                w -= beforeBreak;
                space = -1;
            }
        }
        setString(dst, new String(text));
        return lines;
    }

    private static void drawString(Surface s, int x, int y, int alignH, int alignV, int string) {
        if (fontArray == null) {
            return;
        }
        Font font = fontArray[0];
        String text = getString(string);
        // Align 0 puts the top or left edge at the point, 1 centres on it, and 2 puts the bottom
        // or right edge there: height 24 with alignV 1 moves y up by 12.
        y -= alignV * textHeight(string) / 2;
        int lineX = x - alignH * lineWidth(text, 0) / 2;
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (c == '|') {
                y += font.getHeight();
                // Each line is re-aligned by its own width.
                lineX = x - alignH * lineWidth(text, k + 1) / 2;
            } else {
                font.drawChar(s, c, lineX, y);
                lineX += font.charWidth(c);
            }
        }
    }

    // the game's server: Session-URL?n=<n>&<key>=<value>...
    public static boolean beginSession() {
        sessionUrl = CGame.instance.getAppProperty("Session-URL");
        // Without the Session-URL app property, nothing is started.
        if (sessionUrl == null) {
            return false;
        }
        HttpFetcher.getInstance().startFetch();
        query = new StringBuffer();
        return true;
    }

    public static boolean putEntry(int key, int value) {
        // key indexes the text strings, so the parameter names come from the text file; n = 3 with
        // "score" = 10 requests Session-URL?n=3&score=10.
        query.append('&').append(getString(key)).append('=').append(value);
        return true;
    }

    public static boolean finishSession(int n) {
        // A nonzero return leaves sessionStatus unchanged, so render does not poll.
        if (HttpFetcher.getInstance().request(sessionUrl + "?n=" + n + query) != 0) {
            return false;
        }
        sessionStatus = 1;
        return true;
    }

    public static int sessionResult() {
        return HttpFetcher.getInstance().getResponseCode();
    }

    // the value of the reply's i-th pair into string str
    public static boolean getEntry(int i, int str) {
        // Parsing restarts for each call, so pair i takes i + 1 reads. It returns false when the
        // reply has fewer pairs, and the value is cut to str's room.
        reply.reset();
        for (int k = 0; k <= i; k++) {
            if (!reply.readPair()) {
                return false;
            }
        }
        setString(str, String.valueOf(reply.value));
        return true;
    }

    public static void handleSessionError() {
        // sessionStatus stays at 1.
        noConnection = true;
    }
}
