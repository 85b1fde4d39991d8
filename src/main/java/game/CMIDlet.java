/*
 * Hooks the game into the MIDlet lifecycle: startApp builds the GameCanvas once and makes it
 * current, pauseApp marks the game paused and stops player 0 when sound is on, and destroyApp ends
 * the app and clears both statics.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;
import unnamed.Settings;

public class CMIDlet extends MIDlet {

    public static GameCanvas canvas;
    public static CMIDlet display;

    public CMIDlet() {
        display = this;
    }

    public final void startApp() {
        // The canvas survives a pause, so a resumed app shows the same game instead of a new one.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(display).setCurrent(canvas);
    }

    public final void pauseApp() {
        GameCanvas.paused = true;
        if (Settings.soundOn) {
            SoundPlayer.stopPlayer(0);
        }
    }

    public final void destroyApp(boolean unconditional) {
        display.notifyDestroyed();
        display = null;
        canvas = null;
    }
}
