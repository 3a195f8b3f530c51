package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Battles on the start floor 32 (tools/gen_map.py): monster 100 (row 0 of tools/text/08.txt:
 * life 50, attack 15, defense 2, gold 10, exp 5) stands on Hero cell (5,7), monster 101 (defense 500) on (12,7).
 * A new game has life 2000, attack 10, defense 10.
 */
public class BattleTest {
    private static final int UP = -1;
    private EmuHarness h;
    private Object hero;

    @Before
    public void start() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
        hero = h.get("GameMain", "hero");
    }

    @After
    public void stop() {
        h.close();
    }

    /** Puts the hero below the cell (x,y) and walks up into it. */
    private void bump(int x, int y) throws Exception {
        h.call(hero, "setPosition", Integer.valueOf(x), Integer.valueOf(y + 1));
        h.tap(UP);
    }

    @Test
    public void wonFightTakesTheTableDamageAndGivesGoldAndExp() throws Exception {
        assertEquals(100, h.tile(5, 7));
        bump(5, 7);
        h.until("GameMain", "scene", Integer.valueOf(2), 10);
        assertEquals(0, h.tile(5, 7));                      // the monster's cell is cleared
        final Object battle = h.get(h.get("Game", "main"), "battle");
        // -7 pressed in the very frame where phase 5 ends the battle: the damage is taken once.
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return ((Integer) e.get(battle, "phase")).intValue() == 5
                        && ((Integer) e.get(battle, "phaseTimer")).intValue() > 6;
            }
        }, 2000);
        h.press(-7);
        h.frames(1);
        h.release(-7);
        assertEquals(2, ((Integer) h.get(battle, "sceneState")).intValue());
        // (7 hits to take 50 life at 10-2) - 1 = 6 blows of 15-10
        assertEquals(2000 - 30, h.getInt("GameMain", "life"));
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return ((Boolean) e.get(e.get("Game", "menuScreen"), "fadingOut")).booleanValue();
            }
        }, 200);
        h.tap(-5);
        h.until("GameMain", "scene", Integer.valueOf(1), 10);
        assertEquals(2000 - 30, h.getInt("GameMain", "life"));
        assertEquals(10, h.getInt("GameMain", "gold"));
        assertEquals(5, h.getInt("GameMain", "experience"));
    }

    @Test
    public void battleMenuConfirmsStartFightsOnTheNextSpriteSlots() throws Exception {
        bump(5, 7);
        h.until("GameMain", "scene", Integer.valueOf(2), 10);
        Object battle = h.get(h.get("Game", "main"), "battle");
        int[] slots = {31, 32, 0};                             // the last two sprite slots, then wrapped
        for (int i = 0; i < slots.length; i++) {
            h.set(battle, "sceneState", Integer.valueOf(1));   // the 换人物 menu
            h.tap(53);
            assertEquals(slots[i], ((Integer) h.get(battle, "slotIndex")).intValue());
        }
    }

    @Test
    public void tooStrongMonsterIsRefusedAndNothingChanges() throws Exception {
        assertEquals(101, h.tile(12, 7));
        bump(12, 7);
        h.frames(3);
        assertEquals(101, h.tile(12, 7));
        assertEquals(1, h.getInt("GameMain", "scene"));
        assertEquals(12, ((Integer) h.get(hero, "gridX")).intValue());
        assertEquals(8, ((Integer) h.get(hero, "gridY")).intValue());
        assertEquals(2000, h.getInt("GameMain", "life"));
        assertEquals(0, h.getInt("GameMain", "gold"));
        assertEquals(0, h.getInt("GameMain", "experience"));
        assertTrue(((Boolean) h.call("DialogPanel", "isBusy")).booleanValue());
        Object text = h.get("DialogPanel", "textStyle");
        assertEquals("能力不足", ((String) h.call(text, "getLine", Integer.valueOf(0))).substring(0, 4));
    }
}
