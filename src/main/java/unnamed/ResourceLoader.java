/*
 * Reads a packed image resource: a header of offsets, then one encoded image per frame. readHeader
 * must run first. It fills offsets and, when compressed is set, reads all frame bytes into data.
 * Otherwise getFrameImage reopens the resource for each frame through openFrameStream. Decoded
 * frames are cached, and the most recently fetched one is kept in image, which the draw methods
 * render. getImageAt adds per-alpha copies with their own cache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Hashtable;

public class ResourceLoader extends ImageBank {

	protected byte[] data;

	protected boolean compressed = false;

	protected int[] offsets;

	// Decoded frames, and the alpha-scaled copies keyed by frame and percentage.
	private Image[] images;

	private Hashtable fadedImages;

	public ResourceLoader() {
		this.compressed = false;
	}

	public void readHeader(DataInputStream dis) throws IOException {
		this.baseIndex =  dis.readUnsignedByte();
		// The stored count includes baseIndex. For example, base 2 and a stored value of 12 give
		// 10 frames.
		this.frameCount =  (dis.readUnsignedShort() - this.baseIndex);
		this.offsets = new int[this.frameCount];
		for (int i = 0; i < this.frameCount; ++i) {
			// Each stored offset is shifted down by baseIndex times its index. For example, a raw
			// 50 at index 3 with base 2 gives 44.
			this.offsets[i] = dis.readInt() - baseIndex * i;
		}

		if (this.compressed) {
			// The last offset marks the end of all frame data, so it is also the buffer size.
			data = new byte[this.offsets[this.frameCount - 1]];
			dis.readFully(data);
		}

		new StringBuffer().append("Bin Files ").append(this.resourceName).append(" OK").toString();
	}

	public DataInputStream openFrameStream(int n) {
		try {
			DataInputStream in;
			(in = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceName).toString()))).skip(1 + (frameCount << 2) + 3 + this.offsets[n]);
			return in;
		} catch (Exception ex) {
		}
		return null;
	}



	public final void setAlphaEnabled(boolean enabled) {
	}


	public final Image getFrameImage(int i) {
		if (images == null) {
			images = new Image[frameCount];
		}
		if (images[i] == null) {
			int len = frameLength(i);
			try {
				if (data != null) {
					images[i] = Image.createImage(data, offsets[i], len);
				} else {
					byte[] bytes = new byte[len];
					DataInputStream in = openFrameStream(i);
					in.readFully(bytes);
					in.close();
					images[i] = Image.createImage(bytes, 0, len);
				}
			} catch (Exception e) {
				throw new RuntimeException(resourceName + " frame " + i + ": " + e);
			}
		}
		// Setting image here makes this frame the one drawFrameAt and drawFrame render next.
		image = images[i];
		return image;
	}

	// A frame ends where the next larger offset begins; frames may share their bytes.
	private int frameLength(int i) {
		// Example: with offsets {0,40,40,90}, frame 0 has length 40 and frames 1 and 2 both have
		// length 50. The last offset only ends the data.
		int end = offsets[frameCount - 1];
		for (int j = 0; j < frameCount; j++) {
			if (offsets[j] > offsets[i] && offsets[j] < end) {
				end = offsets[j];
			}
		}
		return end - offsets[i];
	}

	public final int getFrameX(int i) {
		return 0;
	}

	public final int getFrameY(int i) {
		return 0;
	}

	public final void drawFrameAt(int x, int y, int anchor) {
		// An anchor of 0 is read as TOP|LEFT.
		Screen.graphics.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public final void drawFrame(int x, int y, int anchor, int transform) {
		Screen.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public final void release() {
		images = null;
		fadedImages = null;
	}

	public final Image getImage(int i, byte pal) {
		// The banks hold one palette, so every palette gives the plain frame.
		return getFrameImage(i);
	}

	public final Image getImageAt(int i, byte pal, int alpha) {
		Image plain = getImage(i, pal);
		if (alpha >= 100) {
			return plain;
		}
		if (fadedImages == null) {
			fadedImages = new Hashtable();
		}
		// Alpha here is below 100, so i*128+alpha is unique per frame and percentage. For example,
		// frame 2 at 50 gives 306. Negative alpha counts as 0.
		Integer key = new Integer(i * 128 + Math.max(alpha, 0));
		Image faded = (Image) fadedImages.get(key);
		if (faded == null) {
			int w = plain.getWidth();
			int h = plain.getHeight();
			int[] rgb = new int[w * h];
			plain.getRGB(rgb, 0, w, 0, 0, w, h);
			for (int k = 0; k < rgb.length; k++) {
				// Each pixel's own alpha is scaled. For example, 255 at 50 percent becomes 127,
				// and the colour bits are kept.
				int a = (rgb[k] >>> 24) * Math.max(alpha, 0) / 100;
				rgb[k] = a << 24 | rgb[k] & 0xffffff;
			}
			faded = Image.createRGBImage(rgb, w, h, true);
			fadedImages.put(key, faded);
		}
		image = faded;
		return faded;
	}

	public byte[] getData() {
		return data;
	}

	public int getFrameOffset(int n) {
		return offsets[n];
	}
}
