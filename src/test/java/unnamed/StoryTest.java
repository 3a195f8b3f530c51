package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Events and story (tools/gen_script.py, texts tools/text/NN.txt): the NPC 135 of floor 32 (Hero cell (13,3))
 * talks (event 5), the event cell (9,11) gives a third of each stat (event 2), the shop events 41/42.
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

    private int stat(String name) throws Exception {
        return ((Integer) h.get("GameMain", name)).intValue();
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

    /** Confirms story dialog lines until the event ends; returns the speakers seen. */
    private String talkToEnd(int maxLines) throws Exception {
        StringBuffer speakers = new StringBuffer();
        for (int i = 0; i < maxLines && busy(); i++) {
            h.frames(8);
            speakers.append(h.get("StoryScene", "speaker")).append('/');
            h.tap(FIRE);
            h.tap(FIRE);
        }
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return !busy() && !dialogShown();
            }
        }, 60);
        return speakers.toString();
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
        h.tap(UP);                                      // bump into NPC 135
        assertTrue(busy());
        assertEquals(Integer.valueOf(5), h.get(game, "currentMenu"));
        String speakers = talkToEnd(8);
        assertEquals("老人/莱恩/老人/老人/", speakers);
        assertEquals(Integer.valueOf(3), h.get("StoryScene", "lineIndex"));
        assertTrue(flag(5));
        // The prologue exit (event 6, needs flag 5) now takes the hero to floor 1.
        h.call(h.get("Game", "main"), "useItem", Integer.valueOf(6));
        talkToEnd(4);
        assertEquals(1, stat("floor"));
    }

    @Test
    public void eventCellGivesAThirdOfEachStat() throws Exception {
        int life = stat("life"), attack = stat("attack"), defense = stat("defense");
        Object hero = h.get("GameMain", "hero");
        h.call(hero, "setPosition", Integer.valueOf(9), Integer.valueOf(12));
        h.frames(2);
        h.tap(UP);                                      // step on the event cell (9,11)
        h.until(new EmuHarness.Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return busy();
            }
        }, 20);
        talkToEnd(4);
        assertEquals(life + life / 3, stat("life"));
        assertEquals(attack + attack / 3, stat("attack"));
        assertEquals(defense + defense / 3, stat("defense"));
        assertTrue(flag(2));
    }

    @Test
    public void storyShopBuysWhenAffordableRefusesWhenShortAndLeavesOnNo() throws Exception {
        // bought: attack +120 for 500 experience
        h.set("GameMain", "experience", Integer.valueOf(600));
        int attack = stat("attack");
        startEvent(41);
        assertEquals("购买成功，攻击加120", answerShop(YES));
        assertEquals(attack + 120, stat("attack"));
        assertEquals(100, stat("experience"));
        // short of gold: defence unchanged, the event is not marked done
        h.set("GameMain", "gold", Integer.valueOf(499));
        int defense = stat("defense");
        startEvent(42);
        assertEquals("金币不足！", answerShop(YES));
        assertEquals(defense, stat("defense"));
        assertEquals(499, stat("gold"));
        assertFalse(flag(42));
        // declined: nothing changes
        h.set("GameMain", "gold", Integer.valueOf(800));
        startEvent(42);
        assertEquals("", answerShop(NO));
        assertEquals(defense, stat("defense"));
        assertEquals(800, stat("gold"));
        assertFalse(busy());
    }
}
