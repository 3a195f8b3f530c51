package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class MenuScratch {
    EmuHarness h;
    void dump(String name) throws Exception {
        Image img = (Image) h.get(h.game(), "buffer");
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, rgb, 0, 240);
        ImageIO.write(b, "png", new File("/tmp/menu_scratch/" + name + ".png"));
    }
    int scene() throws Exception { return ((Integer) h.get("GameMain", "scene")).intValue(); }

    @Test
    public void pages() throws Exception {
        h = EmuHarness.launch();
        h.toGame(false);
        h.frames(20);
        dump("map");
        h.tap(-6); h.frames(3); dump("menu");
        int[] downs = {1, 1, 1, 1, 1, 3};
        for (int i = 0; i < downs.length; i++) {
            for (int k = 0; k < downs[i]; k++) h.tap(-2);
            h.tap(-5); h.frames(12);
            dump("page" + scene());
            h.tap(-7); h.frames(3);
        }
        h.tap(-7); h.frames(3);
        h.set("GameMain", "skillOneUnlocked", Boolean.TRUE);
        h.tap(49); h.frames(5); dump("manual" + scene());
        h.tap(-7); h.frames(3);
        h.set("GameMain", "skillTwoUnlocked", Boolean.TRUE);
        h.tap(51); h.frames(30); dump("view" + scene());
        h.tap(51); h.frames(3);
        h.close();
    }
}
