/**
 * Gates the game on checkDone. While it is false, startApp only builds a BuyUICanvas for this
 * MIDlet; once it is true, startApp runs GameMIDlet's startApp.
 */
public class WrapperMidlet extends GameMIDlet {

    BuyUICanvas sucanvas = null;
    boolean checkDone = false;

    public void loadDeveloperMidlet() {
        try {
            super.startApp();
        } catch (Exception e) {
        }
    }

    public void startApp() {
        if (!this.checkDone) {
            this.sucanvas = new BuyUICanvas(this);
        }

        if (this.checkDone) {
            loadDeveloperMidlet();
        }
    }

}
