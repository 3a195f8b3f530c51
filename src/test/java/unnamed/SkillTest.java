package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Skills on keys 1, 3, 7, 9 and the hero change, played through the MIDlet. */
public class SkillTest {
    private EmuHarness h;

    @Before
    public void setUp() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private int scene() throws Exception {
        return ((Integer) h.get("GameMain", "scene")).intValue();
    }

    private void untilScene(final int s) throws Exception {
        h.until("GameMain", "scene", Integer.valueOf(s), 200);
    }

    /** Lets the open dialog finish opening, confirms it and waits until it is gone. */
    private void closeDialog() throws Exception {
        h.frames(8);
        h.tap(53);
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return !((Boolean) e.call("DialogPanel", "isBusy")).booleanValue();
            }
        }, 100);
    }

    private void set(String field, boolean value) throws Exception {
        h.set("GameMain", field, Boolean.valueOf(value));
    }

    @Test
    public void lockedAndRefusedSkillsSayWhy() throws Exception {
        h.tap(49);
        assertEquals("\u6280\u80fd\u672a\u5f00\u542f\uff01", h.message());   // 技能未开启！
        closeDialog();
        // Teleport is refused above floor 26 (the start floor is 32) even when unlocked.
        set("teleportUnlocked", true);
        h.tap(55);
        assertEquals("\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528\u4f20\u9001\u6280\u80fd\uff01", h.message());
        h.frames(10);
        assertEquals(1, scene());
    }

    @Test
    public void monsterManualPickedUpOnFloorOneListsItsMonster() throws Exception {
        h.onFloor(1, 10, 7);               // below the manual (34) at 1-based (10, 6)
        h.tap(-1);                    // first bump shows the item text
        closeDialog();                // then the hero takes the item
        h.until("GameMain", "skillOneUnlocked", Boolean.TRUE, 50);
        h.frames(10);
        h.tap(49);
        untilScene(96);
        Object menu = h.get("Game", "menuScreen");
        assertEquals(1, ((Integer) h.get(menu, "rowCount")).intValue());   // monster 102 only
        h.tap(-7);
        untilScene(1);
    }

    @Test
    public void viewFloorMovesTheCursorAndReturns() throws Exception {
        set("skillTwoUnlocked", true);
        h.tap(51);
        untilScene(4);
        Object main = h.get("Game", "main");
        int x0 = ((Integer) h.get(main, "cursorX")).intValue();
        h.press(-4);
        h.frames(4);
        h.release(-4);
        h.frames(1);
        assertTrue(((Integer) h.get(main, "cursorX")).intValue() > x0);
        h.tap(51);
        untilScene(1);
    }

    @Test
    public void teleportStoresTheFloorAndLandsOnTheChosenOne() throws Exception {
        h.onFloor(1, 6, 9);
        h.set("MenuScreen", "maxFloor", Integer.valueOf(3));
        set("teleportUnlocked", true);
        h.tap(55);
        untilScene(100);
        h.tap(-2);
        h.tap(-2);
        h.tap(-5);
        untilScene(6);
        untilScene(1);
        assertEquals(3, ((Integer) h.get("GameMain", "floor")).intValue());
        assertNotNull(((int[][]) h.get("Game", "floorCells"))[1]);
        assertEquals(3, h.heroInt("gridX"));     // spawn A of floor 3 at 1-based (3, 18)
        assertEquals(18, h.heroInt("gridY"));
    }

    @Test
    public void flyingCrossesAWall() throws Exception {
        set("flyUnlocked", true);
        h.tap(57);
        assertTrue(((Boolean) h.get("GameMain", "flying")).booleanValue());
        h.frames(30);
        int y = h.heroInt("gridY");
        h.tap(-2);                    // the row below the start cell is wall
        h.frames(8);
        assertEquals(y + 1, h.heroInt("gridY"));
        assertEquals(-1, ((Integer) h.call("Hero", "tileAt", Integer.valueOf(h.heroInt("gridX")),
                Integer.valueOf(y + 1))).intValue());
        // the last row is wall too, and the map ends below it
        for (int i = 0; i < 2; i++) {
            h.tap(-2);
            h.frames(8);
        }
        assertEquals(17, h.heroInt("gridY"));
        // and at its left edge
        for (int i = 0; i < 10; i++) {
            h.tap(-3);
            h.frames(8);
        }
        assertEquals(1, h.heroInt("gridX"));
    }

    @Test
    public void armourOpensTheHeroPanelAndChangesTheLook() throws Exception {
        h.onFloor(5, 3, 5);                // below the armour 30 at 1-based (3, 4)
        int def = ((Integer) h.get("GameMain", "defense")).intValue();
        h.tap(-1);
        closeDialog();                // the item text closes, the hero takes the armour
        h.until("GameMain", "hasPendingScene", Boolean.TRUE, 50);
        assertEquals(def + 500, ((Integer) h.get("GameMain", "defense")).intValue());
        assertEquals(0, ((Integer) h.get("GameMain", "currentMode")).intValue());
        h.frames(10);
        h.tap(53);                    // closing the hero panel starts the change
        h.until("GameMain", "currentMode", Integer.valueOf(1), 100);
        assertFalse(((Boolean) h.get("GameMain", "hasPendingScene")).booleanValue());
    }
}
