package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Purchase page and trial gate through the SMS device stand-in (stubs.SmsDevice),
 * which answers "not sent" unless this test sets it to paid.
 */
public class PurchaseTest {
    private static final int UP = -1, DOWN = -2;
    private EmuHarness h;

    @Before
    public void start() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
    }

    @After
    public void stop() {
        h.close();
    }

    private boolean flag(String cls, String name) throws Exception {
        return ((Boolean) h.get(cls, name)).booleanValue();
    }

    private int payState() throws Exception {
        return ((Integer) h.get(h.get("Game", "menuScreen"), "payState")).intValue();
    }

    /** Frames until the purchase page shows state s. */
    private void untilPayState(final int s) throws Exception {
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                Thread.sleep(10);                      // the device answers on the purchase thread
                return payState() == s;
            }
        }, 200);
    }

    private Vector sent() throws Exception {
        return (Vector) h.get("stubs.SmsDevice", "messages");
    }

    /** From the map up the stairs of floor `below` onto the floor above, then to Hero cell (x, y). */
    private void climbFrom(final int below, int x, int y) throws Exception {
        h.set("GameMain", "floor", Integer.valueOf(below));
        h.call(h.get("Game", "main"), "enterFloor", Boolean.TRUE);
        h.untilMapOf(below + 1, 300);
        h.call(h.get("GameMain", "hero"), "setPosition", Integer.valueOf(x), Integer.valueOf(y));
    }

    @Test
    public void everyOfferBoughtUnpaidShowsFailureRetriesAndUnlocksNothing() throws Exception {
        int badges = h.getInt("GameMain", "artifacts");
        h.tap(-7);                                     // right soft key on the map
        h.frames(6);                                   // page slides in (openTimer)
        assertEquals(98, h.getInt("GameMain", "scene"));
        for (int offer = 0; offer < 4; offer++) {
            h.tap(-5);                                 // the offer: buy?
            assertEquals(1, payState());
            int before = sent().size();
            h.tap(-6);                                 // 是
            untilPayState(4);                          // 很遗憾，付费失败！是否重试？
            assertEquals(before + 1, sent().size());   // the first message was not sent, the rest not tried
            assertTrue(((String) sent().lastElement()).startsWith("10600000000000:YX,"));
            h.tap(-6);                                 // retry asks the device again
            untilPayState(4);
            assertEquals(before + 2, sent().size());
            h.tap(-7);                                 // 否: back to the list
            assertEquals(0, payState());
            h.tap(DOWN);
        }
        assertEquals(false, flag("AppConfig", "paidFlag"));
        assertEquals(false, flag("Game", "unlockEnabled"));
        assertEquals(false, flag("GameMain", "flyUnlocked"));
        assertEquals(false, flag("MenuScreen", "doubleExp"));
        assertEquals(badges, h.getInt("GameMain", "artifacts"));
        assertEquals(Boolean.TRUE, h.call(h.game(), "isKeyHeld", Integer.valueOf(0)));
        h.tap(-7);                                     // right soft key leaves the page
        h.frames(3);
        assertEquals(1, h.getInt("GameMain", "scene"));
    }

    @Test
    public void floor3GateStaysClosedUnpaidAndOffersTheFullVersion() throws Exception {
        climbFrom(2, 19, 3);                           // below the stairs up (18,1) of floor 3
        flag31();
        h.tap(UP);                                     // the stairs up of floor 3
        h.frames(3);
        assertEquals(3, h.getInt("GameMain", "floor"));
        assertEquals(98, h.getInt("GameMain", "scene"));   // the full-version offer
        assertEquals(1, payState());
        assertEquals(0, ((Integer) h.get(h.get("Game", "menuScreen"), "payOffer")).intValue());
        h.tap(-6);
        untilPayState(4);
        h.tap(-7);                                     // 否 closes the page
        h.frames(3);
        h.tap(UP);                                     // still closed
        h.frames(20);
        assertEquals(3, h.getInt("GameMain", "floor"));
        assertEquals(3, ((Integer) h.get(h.get("GameMain", "hero"), "gridY")).intValue());
    }

    private void flag31() throws Exception {
        ((boolean[]) h.get("Game", "flags"))[31] = true;
    }

    @Test
    public void paidDevicePassesTheGateAndAppliesEachOffer() throws Exception {
        h.set("stubs.SmsDevice", "paid", Boolean.TRUE);
        try {
            int badges = h.getInt("GameMain", "artifacts");
            h.tap(-7);
            h.frames(6);
            for (int offer = 0; offer < 4; offer++) {
                h.tap(-5);
                h.tap(-6);
                untilPayState(3);                      // 恭喜，您已成功付费，付费结果已保存！
                h.tap(-5);
                h.tap(DOWN);
            }
            assertEquals(true, flag("AppConfig", "paidFlag"));
            assertEquals(true, flag("Game", "unlockEnabled"));
            assertEquals(true, flag("GameMain", "flyUnlocked"));
            assertEquals(true, flag("MenuScreen", "doubleExp"));
            assertEquals(badges + 500, h.getInt("GameMain", "artifacts"));
            h.tap(-7);
            h.frames(3);

            climbFrom(2, 19, 3);
            flag31();
            h.tap(-1);
            h.untilMapOf(4, 300);
        } finally {
            h.set("stubs.SmsDevice", "paid", Boolean.FALSE);
        }
        // 付费结果已保存: the purchases come back from the save after the emulator is restarted.
        int badges = h.getInt("GameMain", "artifacts");
        h.close();
        h = EmuHarness.launch(h);
        h.toGame(false);
        assertEquals(false, flag("AppConfig", "paidFlag"));
        h.call(h.get("Game", "menuScreen"), "loadGame");
        assertEquals(true, flag("AppConfig", "paidFlag"));
        assertEquals(true, flag("Game", "unlockEnabled"));
        assertEquals(true, flag("MenuScreen", "doubleExp"));
        assertEquals(badges, h.getInt("GameMain", "artifacts"));
    }
}
