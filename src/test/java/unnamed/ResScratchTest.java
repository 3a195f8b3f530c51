package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ResScratchTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    EmuHarness h;
    Object hero;
    int shot = 0;

    void dump(String tag) throws Exception {
        Image img = (Image) h.get(h.game(), "buffer");
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, rgb, 0, 240);
        ImageIO.write(b, "png", new File("/tmp/resshots/" + (shot++ < 10 ? "0" : "") + (shot - 1) + "_" + tag + ".png"));
    }

    int hero(String f) throws Exception { return ((Integer) h.get(hero, f)).intValue(); }

    void step(int key) throws Exception {
        h.tap(key);
        h.frames(6);
    }

    @Test
    public void play() throws Exception {
        h = EmuHarness.launch();
        h.toGame(true);
        hero = h.get("GameMain", "hero");
        dump("start");
        step(UP); step(LEFT); step(LEFT); step(RIGHT); step(UP); step(UP); step(UP);
        dump("door");
        for (int i = 0; i < 4; i++) step(LEFT);
        for (int i = 0; i < 4; i++) step(UP);
        System.out.println("RES at " + hero("gridX") + "," + hero("gridY") + " scene " + h.get("GameMain", "scene"));
        dump("before");
        h.tap(UP);
        for (int i = 0; i < 40; i++) {
            h.frames(10);
            System.out.println("RES f" + i + " scene " + h.get("GameMain", "scene") + " life " + h.get("GameMain", "life"));
            if (i % 3 == 0) dump("b" + i);
        }
        h.close();
    }
}
