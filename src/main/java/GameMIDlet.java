import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, shows it and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
    protected void startApp() {
        // startApp runs again after a pause; this keeps one canvas and one loop thread.
        if (Game.screen == null) {
            Display.getDisplay(this).setCurrent(new Game());
            new Thread(Game.screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
