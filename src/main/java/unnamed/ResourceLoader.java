package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader extends ImageBank {

	protected byte[] data;

	protected boolean compressed = false;

	protected int[] offsets;

	public ResourceLoader() {
		this.compressed = false;
	}

	public void readHeader(DataInputStream dis) throws IOException {
		this.baseIndex =  dis.readUnsignedByte();
		// The stored count includes baseIndex; for example, base 2 with a stored 10 gives 8
		// frames.
		this.frameCount =  (dis.readUnsignedShort() - this.baseIndex);
		this.offsets = new int[this.frameCount];
		for (int i = 0; i < this.frameCount; ++i) {
			// Each offset loses baseIndex per earlier frame: raw 100 for frame 3 with base 2
			// becomes 94.
			this.offsets[i] = dis.readInt() - baseIndex * i;
		}

		if (this.compressed) {
			// The last offset sets the length of the preloaded block.
			data = new byte[this.offsets[this.frameCount - 1]];
			dis.read(data);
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
		return null;
	}

	public final int getFrameX(int i) {
		return 0;
	}

	public final int getFrameY(int i) {
		return 0;
	}

	public final void drawFrameAt(int arg0, int arg1, int arg2) {
	}

	public final void drawFrame(int arg0, int arg1, int arg2, int arg3) {
	}

	public final void release() {
	}

	public final Image getImage(int arg0, byte arg1) {
		return null;
	}

	public final Image getImageAt(int arg0, byte arg1, int arg2) {
		return null;
	}

	public byte[] getData() {
		return null;
	}

	public int getFrameSize(int n) {
		return 0;
	}
}
