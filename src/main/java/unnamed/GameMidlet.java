package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game canvas and runs its loop; pausing shows the pause screen. */
public final class GameMidlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
        } else {
            game.resume();
        }
        game.start();
    }

    protected void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
