/*
 * Loads PNG images from the /logores/ resource folder and runs a short logo splash on a white 240
 * by 320 screen, with the logo centred at 120,160.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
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
     * Prints the error and returns null when the resource cannot be read; draw then shows only the
     * white fill.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/logores/" + name + ".png");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Shows the logo centred on white before the loading bar; true once it has been shown long enough. */
    public final boolean draw(Graphics g) {
        if (mainImage == null) {
            mainImage = loadImage("logo");
            posX = 120;
            posY = 160;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        if (mainImage != null) {
            g.drawImage(mainImage, posX, posY, Graphics.HCENTER | Graphics.VCENTER);
        }
        // frameIndex is pre-incremented, so calls 1 to 20 return false and the 21st drops the
        // image and returns true.
        if (++frameIndex > 20) {
            mainImage = null;
            return true;
        }
        return false;
    }
}
