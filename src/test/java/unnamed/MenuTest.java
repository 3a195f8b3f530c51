package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Game menu, its pages, the badge shop and save/load, played through the MIDlet. */
public class MenuTest {
    private EmuHarness h;

    @After
    public void tearDown() {
        if (h != null) {
            h.close();
        }
    }

    private int scene() throws Exception {
        return ((Integer) h.get("GameMain", "scene")).intValue();
    }

    /** From the map: opens the game menu and confirms entry i (0 = 继续游戏 ... 9 = 返回游戏). */
    private void menuEntry(int i) throws Exception {
        h.tap(-6);
        h.until("GameMain", "scene", Integer.valueOf(97), 20);
        for (int k = 0; k < i; k++) {
            h.tap(-2);
        }
        h.tap(-5);
        h.frames(3);
    }

    private void closeDialog() throws Exception {
        h.frames(8);
        h.tap(53);
        h.frames(8);
    }

    /** Walks one cell in direction key k and waits until the hero stands still. */
    private void step(int k) throws Exception {
        h.tap(k);
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return h.heroInt("gridX") == h.heroInt("targetX") && h.heroInt("gridY") == h.heroInt("targetY")
                        && h.heroInt("pixelY") == h.heroInt("gridY") * 32;
            }
        }, 20);
        h.frames(1);
    }

    @Test
    public void menuReachesEachPageAndReturns() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
        int[] entries = {1, 2, 3, 4, 5, 8};
        int[] scenes = {90, 91, 92, 93, 95, 3};
        for (int i = 0; i < entries.length; i++) {
            menuEntry(entries[i]);
            h.frames(8);
            assertEquals(scenes[i], scene());
            h.tap(-7);
            h.frames(3);
            assertEquals(97, scene());
            h.tap(-7);
            h.frames(3);
            assertEquals(1, scene());
        }
        menuEntry(0);
        assertEquals(1, scene());
    }

    @Test
    public void shopSpendsBadgesOnGold() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
        h.set("GameMain", "artifacts", Integer.valueOf(15));
        menuEntry(4);
        assertEquals(93, scene());
        h.tap(-2);                    // the gold offer
        h.tap(-5);
        assertEquals(5, h.getInt("GameMain", "artifacts"));
        assertEquals(100, h.getInt("GameMain", "gold"));
        closeDialog();
        h.tap(-5);                    // 5 badges are not enough
        assertEquals("\u5fbd\u7ae0\u4e0d\u8db3\uff01", h.message());
        assertEquals(5, h.getInt("GameMain", "artifacts"));
        assertEquals(100, h.getInt("GameMain", "gold"));
    }

    @Test
    public void saveChangeLoadGivesBackTheGameAlsoAfterARestart() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
        menuEntry(6);                 // 读取进入 without a save changes nothing
        assertEquals("\u6ca1\u6709\u5b58\u6863\uff01", h.message());
        assertEquals(97, scene());
        closeDialog();
        h.tap(-7);
        h.frames(3);
        // Take the yellow key two cells left of the row above the start (floor 32).
        step(-1);
        step(-3);
        step(-3);                     // picks the key up, the hero stays
        step(-3);
        int x = h.heroInt("gridX");
        int y = h.heroInt("gridY");
        assertEquals(1, h.getInt("GameMain", "yellowKeys"));
        assertEquals(0, ((Integer) h.call("Hero", "tileAt", Integer.valueOf(x), Integer.valueOf(y))).intValue());
        h.set("MenuScreen", "maxFloor", Integer.valueOf(4));
        ((boolean[]) h.get("Game", "flags"))[5] = true;
        menuEntry(7);                 // 存储进度
        assertEquals("\u5b58\u50a8\u6210\u529f\uff01", h.message());
        closeDialog();
        h.tap(-7);                    // back to the map
        h.frames(3);

        h.set("GameMain", "life", Integer.valueOf(1));
        step(-4);
        menuEntry(6);                 // 读取进入
        closeDialog();
        assertEquals(1, scene());
        assertEquals(2000, h.getInt("GameMain", "life"));
        assertEquals(x, h.heroInt("gridX"));
        assertEquals(y, h.heroInt("gridY"));

        // The emulator is closed and started again with the same record stores.
        h.close();
        h = EmuHarness.launch(h);
        h.toGame(false);
        assertEquals(0, h.getInt("GameMain", "yellowKeys"));
        menuEntry(6);
        closeDialog();
        assertEquals(32, h.getInt("GameMain", "floor"));
        assertEquals(x, h.heroInt("gridX"));
        assertEquals(y, h.heroInt("gridY"));
        assertEquals(1, h.getInt("GameMain", "yellowKeys"));
        assertEquals(4, ((Integer) h.get("MenuScreen", "maxFloor")).intValue());
        assertTrue(((boolean[]) h.get("Game", "flags"))[5]);
        // The key the hero took stays taken.
        assertEquals(0, ((Integer) h.call("Hero", "tileAt", Integer.valueOf(x + 1), Integer.valueOf(y))).intValue());
    }
}
