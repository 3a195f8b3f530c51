/*
 * Drives the game's online flows end to end: each test starts a local game server, launches the
 * emulator into a game and points every client URL at that server. reply advances frames with
 * short sleeps until the game's netWait reaches 2, then joins the dialog's text lines into one
 * string. The tests cover score upload from the chapter-end stairs and from the ending screen, the
 * rank screen, the forum and exchange replies, and the error texts when the server is stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GameServer;

/**
 * Chapter end and the online calls of GameController against the game-server
 * stand-in (stubs.GameServer on a free loopback port; Settings point the client at it).
 */
public class OnlineTest {
    private EmuHarness h;
    private GameServer server;
    private Object controller;

    @Before
    public void start() throws Exception {
        // Port 0 takes any free port; getPort reports the bound port when the URL is built below.
        server = GameServer.start(0);
        h = EmuHarness.launch();
        h.toGame(false);
        // The controller is fetched once, after toGame, and is reused by pointAt and by every
        // test.
        controller = h.get("Game", "controller");
        pointAt("http://127.0.0.1:" + server.getPort() + "/net");
    }

    @After
    public void stop() throws Exception {
        h.close();
        server.stop();
    }

    /**
     * Sets both Settings URLs and the url field of the controller's canvas, so whichever one a
     * request reads leads to the test server; it needs controller already set.
     */
    private void pointAt(String url) throws Exception {
        h.set("Settings", "urlMain", url);
        h.set("Settings", "urlBackup", url);
        h.set(h.get(controller, "canvas"), "url", url);
    }

    /**
     * Read on the instance from h.game(); reply waits for 2, and the ending-screen test expects 0
     * once the reply box is closed.
     */
    private int netWait() throws Exception {
        return ((Integer) h.get(h.game(), "netWait")).intValue();
    }

    /** Frames (in real time: replies and the timeout run on the clock) until a reply text shows. */
    private String reply(int maxFrames) throws Exception {
        // Each check sleeps 50 ms, so maxFrames 200 allows at least 10 s of real time and 400 at
        // least 20 s, room for replies and the client's timeout.
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                Thread.sleep(50);
                return netWait() == 2;
            }
        }, maxFrames);
        // The text is read line by line from the dialog's style object before further frames run.
        Object pane = h.get("DialogPanel", "textStyle");
        StringBuffer b = new StringBuffer();
        int n = ((Integer) h.get(pane, "lineCount")).intValue();
        for (int i = 0; i < n; i++) {
            b.append(h.call(pane, "getLine", Integer.valueOf(i)));
        }
        h.frames(10);                                          // the message box opens
        return b.toString();
    }

    @Test
    public void chapterEndStairsUploadTheScoreOfTheStatsThenGoUpAndRankListsIt() throws Exception {
        // Floor 5 plus enterFloor(TRUE) climbs to 6, and maxFloor follows to 6, which gives the
        // score's floor term.
        h.set("GameMain", "floor", Integer.valueOf(5));
        h.call(h.get("Game", "main"), "enterFloor", Boolean.TRUE);
        h.untilMapOf(6, 300);
        assertEquals(6, h.getInt("MenuScreen", "maxFloor"));
        h.call(h.get("GameMain", "hero"), "setPosition", Integer.valueOf(6), Integer.valueOf(3)); // below (5,1)
        String[] names = {"life", "attack", "defense", "gold", "experience", "artifacts", "yellowKeys", "blueKeys",
            "redKeys", "gemCount"};
        int[] values = {1234, 11, 12, 13, 14, 15, 1, 2, 3, 4};
        for (int i = 0; i < names.length; i++) {
            h.set("GameMain", names[i], Integer.valueOf(values[i]));
        }
        // Worked sum: 12 (1234/100, integer division) + 2200 + 2400 + 260 + 280 + 750 + 5 + 20 +
        // 150 + 6000 + 40 = 12117.
        int score = 1234 / 100 + 11 * 200 + 12 * 200 + 13 * 20 + 14 * 20 + 15 * 50 + 1 * 5 + 2 * 10 + 3 * 50
                + 6 * 1000 + 4 * 10;

        h.tap(-1);                                             // the stairs up of floor 6
        assertTrue(reply(200).indexOf(String.valueOf(score)) >= 0);
        // The upload reply shows while the hero is still on floor 6; the climb only follows once
        // the reply is closed.
        assertEquals(6, h.getInt("GameMain", "floor"));
        h.tap(-5);                                             // closes the reply; play goes on up the stairs
        h.untilMapOf(7, 300);

        h.call(controller, "loadRank");
        final Object launcher = h.get(controller, "canvas");
        final Display display = Display.getDisplay(h.midlet);
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                Thread.sleep(50);
                return display.getCurrent() == launcher;       // the rank screen (2005) over the paused game
            }
        }, 200);
        Object[] ranks = (Object[]) h.get(controller, "rankList");
        // One entry, because the server was started fresh in start and only this test's upload
        // reached it.
        assertEquals(1, ranks.length);
        assertEquals(score, ((Integer) h.get(ranks[0], "score")).intValue());
        Image shot = Image.createImage(240, 320);
        h.call(launcher, "paint", shot.getGraphics());         // ListMenu row 0 (selected) drawn by the launcher
        int[] rgb = new int[1];
        // Pixel (18,42) samples ranking row 0; masking with 0xffffff drops alpha before the
        // comparison with COLOR_SELECTED.
        shot.getRGB(rgb, 0, 1, 18, 42, 1, 1);
        assertEquals(h.get("Widget", "COLOR_SELECTED"), Integer.valueOf(rgb[0] & 0xffffff));
        h.call(launcher, "keyPressed", Integer.valueOf(-7));   // right soft key leaves it
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                Thread.sleep(10);
                return display.getCurrent() == e.game();
            }
        }, 100);
        assertTrue(reply(50).indexOf('1') >= 0);               // back in the game: the reply text (one entry)
    }

    @Test
    public void endingScreenUploadsAndStaysThenForumAndExchangeRepliesReachOnMessage() throws Exception {
        h.call(h.get("Game", "main"), "queueScene", Integer.valueOf(7));
        h.frames(3);
        assertEquals(7, h.getInt("GameMain", "scene"));
        String[] names = {"life", "attack", "defense", "gold", "experience", "artifacts", "yellowKeys", "blueKeys",
            "redKeys", "gemCount"};
        int[] weights = {0, 200, 200, 20, 20, 50, 5, 10, 50, 10};
        // Same weights as the stairs test: life enters only as life/100 (weight 0 in the loop,
        // which starts at 1), and maxFloor adds 1000 per floor.
        int score = h.getInt("GameMain", "life") / 100 + h.getInt("MenuScreen", "maxFloor") * 1000;
        for (int i = 1; i < names.length; i++) {
            score += h.getInt("GameMain", names[i]) * weights[i];
        }
        h.tap(53);                                             // key 5 on the ending screen submits the score
        assertTrue(reply(200).indexOf(String.valueOf(score)) >= 0);
        h.tap(-5);
        h.frames(10);
        assertEquals(7, h.getInt("GameMain", "scene"));            // the ending screen stays
        assertEquals(0, netWait());
        Thread.sleep(10000);                                   // past the upload's timeout: its reply ended it
        h.call(controller, "loadForum");
        h.frames(1);                                           // a frame while the forum request waits
        String forum = reply(200);
        // The dialog text must equal NetConfig.forumInfo exactly, so the forum reply is stored
        // there before it is shown.
        assertEquals(h.get("NetConfig", "forumInfo"), forum);
        assertTrue(forum.indexOf('1') >= 0);                   // one player uploaded
        h.tap(-5);
        h.frames(2);
        h.call(controller, "loadExchange");
        assertTrue(reply(200).indexOf(String.valueOf(score)) >= 0); // the challenge is the best score
        Object exchange = h.get(controller, "exchangeInfo");
        assertNotNull(exchange);
        assertEquals(score, ((Integer) h.get(exchange, "challengeScore")).intValue());
    }

    @Test
    public void serverDownUploadShowsTheTimeoutTextAfterTenSecondsAndForumItsError() throws Exception {
        // With the server stopped, the upload can only end by timeout; the elapsed-time check
        // needs at least 10000 ms, so reply gets 400 frames.
        server.stop();
        long t = System.currentTimeMillis();
        h.call(controller, "uploadScore", Integer.valueOf(500), "", "", "");
        assertEquals("上传积分异常", reply(400));
        assertTrue(System.currentTimeMillis() - t >= 10000);
        h.tap(-5);
        h.frames(2);
        // The forum request after the failed upload shows its own error text, not the upload's.
        h.call(controller, "loadForum");
        assertEquals("访问论坛异常", reply(200));
    }
}
