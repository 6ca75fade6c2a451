/*
 * Full-screen MIDP canvas that runs the game loop on its own thread and turns device key events
 * into per-row press, release and held flags. It paints one of three things: a no-connection
 * message, a loading animation or the game frame. The constructor starts the thread. run waits
 * until paint has got past the loading branch once, then initializes GameBase, matches the device
 * against /id.ent, loads the /k.map layout and loops at about 100 ms per frame. Key flags, pause
 * state and the repaint handshake are static fields shared by the UI callbacks and the loop
 * thread.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Time in milliseconds until which key presses and releases only clear all key flags instead
     * of being recorded.
     */
    public static long blockUntil = 0;

    // key input system
    private static short[] keyLayout;
    public static byte[] keyEdges; // press events
    private static byte[] keyPulses; // release events
    private static byte[] keyState; // currently held keys

    /**
     * Counts the 50 ms sleeps that run spends in its wait-for-key mode.
     */
    public static int idleTicks = 0;
    /**
     * Target frame time in milliseconds, set to 100 in run; the loop pads each frame up to it,
     * with at least 5 ms of padding.
     */
    private static int frameInterval;
    private Thread loopThread;
    public static boolean gcRequested = false;
    /**
     * Off-screen buffer that the game renders into and paint copies to the screen; the loading
     * branch skips drawing while it is null.
     */
    public static Surface frame;
    private long lastFpsTime = 0;
    private long frameTime = 0;
    static long frameCount = 0;
    private static int fps;
    private int fpsSum;
    private long fpsWindowStart = 0L;
    private long lastPaintTime = 0L;
    private long paintCount = 0L;
    /**
     * Ten device key codes from the chosen /id.ent record; the first four must map to LEFT, RIGHT,
     * UP and DOWN, and /k.map bytes 1 to 19 refer to these slots.
     */
    private static int[] keyCodes = new int[10];
    private static boolean firstPaint = true;
    public static byte mode = 0;
    public static long startTime = 0L;
    private static int scrollPos = 0; // current frame of the loading animation
    private static int lastScroll = 0; // track previous start frame
    private static int scrollOffset = 0; // offset for circular animation
    private boolean initialized = false;
    /**
     * Value of CGame.isRunning saved by pause as 1 or 0; -1 means nothing is saved, so a second
     * pause keeps the first saved value.
     */
    private static byte savedSoundState = -1;
    /**
     * Guards paint against rendering the game frame again while a render is still marked as
     * running.
     */
    private static boolean painting = false;
    /**
     * Set by run before it requests a repaint and cleared by paint, so run asks for a new repaint
     * only after the previous one was handled.
     */
    private static boolean repaintPending = false;
    /**
     * Set by a paint that gets past the loading branch; run's startup wait polls until then.
     */
    private boolean started = false;
    private static boolean paused = false;
    private static long lastTickTime = 0L;
    /**
     * Ring of the last 16 per-second fps values; fpsSum keeps their running total.
     */
    private int[] fpsHistory = new int[16];
    private int fpsIndex = 0;
    private static boolean timerStarted = false;
    /**
     * Scans /id.ent for a record matching this device and loads that record's key codes into
     * keyCodes. The file starts with a record count byte; each record holds a skipped int, the
     * screen width and height, and ten key code ints. A record matches when its size equals the
     * canvas size and codes 0 to 3 map to LEFT, RIGHT, UP and DOWN. With useDefaults the first
     * record is taken even without a match, and its first five codes are replaced by the device's
     * own. Returns whether a real match was found; read errors end the scan.
     */
    private boolean checkIdent(boolean useDefaults) {
        int width = getWidth();
        int height = getHeight();
        boolean found = false;
        int keysInRecord = 0;
        try {
            InputStream id = GameBase.openResource("/id.ent");
            int bytesRead = keysInRecord = id.read();
            for (bytesRead = 0; bytesRead < keysInRecord; ++bytesRead) {
                GameBase.readInt(id);
                int screenW = GameBase.readInt(id); // screen width
                int screenH = GameBase.readInt(id); // screen height
                for (int i = 0; i < 10; ++i) {
                    keyCodes[i] = GameBase.readInt(id);
                }

                try {
                    // getGameAction throws IllegalArgumentException for codes the device does not
                    // know; the catch below treats that as no match.
                    if (screenW == width && screenH == height && getGameAction(keyCodes[0]) == LEFT
                            && getGameAction(keyCodes[1]) == RIGHT && getGameAction(keyCodes[2]) == UP
                            && getGameAction(keyCodes[3]) == DOWN) {
                        found = true;
                    }
                } catch (IllegalArgumentException ix) {}

                if (found || useDefaults) {
                    if (!found) {
                        keyCodes[0] = getKeyCode(LEFT);
                        keyCodes[1] = getKeyCode(RIGHT);
                        keyCodes[2] = getKeyCode(UP);
                        keyCodes[3] = getKeyCode(DOWN);
                        keyCodes[4] = getKeyCode(FIRE);
                    }

                    // The byte after the chosen record's key codes goes to DeviceSettings.apply;
                    // the next six bytes are read and dropped.
                    bytesRead = id.read();
                    DeviceSettings.apply(bytesRead);
                    bytesRead = id.read();
                    bytesRead = id.read();
                    bytesRead = id.read();
                    bytesRead = id.read();
                    bytesRead = id.read();
                    bytesRead = id.read();
                    break;
                }

                // Record not chosen: skip its 8 trailing bytes to reach the next record.
                id.skip(8);
            }

            id.close();
        } catch (Exception ex) {}

        return found;
    }

    /**
     * Finds the block for targetProfile in /k.map and copies its 81 bytes into keyLayout, three
     * codes per row. Each block is a profile byte followed by 81 layout bytes, and blocks for
     * other profiles are skipped whole. A byte from 1 to 19 is a slot in keyCodes, so byte 3
     * becomes keyCodes[2]; 0 and bytes from 20 up are stored as literal key codes. Returns false
     * if the profile is absent or reading fails. It reads keyCodes, so checkIdent must run first.
     */
    public static boolean loadKeyMap(int targetProfile) {
        boolean loaded = false;

        try {
            InputStream in = GameBase.openResource("/k.map");

            int profile = -1;

            while (profile != targetProfile) {
                if ((profile = in.read()) == -1) {
                    return loaded;
                }

                if (targetProfile != profile) {
                    in.skip(9 * 9);
                }
            }

            for (int i = 0; i < 9 * 9; ++i) {
                int key = in.read();

                if (key < 20 && key != 0) {
                    key = keyCodes[key - 1];
                }

                keyLayout[i] = (short) key;
            }

            in.close();
            loaded = true;
        } catch (Exception e) {
            return loaded;
        }

        return loaded;
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        GameBase.stateBuffer = new byte[60];
        GameBase.stateIndex = -1;
        // Room for 30 rows of three device key codes, with a row found at index i/3. The three
        // flag arrays use slots 0 to 29 for rows, slot 30 as an any-key flag and slot 31 for the
        // pause and resume signal.
        keyLayout = new short[10 * 9];
        keyState = new byte[32 + 1];
        keyEdges = new byte[32 + 1];
        keyPulses = new byte[32 + 1];
        // The loop thread starts here, but run blocks until paint has got past its loading branch.
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    /**
     * Sets flags for every layout row whose three codes include key, so one key can drive several
     * rows. A press (eventType non-zero) sets the held and press flags; a release clears the held
     * flag and sets the release flag. Slot 30 mirrors any row change. For example, a code found at
     * keyLayout[7] belongs to row 2, so pressing it sets keyState[2] and keyEdges[2].
     */
    private static void applyKey(int key, byte eventType) {
        // Empty layout entries hold 0, so a 0 code would otherwise match every unused row.
        if (key == 0) {
            return;
        }

        int row = 0;

        if (eventType != 0) {
            for (int i = 0; i < keyLayout.length; i += 3) {
                if (keyLayout[i] == key || keyLayout[i + 1] == key || keyLayout[i + 2] == key) {
                    keyState[row] = 1;
                    keyState[32 - 2] = 1;
                    keyEdges[row] = 1;
                    keyEdges[32 - 2] = 1;
                }

                ++row;
            }
        } else {
            for (int i = 0; i < keyLayout.length; i += 3) {
                if (keyLayout[i] == key || keyLayout[i + 1] == key || keyLayout[i + 2] == key) {
                    keyState[row] = 0;
                    keyState[32 - 2] = 0;
                    keyPulses[row] = 1;
                    keyPulses[32 - 2] = 1;
                }

                ++row;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // With no connection any key ends the game: clearing CGame.isActive stops run's loop,
        // which then pauses and quits.
        if (GameBase.noConnection) {
            CGame.isActive = false;
            return;
        }

        if (blockUntil > System.currentTimeMillis()) {
            clearKeys(false);
        } else {
            // Bit 1 of waitKeyFlags means run is waiting for a press; the press ends that wait and
            // is recorded on cleared flags.
            if ((GameBase.waitKeyFlags & 1) != 0) {
                GameBase.waitKeyFlags = 0;
                clearKeys(false);
            }

            applyKey(keyCode, (byte) 1);
        }
    }

    public final void keyReleased(int keyCode) {
        if (blockUntil > System.currentTimeMillis()) {
            clearKeys(false);
        } else {
            // Bit 2 is the release counterpart of the press wait in keyPressed.
            if ((GameBase.waitKeyFlags & 2) != 0) {
                GameBase.waitKeyFlags = 0;
                clearKeys(false);
            }

            applyKey(keyCode, (byte) 0 /* release event */);
        }
    }

    /**
     * Zeroes slots 0 to 31 of all three flag arrays; with includeSystem, slot 31 (the pause and
     * resume signal) is kept.
     */
    public static void clearKeys(boolean includeSystem) {
        for (int i = 0; i < 32; i++) {
            if (i == 32 - 1 && includeSystem) {
                continue;
            }
            keyEdges[i] = keyPulses[i] = keyState[i] = 0;
        }
    }

    /**
     * Leaves the paused state. It clears keys, raises release flags in slots 31 and 30, drops any
     * key wait and restores CGame.isRunning from the value pause saved. It then resets the repaint
     * guards so the next loop pass repaints.
     */
    private static void resume() {
        paused = false;
        clearKeys(true);
        keyPulses[32 - 1] = 1;
        keyPulses[32 - 2] = 1;
        GameBase.waitKeyFlags = 0;

        if (savedSoundState != -1) {
            CGame.isRunning = savedSoundState != 0;
        }

        savedSoundState = -1;
        painting = false;
        repaintPending = false;
        paused = false;
    }

    /**
     * Enters the paused state: clears keys, raises press flags in slots 31 and 30 and stops
     * CGame.isRunning, saving the previous value only if none is saved yet. run's loop resumes by
     * itself once the canvas is shown again.
     */
    public static void pause() {
        clearKeys(true);
        keyEdges[32 - 1] = 1;
        keyEdges[32 - 2] = 1;
        paused = true;
        GameBase.waitKeyFlags = 0;

        if (savedSoundState == -1) {
            savedSoundState = (byte) (CGame.isRunning ? 1 : 0);
            CGame.isRunning = false;
        }
    }

    protected final void showNotify() {
        // With GameBase.ignoreVisibility set, visibility changes neither resume nor pause the
        // game.
        if (GameBase.ignoreVisibility) {
            return;
        }
        resume();
    }

    protected final void hideNotify() {
        if (GameBase.ignoreVisibility) {
            return;
        }
        pause();
    }

    /**
     * Exceptions from any branch are swallowed here, so a failed paint never reaches the caller.
     */
    public final void paint(Graphics graphics) {
        try {
            if (GameBase.noConnection) {
                int i;
                int lineWidth;

                // set default font
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                graphics.setFont(font);

                // split text into lines
                String text = "There is no internet connection available.\nLeaving now.";
                // The line array holds as many font lines as fit the screen height; wrapping stops
                // one line short so the rest of the text fits the last slot.
                int maxlines = getHeight() / font.getHeight();
                String[] lines = new String[maxlines];

                i = 0;
                int lineCount = 0;
                do {
                    ++i;
                    // The width of the first i characters plus a 30-pixel margin is tested against
                    // the screen width. On overflow, or on a newline at i, the line is cut at the
                    // nearest space or newline at or before i and wrapping restarts on the rest.
                    // If none precedes i, the line keeps growing.
                    lineWidth = font.charsWidth(text.toCharArray(), 0, i);
                    boolean atEnd = i >= (text.length());
                    if (atEnd || lineCount == (maxlines - 1)) {
                        break;
                    }

                    // leave a margin
                    lineWidth += 30;
                    if (lineWidth > getWidth() || text.charAt(i) == '\n') {
                        for (int n = i; n > 0; n--) {
                            if (text.charAt(n) == ' ' || text.charAt(n) == '\n') {
                                String substr = text.substring(0, n);
                                lines[lineCount++] = substr;
                                text = text.substring(n + 1);

                                i = 0;
                                break;
                            }
                        }
                    }
                } while (true);
                // Whatever text is left, however long, becomes the last line.
                lines[lineCount++] = text;

                // draw all lines
                graphics.setClip(0, 0, getWidth(), getHeight());

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());

                graphics.setColor(255, 255, 255);

                // y starts half a block of lineCount+1 lines above the centre and moves down one
                // font height before each line. With height 320, font height 20 and two lines, it
                // starts at 130 and the lines are drawn at 150 and 170.
                int y = getHeight() / 2 - (font.getHeight() * (lineCount + 1)) / 2;
                for (int l = 0; l < lineCount; l++) {
                    char[] lineChars = lines[l].toCharArray();
                    int x = getWidth() / 2 - font.charsWidth(lineChars, 0, lineChars.length) / 2;
                    y += font.getHeight();
                    graphics.drawChars(lineChars, 0, lineChars.length, x, y, 0);
                }

                return;
            } else {
                // The first paint clears the whole screen to white once.
                if (firstPaint) {
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    firstPaint = false;
                }
                if (CGame.isActive) {
                    if (GameBase.loadingInProgress) {
                        if (frame != null) {
                            if (GameBase.loadingScreen && LoadingAnimation.sprites != null) {
                                int i;
                                int startFrame = LoadingAnimation.startFrame;
                                int stepCount = LoadingAnimation.stepCount;
                                int framesPerStep = LoadingAnimation.framesPerStep;

                                // Looping mode: each paint advances the offset by framesPerStep
                                // and wraps after stepCount steps, and a new startFrame restarts
                                // it. With startFrame 4, stepCount 3 and framesPerStep 2, paints
                                // start at frames 4, 6, 8, then 4 again.
                                if (LoadingAnimation.looping) {
                                    if (startFrame != lastScroll) {
                                        scrollOffset = 0;
                                    }
                                    lastScroll = startFrame;

                                    scrollPos = startFrame + scrollOffset;
                                    scrollOffset += framesPerStep;
                                    if (scrollOffset >= (stepCount * framesPerStep)) {
                                        scrollOffset = 0;
                                    }

                                    if (scrollOffset < 0) {
                                        scrollOffset = (stepCount - 1) * framesPerStep;
                                    }
                                } else {
                                    // Progress mode picks the frame from GameBase.loadProgress as
                                    // a percent of stepCount: startFrame 0, stepCount 10 and
                                    // progress 45 give 4. Any result at or past
                                    // stepCount*framesPerStep falls back to startFrame.
                                    scrollPos = startFrame
                                            + ((stepCount * GameBase.loadProgress) / 100);
                                    if (scrollPos == 0) {
                                        scrollPos = startFrame;
                                    }

                                    if (scrollPos >= (stepCount * framesPerStep)) {
                                        scrollPos = startFrame;
                                    }
                                }

                                frame.setClip(0, 0, getWidth(), getHeight());

                                int baseX = LoadingAnimation.posX;
                                int baseY = LoadingAnimation.posY;
                                // Draws framesPerStep consecutive sprite frames at the same
                                // position, skipping frame 0 whenever it comes up.
                                for (i = 0; i < LoadingAnimation.framesPerStep; i++) {
                                    if (scrollPos == 0) {
                                        scrollPos++;
                                    }

                                    LoadingAnimation.sprites.draw(
                                            frame, scrollPos,
                                            baseX, baseY, false);
                                    scrollPos++;
                                }
                            }

                            // The whole frame is copied to the screen, even when the loading
                            // screen or its sprites are not set.
                            frame.drawTo(graphics, 0, 0, 0, 0, frame.width, frame.height);
                        }

                        // Clearing the flag lets run request the next repaint; returning here
                        // skips setting started.
                        repaintPending = false; // handled
                        return;
                    }
                    started = true;
                    // Renders only after run has finished initialization, and never while a
                    // previous render is still marked as running.
                    if (initialized && !painting) {
                        painting = true;

                        try {
                            if (GameBase.renderEnabled) {
                                GameBase.render(frame);
                            }

                            // paintCount counts paints in a window that restarts after more than
                            // 999 ms.
                            lastPaintTime = System.currentTimeMillis();
                            paintCount++;

                            long deltaTime = lastPaintTime
                                    - fpsWindowStart;
                            if (deltaTime > 999L) {
                                paintCount = 0L;
                                fpsWindowStart = System
                                        .currentTimeMillis();
                            }

                            graphics.setClip(0, 0, getWidth(), getHeight());

                            if (frame != null) {
                                frame.drawTo(graphics, 0,
                                        0, 0, 0, GameBase.screenWidth,
                                        GameBase.screenHeight);
                            }

                            // Both flags are cleared on success and on failure, so one failed
                            // render does not block later repaints.
                            painting = false;
                            repaintPending = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            painting = false;
                            repaintPending = false;
                        }
                    }
                }
                return;
            }
        } catch (Exception ex) {}
    }

    /**
     * Loop thread body: one-time setup, then frames until CGame.isActive goes false or an
     * exception escapes, after which the game is paused and CGame.quit is called.
     */
    public final void run() {
        // initialize on first run
        if (!this.initialized) {
            this.setFullScreenMode(true);

            // wait for paint() to be called initially
            try {
                // Polls every 10 ms until paint sets started.
                while (!this.started) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException ix) {}

            GameBase.init();
            CGame.isActive = true;
            startTime = System.currentTimeMillis();

            // A strict match is tried first; otherwise the first /id.ent record is used with the
            // device's own direction and fire codes. loadKeyMap must follow, since it reads
            // keyCodes.
            if (!checkIdent(false)) {
                System.err.println("ident failed");
                checkIdent(true);
            }
            loadKeyMap(0);
            GameBase.screenWidth = getWidth();
            GameBase.screenHeight = getHeight();
            frameInterval = 100;
            clearKeys(false);
            LoadingAnimation.initialize();

            initialized = true;
        }
        try {
            while (true) {
                if (!timerStarted) {
                    timerStarted = true;
                }
                long frameStart = System.currentTimeMillis();
                // A non-zero waitKeyFlags puts the loop into a 50 ms sleep cycle, with no
                // rendering, until keyPressed or keyReleased clears the flags.
                boolean atMinimalMode = (GameBase.waitKeyFlags != 0);

                if (!CGame.isActive) {
                    break;
                }

                // wait for a key before continuing the game loop
                if (atMinimalMode) {
                    lastTickTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ix) {}
                    idleTicks++;
                    lastTickTime = System.currentTimeMillis();
                    continue;
                }

                // game loop
                // handle pause/resume
                if (paused && CGame.canvas.isShown()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ix) {}
                    showNotify();
                }
                // perform deferred GC if requested
                if (gcRequested) {
                    GameBase.collectGarbage();
                }
                // update timing and fps
                frameTime = System.currentTimeMillis();
                frameCount++;

                // fps becomes the number of loop passes in the last window of just over a second.
                if (frameTime - lastFpsTime > 999L) {
                    fps = (int) frameCount;
                    frameCount = 0L;
                    lastFpsTime = System
                            .currentTimeMillis();
                }

                // The index wraps from 15 to 0 by masking; the old value in the slot leaves fpsSum
                // before the new one goes in.
                fpsIndex++;
                fpsIndex &= 0x0F;

                fpsSum -= fpsHistory[fpsIndex];
                fpsSum += fps;
                fpsHistory[fpsIndex] = fps;

                // signal repaint
                if (!repaintPending) {
                    repaintPending = true;
                    this.repaint();
                    this.serviceRepaints();
                }

                // frame rate limiting
                lastTickTime = System.currentTimeMillis();
                long frameEnd = lastTickTime;

                // Pads the frame to frameInterval by yielding, with at least 5 ms: a 30 ms frame
                // waits 70 ms, a 120 ms frame waits 5 ms.
                long delta = frameInterval
                        - (frameEnd - frameStart);
                if (delta <= 5L) {
                    delta = 5L;
                } // minimum 5ms delay
                long targetWakeTime = System.currentTimeMillis() + delta;
                do {
                    Thread.yield(); // yield thread
                } while (System.currentTimeMillis() <= targetWakeTime);

                if (!CGame.isActive) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pause();
        CGame.quit();
    }

    /**
     * When a media player reports its device unavailable, the game pauses for 100 ms and resumes.
     * This raises the pause and resume key signals and restores CGame.isRunning.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("deviceUnavailable")) {
            try {
                pause();
                Thread.sleep(100L);
                resume();
            } catch (InterruptedException ex1) {}
        }
    }
}
