/*
 * Polls every 20 ms for a queued effect: setValue stores the id, the caller raises pending, and
 * the loop clears the flag and plays that id.
 */
package unnamed;

/** Plays the sound effect that SoundManager.startBackground queued, off the game thread. */
public final class TickThread extends Thread {
    public volatile boolean pending;
    private volatile int value;

    public final void setValue(int id) {
        value = id;
    }

    public void run() {
        while (true) {
            if (pending) {
                // Cleared before playing, so a request made during playback is still seen next
                // loop.
                pending = false;
                SoundManager.playEffect(value);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interrupting the thread ends it.
                return;
            }
        }
    }
}
