/*
 * Serves as the MIDlet entry point. It reads application properties, builds the main player
 * canvas, shows a splash in front of it on first start, and saves and restores the current screen
 * across pause and resume.
 */
package player;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.zalvafen.SplashCanvas;

public class LightPlayer extends MIDlet {
    public static String smartProperty;

    public static String handsProperty;

    public Display display = null;

    private Displayable previousDisplayable = null;

    private PlayerCanvas mainScreen;

    public LightPlayer() {
        smartProperty = getAppProperty("smart");

        handsProperty = getAppProperty("hands");

        getAppProperty("notifysound");

        display = Display.getDisplay(this);

        PlayerCanvas.skinDir = getAppProperty("skinpath");

        mainScreen = new PlayerCanvas(this);
    }

    public final void startApp() {
        // previousDisplayable is set only in pauseApp, so null means first start, and the splash
        // leads to the main screen after 2.5 s.
        if (previousDisplayable == null) {
            showSplash(display, mainScreen, false);
        } else {
            display.setCurrent(previousDisplayable);

            mainScreen.onActivity();
        }
    }

    public final void pauseApp() {
        previousDisplayable = display.getCurrent();

        if (PlayerController.isLoaded()) {
            mainScreen.onInactive();

            mainScreen.playCurrent();
        }
    }

    public final void destroyApp(boolean unconditional) {
        mainScreen.saveSettings();

        display.setCurrent(null);
    }

    final public void quit() {
        // notifyDestroyed does not call destroyApp, so settings are saved here first.
        destroyApp(false);

        notifyDestroyed();
    }

    public static void showSplash(Display display, Displayable nextDisplayable, boolean waitForKey) {
        SplashCanvas splash = new SplashCanvas(display, nextDisplayable);

        // With waitForKey the delay is so long that in practice only a key release dismisses the
        // splash.
        if (!waitForKey) {
            splash.splashDelay = 2500;
        } else {
            splash.splashDelay = Integer.MAX_VALUE;
        }

        splash.dismissOnKey = waitForKey;

        splash.backgroundColor = 0xFFFFFF;

        splash.textColor = 0x0000FF;

        splash.topLines = new String[] { "Версия от 26/02/2006" };

        splash.bottomLines = new String[] { "Петров А.А.", "Примерск, 2005" };

        splash.show();
    }
}
