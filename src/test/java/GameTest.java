import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game as shipped, started from its JAD; the tests follow one play of it in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int PLAYER = 0xFFFF00, BOX = 0x000080, BRICK = 0xC04040, SKY = 0xA0C0FF, SKY_STRIPE = 0x4080FF;
    /**
     * Shared by all tests, which run in name order on one game. Every counted move must go through
     * move(), or the panel check of the next move fails.
     */
    static int moves = 0;

    @BeforeClass
    public static void start() {
        Host.start("CGame.jad");
    }

    // each move of the player counts in the panel's string
    static void move(int keyCode) {
        Host.press(keyCode);
        String count = String.valueOf(++moves);
        // Waiting for the panel keeps each move handled before the next press.
        Host.waitFor("move " + count, () -> GameBase.getString(0).equals(count));
    }

    @Test
    public void a_theLevelShowsTheBoxAndThePlayer_anArrowKeyMovesIt() {
        // script 1 puts the panel at (4, 4) and the player's centre on tile (2, 6): (40, 104)
        Host.waitFor("the player is drawn", () -> Host.pixel(40, 104) == PLAYER);
        assertEquals(BOX, Host.pixel(50, 10));
        move(Host.RIGHT);
        // One move is one 16-pixel tile: x goes from 40 to 56.
        Host.waitFor("the player moved right", () -> Host.pixel(56, 104) == PLAYER && Host.pixel(40, 104) != PLAYER);
    }

    @Test
    public void b_walkingRightScrollsTheTilesAndBackgroundUntilTheWorldsEdge() {
        assertEquals(0, GameBase.cameraX);
        assertEquals(BRICK, Host.pixel(101, 148)); // brick tile (6, 9) at x 96..111, lighter where x + y is not a multiple of 4
        assertEquals(SKY, Host.pixel(0, 50));
        for (int i = 0; i < 3; i++) {
            move(Host.RIGHT);
        }
        // the player at x 104 sits mid-screen: the camera is at 16
        Host.waitFor("the camera follows", () -> GameBase.cameraX == 16);
        Host.waitFor("the background moved", () -> Host.pixel(0, 50) == SKY_STRIPE && Host.pixel(48, 50) == SKY);
        assertNotEquals(BRICK, Host.pixel(101, 148));
        // The brick tile moved left with the camera: 101 − 16 = 85.
        assertEquals(BRICK, Host.pixel(85, 148));
        // 104 + 17 × 16 = 376.
        for (int i = 0; i < 17; i++) { // to x 376, the world's right edge
            move(Host.RIGHT);
        }
        for (int i = 0; i < 2; i++) { // past it the player stays and no move counts: out of view it would not run again
            Host.press(Host.RIGHT);
            // These presses change no count, so the wait is on the key edge being taken, not on
            // the panel.
            Host.waitFor("the press is taken", () -> GameCanvas.keyEdges[1] == 0);
        }
        move(Host.UP);
        // On screen x is 376 − 208 = 168, and one tile up y is 104 − 16 = 88.
        Host.waitFor("the player is drawn at the edge", () -> Host.pixel(168, 88) == PLAYER && Host.pixel(168, 104) != PLAYER);
        assertEquals(GameBase.worldWidth - GameBase.screenWidth, GameBase.cameraX);
        assertEquals(208, GameBase.cameraX);
    }

    @Test
    public void c_fireClearsTheBrickLayersBit() {
        assertEquals(BRICK, Host.pixel(101, 148)); // brick tile (19, 9) with the camera at 208
        Host.press(Host.FIRE);
        Host.waitFor("the brick layer is gone", () -> Host.pixel(101, 148) != BRICK);
        assertEquals(1, GameBase.layerMask);
    }

    @Test
    public void d_paintDuringALoadDrawsTheLoadingIcon_aPaintThatFailsStopsNoLaterOne() {
        LoadingAnimation.sprites = new SpriteData("loading", true);
        LoadingAnimation.startFrame = 1;
        LoadingAnimation.stepCount = 4;
        LoadingAnimation.framesPerStep = 1;
        LoadingAnimation.looping = true;
        GameBase.loadingScreen = true;
        GameBase.loadingInProgress = true;
        // entry 1 of the loading sheet is the top left quarter of a 16 pixel square centred at (88, 110)
        Host.waitFor("the loading icon is drawn", () -> Host.pixel(84, 106) == 0x00FF00);
        GameBase.loadingInProgress = false;
        boolean[] failed = { false };
        // callSerially runs this on the game's event thread.
        Display.getDisplay(CGame.instance).callSerially(() -> {
            CGame.canvas.paint(null); // throws inside, at the first use of its Graphics
            // This is set only if paint(null) returns, so the exception has to stay inside paint.
            failed[0] = true;
        });
        Host.waitFor("the failing paint ran", () -> failed[0]);
        // The 23rd counted move. It shows that events still run after the failing paint.
        move(Host.LEFT);
    }

    @Test
    public void e_hashEndsTheMidlet() {
        Host.press('#');
        Host.waitFor("the game loop ended", () -> !CGame.isActive);
    }
}
