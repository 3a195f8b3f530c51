package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Map play on the start floor 32 (tools/gen_map.py): the hero starts on Hero cell (9,15); the yellow key
 * lies at (7,14), the yellow door at (9,13), the stairs up at (2,2).
 */
public class MapPlayTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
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

    /** One key tap, then frames until the hero stands still again and no dialog shows. */
    private void step(int key) throws Exception {
        h.tap(key);
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return h.heroInt("gridX") == h.heroInt("targetX") && h.heroInt("gridY") == h.heroInt("targetY")
                        && h.heroInt("pixelX") == h.heroInt("gridX") * 32 - 16 && h.heroInt("pixelY") == h.heroInt("gridY") * 32;
            }
        }, 20);
    }

    private void steps(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            step(key);
        }
    }

    /** Walks straight, first along x, then along y (the way must be free). */
    private void goTo(int x, int y) throws Exception {
        while (h.heroInt("gridX") != x) {
            step(h.heroInt("gridX") < x ? RIGHT : LEFT);
        }
        while (h.heroInt("gridY") != y) {
            step(h.heroInt("gridY") < y ? DOWN : UP);
        }
    }

    private void assertCell(int x, int y) throws Exception {
        assertEquals(x, h.heroInt("gridX"));
        assertEquals(y, h.heroInt("gridY"));
    }

    @Test
    public void walkStepsACellAt8PixelsAFrameAndWallsBlock() throws Exception {
        assertCell(9, 15);
        assertEquals(9 * 32 - 16, h.heroInt("pixelX"));
        h.tap(LEFT);                       // two frames of the step
        assertEquals(9 * 32 - 16 - 16, h.heroInt("pixelX"));
        h.frames(2);
        assertCell(8, 15);
        assertEquals(8 * 32 - 16, h.heroInt("pixelX"));

        step(DOWN);                        // row 16 is wall (-1)
        assertCell(8, 15);

        h.press(RIGHT);                    // a held key keeps walking
        h.frames(12);
        h.release(RIGHT);
        h.frames(4);
        assertTrue(h.heroInt("gridX") >= 10);
        int sx = ((Integer) h.call("MapView", "toScreenX", Integer.valueOf(h.heroInt("pixelX")))).intValue();
        int sy = ((Integer) h.call("MapView", "toScreenY", Integer.valueOf(h.heroInt("pixelY")))).intValue();
        assertTrue("camera keeps the hero in view: " + sx + "," + sy, sx >= 80 && sx <= 160 && sy > 32 && sy <= 290);
    }

    @Test
    public void pickingUpTheKeyAddsOneAndClearsTheCell() throws Exception {
        goTo(8, 14);
        assertEquals(40, h.tile(7, 14));
        step(LEFT);                        // the bump takes the key
        assertEquals(1, h.getInt("GameMain", "yellowKeys"));
        assertEquals(0, h.tile(7, 14));
        goTo(7, 14);                       // and the freed cell can be entered
    }

    @Test
    public void doorStaysShutWithoutKeyAndOpensWithOne() throws Exception {
        step(UP);
        step(UP);                          // no key: "没有钥匙！", the door stays
        assertCell(9, 14);
        assertEquals(3, h.tile(9, 13));
        assertEquals(Boolean.TRUE, h.call("DialogPanel", "isBusy"));
        h.frames(10);
        h.tap(53);
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return Boolean.FALSE.equals(e.call("DialogPanel", "isBusy"));
            }
        }, 60);

        goTo(8, 14);
        step(LEFT);                        // takes the key
        assertEquals(1, h.getInt("GameMain", "yellowKeys"));
        goTo(9, 14);
        step(UP);                          // opens, the key is spent
        assertEquals(0, h.tile(9, 13));
        assertEquals(0, h.getInt("GameMain", "yellowKeys"));
        goTo(9, 13);
    }

    /** On floor 32: takes the key, opens the door and stands below the stairs up. */
    private void takeKeyOpenDoorToStairsUp() throws Exception {
        goTo(8, 14);
        step(LEFT);                        // key taken
        goTo(9, 14);
        step(UP);                          // door opened
        goTo(9, 12);
        goTo(2, 3);
    }

    @Test
    public void stairsRoundTripFindsTheFloorAsItWasLeft() throws Exception {
        takeKeyOpenDoorToStairsUp();
        h.tap(UP);                         // stairs up: floor 32 -> 34
        h.untilMapOf(34, 300);
        assertCell(6, 9);
        assertEquals(11 * 32 + 16, h.getInt("GameMain", "maxCameraY"));   // floor 34's camera box, not 32's
        assertEquals(10, h.tile(6, 10));
        h.tap(DOWN);                       // stairs down: back to 32, at spawn B below the stairs up
        h.untilMapOf(32, 300);
        assertCell(2, 3);
        assertEquals(0, h.tile(7, 14));      // the key stays taken
        assertEquals(0, h.tile(9, 13));      // the door stays open
        assertEquals(0, h.getInt("GameMain", "yellowKeys"));
    }

    @Test
    public void aFloorBelow32KeepsItsTakenKeyAndOpenedDoorAcrossTheStairs() throws Exception {
        h.onFloor(1, 3, 7);                // floor 1: key (3,8), door (2,9), stairs up (6,2)
        step(DOWN);                        // key taken
        goTo(2, 8);
        step(DOWN);                        // door opened
        goTo(6, 3);
        h.tap(UP);                         // floor 1 -> 2, floor 1 kept in the game state
        h.until("GameMain", "floor", Integer.valueOf(2), 300);
        h.until("GameMain", "scene", Integer.valueOf(1), 300);
        h.tap(DOWN);                       // from spawn A onto the stairs down: back to 1
        h.until("GameMain", "floor", Integer.valueOf(1), 300);
        h.until("GameMain", "scene", Integer.valueOf(1), 300);
        assertEquals(0, h.tile(3, 8));       // the key stays taken
        assertEquals(0, h.tile(2, 9));       // the door stays open
        assertEquals(102, h.tile(9, 3));     // the monster still stands
        assertEquals(0, h.getInt("GameMain", "yellowKeys"));

        h.onFloor(31, 2, 3);               // floor 31's stairs up lead on to 32
        h.tap(UP);
        h.untilMapOf(32, 300);
    }

    /** Game menu entry i (6 = 读取进入, 7 = 存储进度), then closes its message and the menu. */
    private void menuEntry(int i) throws Exception {
        h.tap(-6);
        h.until("GameMain", "scene", Integer.valueOf(97), 20);
        for (int k = 0; k < i; k++) {
            h.tap(DOWN);
        }
        h.tap(-5);
        h.frames(8);
        h.tap(53);
        h.frames(8);
        if (h.getInt("GameMain", "scene") == 97) {
            h.tap(-7);
        }
        h.frames(3);
    }

    @Test
    public void aSavedPrologueFloorComesBackAsItWasLeftAfterARestart() throws Exception {
        takeKeyOpenDoorToStairsUp();
        h.tap(UP);                         // floor 32 -> 34, floor 32 left as a snapshot
        h.until("GameMain", "floor", Integer.valueOf(34), 300);
        h.until("GameMain", "scene", Integer.valueOf(1), 300);
        menuEntry(7);                      // 存储进度 on floor 34

        h.close();
        h = EmuHarness.launch(h);
        h.toGame(false);
        menuEntry(6);                      // 读取进入
        assertEquals(34, h.getInt("GameMain", "floor"));
        h.tap(DOWN);                       // back down to 32
        h.untilMapOf(32, 300);
        assertEquals(0, h.tile(7, 14));      // the key stays taken
        assertEquals(0, h.tile(9, 13));      // the door stays open
    }
}
