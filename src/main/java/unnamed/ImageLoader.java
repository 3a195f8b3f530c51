package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public Game host;
    public Image mainImage;
    public Image secondaryImage;
    public Image overlayImage;
    public int posX;
    public int posY;
    public int frameIndex;

    public ImageLoader(Game host) {
        this.host = host;
    }

    /**
     * Loads "/logores/<name>.png". On an IOException it returns null, so callers must check.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/logores/" + name + ".png");
        } catch (IOException e) {
            IOException cause = e;
            e.printStackTrace();
            return null;
        }
    }
}
