package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Events and story (tools/gen_script.py, texts tools/text/NN.txt): the NPC 135 of floor 32 (Hero cell (13,3))
 * talks (event 5), the event cell (9,11) gives a third of each stat (event 2), the shop NPC's event 40 offers
 * menus 41/42 by turns, the camera pan (script op 94) and the wait for the stairs (op 70).
 */
public class StoryTest {
    private static final int UP = -1, FIRE = -5, YES = -6, NO = -7;
    private EmuHarness h;
    private Object game;

    @Before
    public void start() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
        game = h.game();
    }

    @After
    public void stop() {
        h.close();
    }

    private boolean flag(int id) throws Exception {
        return ((boolean[]) h.get("Game", "flags"))[id];
    }

    private boolean busy() throws Exception {
        return ((Boolean) h.call(game, "isBusy")).booleanValue();
    }

    private boolean dialogShown() throws Exception {
        return ((Boolean) h.call("DialogPanel", "isBusy")).booleanValue();
    }

    /** Confirms story dialog lines while the dialog shows; returns the speakers seen. */
    private String talk() throws Exception {
        StringBuffer speakers = new StringBuffer();
        h.until("StoryScene", "typing", Boolean.TRUE, 40);
        for (int i = 0; i < 8 && Boolean.TRUE.equals(h.get("StoryScene", "typing")); i++) {
            h.frames(8);
            speakers.append(h.get("StoryScene", "speaker")).append('/');
            h.tap(FIRE);
            h.tap(FIRE);
        }
        return speakers.toString();
    }

    private void waitIdle() throws Exception {
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return !busy() && !dialogShown();
            }
        }, 150);
    }

    private void talkToEnd() throws Exception {
        talk();
        waitIdle();
    }

    private void startEvent(int id) throws Exception {
        h.call(game, "startEvent", Integer.valueOf(id), Boolean.FALSE);
    }

    /** Runs frames until the yes/no prompt of a shop event is open, answers it; returns the answer message. */
    private String answerShop(int key) throws Exception {
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return dialogShown();
            }
        }, 30);
        h.frames(8);
        h.tap(key);
        h.frames(12);
        String message = "";
        if (dialogShown()) {            // the shop's answer
            message = (String) h.call(h.get("DialogPanel", "textStyle"), "getLine", Integer.valueOf(0));
            h.tap(FIRE);
        }
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return !busy() && !dialogShown();
            }
        }, 60);
        return message;
    }

    @Test
    public void talkingToTheNpcRunsItsDialogToTheEndAndSetsItsFlag() throws Exception {
        Object hero = h.get("GameMain", "hero");
        h.call(hero, "setPosition", Integer.valueOf(13), Integer.valueOf(4));
        h.frames(2);
        assertFalse(flag(5));
        assertEquals(Boolean.FALSE, h.call(h.get("Game", "main"), "useItem", Integer.valueOf(6)));  // needs flag 5
        h.tap(UP);                                      // bump into NPC 135
        assertTrue(busy());
        assertEquals(Integer.valueOf(5), h.get(game, "currentMenu"));
        assertEquals("老人/莱恩/老人/老人/", talk());
        assertEquals(Integer.valueOf(3), h.get("StoryScene", "lineIndex"));
        // then the camera pans to the exit cell (index 229 = Hero cell (6,15)) and gives the view back
        h.until("StoryScene", "state", Integer.valueOf(16), 10);
        h.until("StoryScene", "state", Integer.valueOf(-1), 100);
        assertTrue(((Integer) h.call("MapView", "toScreenY", Integer.valueOf(14 * 32))).intValue() < 320);
        waitIdle();
        assertEquals(Boolean.FALSE, h.get("StoryScene", "cursorMoved"));
        assertTrue(flag(5));
        // the shop's prompt (menu 41) loads its own text; talking again shows the NPC's lines, not the shop's
        startEvent(41);
        answerShop(NO);
        startEvent(5);
        assertEquals("老人/莱恩/老人/老人/", talk());
        waitIdle();
        // The prologue exit (event 6, needs flag 5) now takes the hero to floor 1.
        h.call(h.get("Game", "main"), "useItem", Integer.valueOf(6));
        talkToEnd();
        assertEquals(1, h.getInt("GameMain", "floor"));
    }

    @Test
    public void eventCellGivesAThirdOfEachStat() throws Exception {
        int life = h.getInt("GameMain", "life"), attack = h.getInt("GameMain", "attack"), defense = h.getInt("GameMain", "defense");
        Object hero = h.get("GameMain", "hero");
        h.call(hero, "setPosition", Integer.valueOf(9), Integer.valueOf(12));
        h.frames(2);
        h.tap(UP);                                      // step on the event cell (9,11)
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return busy();
            }
        }, 20);
        talkToEnd();
        assertEquals(life + life / 3, h.getInt("GameMain", "life"));
        assertEquals(attack + attack / 3, h.getInt("GameMain", "attack"));
        assertEquals(defense + defense / 3, h.getInt("GameMain", "defense"));
        assertTrue(flag(2));
    }

    @Test
    public void storyShopBuysWhenAffordableRefusesWhenShortAndLeavesOnNo() throws Exception {
        // bought through the shop NPC's event 40 (greeting, then currentMenu 41): attack +120 for 500 experience
        h.set("GameMain", "experience", Integer.valueOf(600));
        int attack = h.getInt("GameMain", "attack");
        h.call(h.get("Game", "main"), "useItem", Integer.valueOf(40));
        talk();
        h.frames(2);
        assertEquals(Integer.valueOf(41), h.get(game, "currentMenu"));
        assertEquals("购买成功，攻击加120", answerShop(YES));
        assertEquals(attack + 120, h.getInt("GameMain", "attack"));
        assertEquals(100, h.getInt("GameMain", "experience"));
        // the next talk offers defence (currentMenu 42); short of gold: defence unchanged, the event is not marked done
        h.set("GameMain", "gold", Integer.valueOf(499));
        int defense = h.getInt("GameMain", "defense");
        h.call(h.get("Game", "main"), "useItem", Integer.valueOf(40));
        talk();
        h.frames(2);
        assertEquals(Integer.valueOf(42), h.get(game, "currentMenu"));
        assertEquals("金币不足！", answerShop(YES));
        assertEquals(defense, h.getInt("GameMain", "defense"));
        assertEquals(499, h.getInt("GameMain", "gold"));
        assertFalse(flag(42));
        // declined: nothing changes
        h.set("GameMain", "gold", Integer.valueOf(800));
        startEvent(42);
        assertEquals("", answerShop(NO));
        assertEquals(defense, h.getInt("GameMain", "defense"));
        assertEquals(800, h.getInt("GameMain", "gold"));
        assertFalse(busy());
    }

    @Test
    public void cameraPanSettlesOnEveryCornerAndTheStoryWaitEndsWhenTheHeroClimbs() throws Exception {
        Object story = h.get("Game", "storyScene");
        h.call(story, "gotoLevel", Integer.valueOf(3));     // floor 3 is 20 x 20 cells
        h.frames(5);
        int[] tiles = {38, 0, 399, 380, 357};
        for (int t = 0; t < tiles.length; t++) {
            h.call(story, "setItemTypeTile", Integer.valueOf(tiles[t]));
            h.until(new EmuHarness.Cond() {
                public boolean ok(EmuHarness e) throws Exception {
                    return ((Integer) e.get("StoryScene", "state")).intValue() == -1;
                }
            }, 120);
            int x = ((Integer) h.call("MapView", "toScreenX", h.get(story, "cursorPixelX"))).intValue();
            int y = ((Integer) h.call("MapView", "toScreenY", h.get(story, "cursorPixelY"))).intValue();
            assertTrue("tile " + tiles[t] + " at " + x + "," + y, x >= 0 && x < 240 && y >= 0 && y < 320);
        }
        assertEquals(Boolean.TRUE, h.get("StoryScene", "cursorMoved"));
        // from event 14 the level change waits for the curtain (state 20), then ends its step
        h.set(game, "currentMenu", Integer.valueOf(14));
        h.call(story, "gotoLevel", Integer.valueOf(1));      // floor 1 is 16 x 12 cells
        h.until("StoryScene", "state", Integer.valueOf(-1), 60);
        h.set(game, "currentMenu", Integer.valueOf(-1));
        assertEquals(1, h.getInt("GameMain", "floor"));
        // tile 88 is column 8, row 5; tile 191 (15, 11) clamps to the camera box's right and bottom
        int[][] targets = {{88, 8 * 32, 5 * 32}, {191, 10 * 32 + 16 - 32, 11 * 32 + 16 - 32}};
        for (int t = 0; t < targets.length; t++) {
            h.call(story, "setItemTypeTile", Integer.valueOf(targets[t][0]));
            assertEquals(targets[t][1], ((Integer) h.get(story, "cursorPixelX")).intValue());
            assertEquals(targets[t][2], ((Integer) h.get(story, "cursorPixelY")).intValue());
            h.until("StoryScene", "state", Integer.valueOf(-1), 120);
        }
        // script op 70: the story waits (state 21) until the stairs take the hero up
        h.call(story, "gotoLevel", Integer.valueOf(32));
        h.frames(3);
        assertEquals(Boolean.FALSE, h.get("StoryScene", "cursorMoved"));   // the scene change gave the camera back
        h.set("GameMain", "ascending", Integer.valueOf(0));
        h.call("StoryScene", "setState", Integer.valueOf(21));
        h.call(h.get("GameMain", "hero"), "setPosition", Integer.valueOf(2), Integer.valueOf(3));
        h.frames(5);
        assertEquals(Integer.valueOf(21), h.get("StoryScene", "state"));
        h.tap(UP);                                              // onto the stairs up (2,2)
        h.until("StoryScene", "state", Integer.valueOf(-1), 150);
        assertEquals(34, h.getInt("GameMain", "floor"));
    }
}
