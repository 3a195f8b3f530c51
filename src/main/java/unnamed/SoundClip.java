package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One clip of the tsnd bank: a u16 length and that many bytes of a MIDI file, played through an
 * MMAPI Player at Screen.volume.
 */
public final class SoundClip {
    public Player player;
    public byte[] buffer;
    public ByteArrayInputStream input;

    public SoundClip(DataInputStream in) throws java.io.IOException {
        buffer = new byte[in.readUnsignedShort()];
        in.readFully(buffer);
        in.close();
    }

    /** Creates, realizes and prefetches the player; false when the device cannot play it. */
    public final boolean play() {
        try {
            input = new ByteArrayInputStream(buffer);
            player = Manager.createPlayer(input, "audio/midi");
            player.realize();
            applyVolume();
            player.prefetch();
            return true;
        } catch (Exception e) {
            player = null;
            return false;
        }
    }

    public final void applyVolume() {
        if (player == null) {
            return;
        }
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(Screen.volume);
        }
    }
}
