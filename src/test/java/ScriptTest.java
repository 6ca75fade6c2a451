import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

// Script 1 of src/test/scripts/allscripts1.bin, on the strings of strings.txt: LEFT runs the string ops,
// RIGHT a session with the stand-in server that the test starts on localhost.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static HttpServer server;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 takes any free port, and the JAD below is rewritten to it.
        server = SessionServer.start(0);
        File jad = File.createTempFile("session", ".jad");
        jad.deleteOnExit();
        // the game's JAD, its Session-URL pointed at the port the stand-in got
        String attributes = new String(Files.readAllBytes(Paths.get("CGame.jad")), "UTF-8");
        // Only the ":8090/" in the Session-URL changes.
        Files.write(jad.toPath(), attributes.replace(":8090/", ":" + server.getAddress().getPort() + "/").getBytes("UTF-8"));
        Host.start(jad.getPath());
    }

    @Test
    public void a_stringsAreSetJoinedConvertedWrappedAndDrawn() {
        Host.press(Host.LEFT);
        // String 6 is awaited as the last op's result. The others are read after it.
        Host.waitFor("the ops ran", () -> GameBase.getString(6).equals("3"));
        assertEquals("129", GameBase.getString(0)); // 123 converted, then its third char set to '9'
        assertEquals("123-45|", GameBase.getString(2)); // "123" joined with "-45"
        assertEquals("5", GameBase.getString(3)); // int("-45") + 50
        // glyphs are 8 pixels wide: at 64 pixels a line holds 8 of them
        assertEquals("ONE TWO|THREE|FOUR", GameBase.getString(5));
        // The widest line, "ONE TWO", is 7 × 8 = 56 pixels, and three lines are 3 × 12 = 36 high.
        assertEquals(56, GameBase.textWidth(5));
        assertEquals(36, GameBase.textHeight(5));
        // "129" at (20, 30): the 3x5 digit patterns drawn 2 pixels a dot
        Host.waitFor("the string is drawn", () -> Host.pixel(22, 30) == 0xFFFFFF);
        // Row 0 of '1' is 010, so x 20..21 stay unlit.
        assertNotEquals(0xFFFFFF, Host.pixel(20, 30));
        // The second glyph starts at 20 + 8 = 28.
        assertEquals(0xFFFFFF, Host.pixel(28, 30));
        assertNotEquals(0xFFFFFF, Host.pixel(38, 32));
    }

    @Test
    public void b_aSessionSendsTheEntriesAndReadsTheReply() {
        Host.press(Host.RIGHT);
        Host.waitFor("the reply is read", () -> GameBase.getString(12).equals("3"));
        // Status 2 is read once the reply has come.
        assertEquals(2, GameBase.sessionStatus);
        assertEquals("200", GameBase.getString(9));
        assertEquals("7", GameBase.getString(10)); // n
        assertEquals("42", GameBase.getString(11)); // score
    }

    @Test
    public void c_theGameRunsOnWhileARequestWaits_aFailedOneShowsNoConnectionAndTheNextKeyEndsTheGame() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping frees the port for the silent socket below.
        server.stop(0);
        try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) { // takes the request, never answers
            Host.press(Host.RIGHT);
            Host.waitFor("the request is sent", () -> GameBase.sessionStatus == 1);
            // The paints in this time must not block on the pending request.
            Thread.sleep(500); // a few paints ask the fetcher whether it is done
            boolean[] ran = { false };
            Display.getDisplay(CGame.instance).callSerially(() -> ran[0] = true);
            Host.waitFor("the game's event thread goes on", () -> ran[0]);
            assertEquals(1, GameBase.sessionStatus); // still waiting for the reply
        } // closing the server fails the request
        Host.waitFor("no connection", () -> GameBase.noConnection);
        // The failed request leaves the status at 1 and sets noConnection.
        assertEquals(1, GameBase.sessionStatus);
        // Any key after the failure ends the game.
        Host.press(Host.FIRE);
        Host.waitFor("the game loop ended", () -> !CGame.isActive);
    }
}
