package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GameServer;

/**
 * Chapter end (J21) and the online calls (J22) of GameController against the game-server
 * stand-in (stubs.GameServer on a free loopback port; Settings point the client at it).
 */
public class OnlineTest {
    private EmuHarness h;
    private GameServer server;
    private Object controller;

    @Before
    public void start() throws Exception {
        server = GameServer.start(0);
        h = EmuHarness.launch();
        h.toGame(false);
        controller = h.get("Game", "controller");
        pointAt("http://127.0.0.1:" + server.getPort() + "/net");
    }

    @After
    public void stop() throws Exception {
        h.close();
        server.stop();
    }

    private void pointAt(String url) throws Exception {
        h.set("Settings", "urlMain", url);
        h.set("Settings", "urlBackup", url);
        h.set(h.get(controller, "canvas"), "url", url);
    }

    private int stat(String cls, String name) throws Exception {
        return ((Integer) h.get(cls, name)).intValue();
    }

    private int netWait() throws Exception {
        return ((Integer) h.get(h.game(), "netWait")).intValue();
    }

    /** Frames (in real time: replies and the timeout run on the clock) until a reply text shows. */
    private String reply(int maxFrames) throws Exception {
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                Thread.sleep(50);
                return netWait() == 2;
            }
        }, maxFrames);
        Object pane = h.get("DialogPanel", "textStyle");
        StringBuffer b = new StringBuffer();
        int n = ((Integer) h.get(pane, "lineCount")).intValue();
        for (int i = 0; i < n; i++) {
            b.append(h.call(pane, "getLine", Integer.valueOf(i)));
        }
        return b.toString();
    }

    @Test
    public void chapterEndStairsUploadTheScoreOfTheStatsThenGoUpAndRankListsIt() throws Exception {
        h.set("GameMain", "floor", Integer.valueOf(5));
        h.call(h.get("Game", "main"), "enterFloor", Boolean.TRUE);
        h.until("GameMain", "scene", Integer.valueOf(1), 300);
        assertEquals(6, stat("MenuScreen", "maxFloor"));
        h.call(h.get("GameMain", "hero"), "setPosition", Integer.valueOf(6), Integer.valueOf(3)); // below (5,1)
        String[] names = {"life", "attack", "defense", "gold", "experience", "artifacts", "yellowKeys", "blueKeys",
            "redKeys", "gemCount"};
        int[] values = {1234, 11, 12, 13, 14, 15, 1, 2, 3, 4};
        for (int i = 0; i < names.length; i++) {
            h.set("GameMain", names[i], Integer.valueOf(values[i]));
        }
        int score = 1234 / 100 + 11 * 200 + 12 * 200 + 13 * 20 + 14 * 20 + 15 * 50 + 1 * 5 + 2 * 10 + 3 * 50
                + 6 * 1000 + 4 * 10;

        h.tap(-1);                                             // the stairs up of floor 6
        assertEquals(1, netWait());                            // the game waits for the upload
        assertTrue(reply(200).indexOf(String.valueOf(score)) >= 0);
        assertEquals(6, stat("GameMain", "floor"));
        h.tap(-5);                                             // closes the reply; play goes on up the stairs
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return stat("GameMain", "floor") == 7 && stat("GameMain", "scene") == 1;
            }
        }, 300);

        h.call(controller, "loadRank");
        reply(200);
        Object[] ranks = (Object[]) h.get(controller, "rankList");
        assertEquals(1, ranks.length);
        assertEquals(score, ((Integer) h.get(ranks[0], "score")).intValue());
        Object launcher = h.get(controller, "canvas");
        Display display = Display.getDisplay(h.midlet);
        assertSame(launcher, display.getCurrent());            // the rank screen (2005)
        h.call(launcher, "keyPressed", Integer.valueOf(-7));   // right soft key leaves it
        assertSame(h.game(), display.getCurrent());
    }

    @Test
    public void forumAndExchangeRepliesReachOnMessage() throws Exception {
        h.call(controller, "uploadScore", Integer.valueOf(500), "", "", "");
        reply(200);
        h.tap(-5);
        h.call(controller, "loadForum");
        String forum = reply(200);
        assertEquals(h.get("NetConfig", "forumInfo"), forum);
        assertTrue(forum.indexOf('1') >= 0);                   // one player uploaded
        h.tap(-5);
        h.frames(2);
        h.call(controller, "loadExchange");
        assertTrue(reply(200).indexOf("500") >= 0);            // the challenge is the best score
        Object exchange = h.get(controller, "exchangeInfo");
        assertNotNull(exchange);
        assertEquals(500, ((Integer) h.get(exchange, "challengeScore")).intValue());
    }

    @Test
    public void serverDownUploadShowsTheTimeoutTextAfterTenSecondsAndForumItsError() throws Exception {
        server.stop();
        long t = System.currentTimeMillis();
        h.call(controller, "uploadScore", Integer.valueOf(500), "", "", "");
        assertEquals("上传积分异常", reply(400));
        assertTrue(System.currentTimeMillis() - t >= 10000);
        h.tap(-5);
        h.frames(2);
        h.call(controller, "loadForum");
        assertEquals("访问论坛异常", reply(200));
    }
}
