package unnamed;
import org.junit.Test;
public class MapDbgTest {
    @Test public void dbg() throws Exception {
        EmuHarness h = EmuHarness.launch();
        h.toGame(false);
        Object hero = h.get("GameMain", "hero");
        int[] keys = {-1, -3, -3, -3};
        for (int k : keys) {
            h.tap(k);
            for (int i = 0; i < 6; i++) {
                System.out.println("key " + k + " f" + i + " grid " + h.get(hero, "gridX") + "," + h.get(hero, "gridY") + " tgt " + h.get(hero, "targetX") + "," + h.get(hero, "targetY") + " px " + h.get(hero, "pixelX") + "," + h.get(hero, "pixelY") + " yk " + h.get("GameMain", "yellowKeys") + " held " + h.get("Screen", "heldKey"));
                h.frames(1);
            }
        }
        h.close();
    }
}
