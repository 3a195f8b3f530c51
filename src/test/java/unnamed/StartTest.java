/*
 * Each test launches the MIDlet through EmuHarness, drives it with key taps and frame steps, and
 * checks its state by reading fields and calling methods by class and field name. Every test
 * builds its own harness, so tearDown closes it only when one was made. The tests cover the title
 * flow with sound on, the pause screen and its resume key, and a silent game with sound off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start, pause and sound on and off, through the MIDlet in MicroEmulator. */
public class StartTest {
    private EmuHarness h;

    @After
    public void tearDown() {
        // h stays null when launch throws, and closing it anyway would raise a
        // NullPointerException that hides the real failure.
        if (h != null) {
            h.close();
        }
    }

    @Test
    public void launchSoundOnTitleConfirmReachesFloor32WithHero() throws Exception {
        h = EmuHarness.launch();
        assertEquals(2, h.get("Game", "state"));
        h.until("Game", "state", Integer.valueOf(5), 100);
        // Passing true picks sound on; soundOffPlaysNothing passes false and then sees loopVolume
        // 0.
        h.toGame(true);
        assertEquals(20, h.get("SoundManager", "effectVolume"));
        assertEquals(32, h.get("GameMain", "floor"));
        Object hero = h.get("GameMain", "hero");
        assertNotNull(hero);
        assertTrue(((Integer) h.get(hero, "gridX")).intValue() > 0);
        assertTrue(((Integer) h.get(hero, "gridY")).intValue() > 0);
        h.frames(20);
        assertEquals(0, h.get("Game", "state"));
        // With 是 the map's loop (7) goes to a player made from tsnd.
        assertNotNull(h.get("SoundManager", "loopPlayer"));
        assertEquals(7, h.get("SoundManager", "curSoundId"));
    }

    @Test
    public void pauseShowsPauseScreenAndAKeyResumes() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
        Object hero = h.get("GameMain", "hero");
        int x = ((Integer) h.get(hero, "gridX")).intValue();
        h.pause();
        h.frames(2);
        assertEquals(Boolean.TRUE, h.get(h.game(), "paused"));
        assertEquals(0, h.pixel(5, 5));
        boolean text = false;
        // Scans columns 60 to 179 and rows 151 to 169 for one pure white pixel; both loops stop as
        // soon as one is found.
        for (int px = 60; px < 180 && !text; px++) {
            for (int py = 151; py < 170 && !text; py++) {
                text = h.pixel(px, py) == 0xffffff;
            }
        }
        assertTrue("游戏暂停中... is drawn", text);
        // The key only resumes: the hero does not step.
        h.tap(-3);
        h.frames(6);
        assertEquals(Boolean.FALSE, h.get(h.game(), "paused"));
        assertEquals(x, ((Integer) h.get(hero, "gridX")).intValue());
        assertEquals(1, h.get("GameMain", "scene"));
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
        assertEquals(0, h.get("SoundManager", "loopVolume"));
        h.call("SoundManager", "startBackground", Integer.valueOf(8));
        h.call("SoundManager", "playLoop", Integer.valueOf(7));
        // The short sleep gives any player started off the calling thread time to appear before
        // the fields are checked.
        Thread.sleep(100);
        assertNull(h.get("SoundManager", "effectPlayer"));
        assertNull(h.get("SoundManager", "loopPlayer"));
        // A negative curSoundId means no loop was chosen.
        assertFalse(((Integer) h.get("SoundManager", "curSoundId")).intValue() >= 0);
    }
}
