package unnamed;

/**
 * The playback position of one map object on a shared FrameSequence (see FrameSequence.step).
 */
public final class AnimState {

    public int frameIndex;

    public int tick;

    public AnimState(GameMain owner, int frameIndex, int tick) {
        this.frameIndex = frameIndex;
        this.tick = tick;
    }
}
