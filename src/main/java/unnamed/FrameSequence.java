package unnamed;

/**
 * A sequence of frame groups played through a GroupCache. Record layout (seqdata):
 * u8 count, then count x { u16 group, s16 dx, s16 dy }. The group ids are relative to the
 * group base given to the constructor.
 */
public final class FrameSequence {

    /** Frame being shown; callers rewind it by writing 0. */
    public int frameIndex;

    private final GroupCache cache;

    private final int groupBase;

    private int[] groups = new int[0];

    private int[] dxs = new int[0];

    private int[] dys = new int[0];

    public FrameSequence(GroupCache cache, int seqId, int groupBase) {
        this.cache = cache;
        this.groupBase = groupBase;
    }

    public void readFrames(byte[] data, int off) {
        int n = data[off] & 0xff;
        groups = new int[n];
        dxs = new int[n];
        dys = new int[n];
        for (int i = 0; i < n; i++) {
            int p = off + 1 + i * 6;
            groups[i] = (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
            dxs[i] = AnimationFrames.readShort(data, p + 2);
            dys[i] = AnimationFrames.readShort(data, p + 4);
        }
        frameIndex = 0;
    }

    /** Draws the current frame's group; transform 2 mirrors it, palette -1 is the plain one. */
    public void draw(int x, int y, int anchor, int transform, int palette) {
        if (groups.length == 0) {
            return;
        }
        int f = frameIndex < groups.length ? frameIndex : groups.length - 1;
        cache.select(groupBase + groups[f]);
        cache.drawFrame(x + (transform == 2 ? -dxs[f] : dxs[f]), y + dys[f], anchor, transform, palette);
    }

    /** Next frame; after the last one it starts again at 0. */
    public void advanceFrame() {
        frameIndex++;
        if (frameIndex >= groups.length) {
            frameIndex = 0;
        }
    }

    /** True on the last frame. */
    public boolean isAtEnd() {
        return frameIndex >= groups.length - 1;
    }

    public int getFrameCount() {
        return groups.length;
    }

    public int lastFrame() {
        return groups.length - 1;
    }

    /** Plays this sequence for one object: advances the object's own frame and shows it. */
    public AnimState step(AnimState s) {
        if (s == null) {
            s = new AnimState(null, 0, 0);
        }
        s.frameIndex = groups.length == 0 ? 0 : (s.frameIndex + 1) % groups.length;
        frameIndex = s.frameIndex;
        return s;
    }
}
