/*
 * Hooks the game screen into the MIDlet lifecycle: startApp shows and resumes it, and destroyApp
 * and exitApp shut it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public Display display;
    public GameScreen gameView = new GameScreen(this);
    public String appVersion;

    public void startApp() {
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.gameView);

        GameScreen.setDisplay(this.display);

        this.gameView.resume();
    }

    public void destroyApp(boolean unconditional) {
        this.gameView.shutdown();
    }

    public void pauseApp() {
    }

    public GameMIDlet() {
        // Cache app version from manifest
        this.appVersion = getAppProperty("MIDlet-Version");
    }

    public void exitApp() {
        // notifyDestroyed does not call destroyApp itself, so the shutdown runs here first.
        destroyApp(true);
        notifyDestroyed();
    }

}
