/*
 * Checks the engine's rules one at a time by calling its static helpers directly, on the shipped
 * resource files and on hand-built input, with no emulator started. The tests have no fixed order
 * and GameBase's fields are static, so a test sets the fields it depends on, such as screen size
 * followed by initGlobals, before it calls the code under test. The network test plays the server
 * itself on a loopback socket and writes the reply by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

// The rules under the jobs, on the shipped files and plain input, without the host.
public class RulesTest {
    static final int WHITE = 0xFFFFFF, BRICK = 0xC04040;

    /**
     * Fills a new w by h surface with a 24-bit colour split into its three channels; for example
     * 0x123456 gives setColor 0x12, 0x34, 0x56.
     */
    static Surface surface(int w, int h, int color) {
        Surface s = new Surface(w, h);
        s.setColor(color >> 16, color >> 8 & 255, color & 255);
        s.fillRect(0, 0, w, h);
        return s;
    }

    @Test
    public void imagesDecodeFlipAndKeepMagentaTransparent() {
        // A missing file gives an image of width 0 rather than an exception.
        assertEquals(0, ImageLoader.load("absent.rls").getWidth());
        ImageLoader image = ImageLoader.load("sprites0.rls");
        // the glyph '1' at column 32: rows 010 110 010 010 111, 2 pixels a dot, on magenta
        Surface s = surface(8, 12, 0x123456);
        // Pixel 0 keeps the background because magenta is skipped, pixel 2 is the middle dot of
        // row 010, and row 2 of the surface is the first dot of glyph row 110.
        image.draw(s, 0, 0, 32, 0, false);
        assertEquals(0x123456, s.pixels[0]);
        assertEquals(WHITE, s.pixels[2]);
        assertEquals(WHITE, s.pixels[2 * 8]);
        s = surface(8, 12, 0x123456);
        // The 6 by 10 glyph ends at (7, 11), so its first row 010 lands on y 10..11 at x 4..5, and
        // row 110, mirrored to 011, lands on y 8..9 at x 6..7.
        image.draw(s, 8, 12, 32, 3, false); // both mirrors: anchored at the far corner
        assertEquals(WHITE, s.pixels[11 * 8 + 5]);
        assertEquals(0x123456, s.pixels[11 * 8 + 6]);
        assertEquals(WHITE, s.pixels[9 * 8 + 7]);
        assertEquals(0x123456, s.pixels[10 * 8 + 7]);
        assertEquals(0x123456, s.pixels[7]);
        // With the last argument true, magenta is copied like any other colour.
        image.draw(s, 0, 0, 32, 0, true);
        assertEquals(0xFF00FF, s.pixels[0]);
    }

    @Test
    public void theCameraTargetStaysInsideTheWorld() {
        GameBase.screenWidth = 176;
        GameBase.screenHeight = 220;
        GameBase.initGlobals();
        GameBase.worldWidth = 384;
        GameBase.worldHeight = 100; // smaller than the screen
        // Camera targets are kept in units of 1/128 pixel, hence the shifts by 7.
        GameBase.targetX = 1000 << 7;
        GameBase.targetY = 50 << 7;
        GameBase.clampCameraTarget();
        // The visible left edge is clamped to 384 - 176 = 208 pixels.
        assertEquals(384 - 176, GameBase.targetX - GameBase.viewOffsetX >> 7);
        // A world shorter than the screen pins the top edge at 0.
        assertEquals(0, GameBase.targetY - GameBase.viewOffsetY >> 7);
        GameBase.targetX = 10 << 7;
        GameBase.clampCameraTarget();
        assertEquals(0, GameBase.targetX - GameBase.viewOffsetX >> 7);
    }

    @Test
    public void layersAreRedrawnOnlyWhenTheirBitsChange() {
        GameBase.screenWidth = 176;
        GameBase.screenHeight = 220;
        GameBase.initGlobals();
        GameBase.loadTileMap("level1");
        GameBase.tilesetImage = ImageLoader.load("/tiles.bmp");
        GameBase.prepareTiles();
        Surface tiles = GameBase.tileBuffer;
        assertEquals(BRICK, tiles.pixels[148 * 176 + 101]); // brick tile (6, 9) of layer 1
        GameBase.layerMask = 65535 & ~2; // clears the bricks' bit only
        // A first argument of 2 still leaves the brick pixel in place.
        GameBase.updateLayers(2, 31);
        assertEquals(BRICK, tiles.pixels[148 * 176 + 101]);
        // A first argument of 0 redraws the tiles under the new mask.
        GameBase.updateLayers(0, 31);
        assertEquals(0, tiles.pixels[148 * 176 + 101]); // black: this level has no background
        assertFalse(GameBase.loadTileMap("absent"));
    }

    @Test
    public void stringsKeepToTheirRoomAndTheirCachedWidthsFollowThem() {
        GameBase.loadText("text.txt"); // string 0: "00000", room 5
        // With no font loaded, textWidth returns 0.
        assertEquals(0, GameBase.textWidth(0)); // no font yet
        GameBase.setString(0, "1234567");
        assertEquals("12345", GameBase.getString(0));
        GameBase.setString(0, "-7");
        assertEquals(-7, GameBase.stringToInt(0));
        GameBase.setChar(0, 1, 'x');
        // Text that doesn't parse as a number, here "-x", converts to 0.
        assertEquals(0, GameBase.stringToInt(0));
        // Building the sheet with false is what loads the font that textWidth uses below.
        new SpriteData("sprites", false); // its font: glyphs 8 pixels wide, 12 high
        GameBase.setString(0, "12");
        assertEquals(16, GameBase.textWidth(0));
        // '|' starts a new line, so the width is the longer line, 3 glyphs × 8 = 24, and the
        // height is 2 lines × 12 = 24.
        GameBase.setString(0, "1|234");
        assertEquals(24, GameBase.textWidth(0));
        assertEquals(24, GameBase.textHeight(0));
        GameBase.setString(0, "12345"); // a word wider than the line is not broken
        assertEquals(1, GameBase.wrapText(0, 0, 0, 16));
        assertEquals("12345", GameBase.getString(0));
    }

    @Test
    public void aBoxLeavesOutTheSpritesDrawnAfterItUnlessTheyAreFixed() {
        SpriteData sheet = new SpriteData("sprites", true);
        GameBase.selectDrawBuffer(0);
        GameBase.colorRed = 255;
        GameBase.drawShape(false, 7, 40, 0, 20, 20); // outline
        // Type 8 at (0, 0) with width 32 blanks out x 0..31 for the sprites drawn after it.
        GameBase.drawShape(false, 8, 0, 0, 32, 64); // leave out x 0..31
        GameBase.drawSprite(false, 0, 16, 16); // the player, 16x16 around (16, 16)
        GameBase.drawSprite(true, 0, 16, 48);
        GameBase.selectDisplayBuffer(0);
        Surface s = new Surface(64, 64);
        GameBase.render(s, sheet);
        // The sprite without the fixed flag falls inside the left-out area and is not drawn.
        assertEquals(0, s.pixels[16 * 64 + 16]);
        assertEquals(0xFFFF00, s.pixels[48 * 64 + 16]);
        // The outline's top-left corner is red, while the point (50, 10) inside it stays empty.
        assertEquals(0xFF0000, s.pixels[40]);
        assertEquals(0, s.pixels[10 * 64 + 50]);
    }

    @Test
    public void aBoxOutOfViewLeavesItsSpriteWhereItWas() throws Exception {
        GameBase.isActive = true;
        GameBase.screenWidth = 176;
        GameBase.screenHeight = 220;
        // The constructor and drawBox are private, so reflection is used to reach them.
        Constructor<ScriptVm> create = ScriptVm.class.getDeclaredConstructor(int.class, short.class);
        create.setAccessible(true);
        ScriptVm sprite = create.newInstance(0, (short) 1);
        Field posX = ScriptVm.class.getDeclaredField("posX");
        posX.setAccessible(true);
        // An x of 1000 puts the sprite well to the right of the 176-pixel screen.
        posX.setShort(sprite, (short) 1000);
        Method drawBox = ScriptVm.class.getDeclaredMethod("drawBox", short.class, short.class, short.class, short.class, short.class);
        drawBox.setAccessible(true);
        drawBox.invoke(sprite, (short) 7, (short) 20, (short) 20, (short) 1, (short) 1); // centred on the sprite, out of view
        assertEquals(1000, posX.getShort(sprite));
    }

    @Test
    public void aReplyReadsArraysOfNumbersEmptyArraysNullsNegativesAndLineBreaks() {
        JsonParser reply = new JsonParser("{\"ids\": [\n  1,\n  22\n ],\n \"none\": [],\n \"gone\": null,\n \"score\": -5,\n \"n\": 7}");
        assertEquals(Arrays.asList(1, 22), reply.get("ids"));
        // An empty array is read as an empty Vector.
        assertEquals(new Vector(), reply.get("none"));
        // null is read as a JsonParser object, not as Java null.
        assertTrue(reply.get("gone") instanceof JsonParser);
        assertEquals(-5, reply.get("score"));
        assertEquals(7, reply.get("n"));
    }

    @Test
    public void aReplyWithNoLengthIsOnlyTheBytesSent() throws Exception {
        // Port 0 asks for a free port, and the server listens only on loopback with a backlog of
        // 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpFetcher fetcher = HttpFetcher.getInstance();
            fetcher.startFetch();
            fetcher.request("http://localhost:" + server.getLocalPort() + "/");
            try (Socket s = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads the request up to its blank line so the reply goes out after the whole
                // request.
                while (!request.readLine().isEmpty()) {} // the request's lines, up to the blank one
                // The HTTP/1.0 reply has no Content-Length, so closing the socket is the only
                // thing that ends its body.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n\r\n{}".getBytes());
            }
            Host.waitFor("the reply", () -> !fetcher.isReady());
            // Only the two bytes of "{}" make up the result.
            assertEquals(2, ((byte[]) fetcher.getResult()).length);
        }
    }
}
