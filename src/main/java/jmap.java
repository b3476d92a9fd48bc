import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * Основной класс
 */
public class jmap extends MIDlet {

    SubwayCanvas game;
    SplashCanvas splash;
    // Runs the splash stages; StageTask cancels it once the game is started.
    Timer timer;

    public final void startApp() {

        // startApp may run again after a pause. Once the splash has started it returns at once.
        if (timer != null) {
            return; // заставку показываем только один раз (может вызываться при разворачивании)
        }
        splash = new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(splash);

        StageTask st;
        timer = new Timer();

        st = new StageTask(this);
        st.stage = 0;
        // The first stage change comes 1.2 s after the splash is shown.
        timer.schedule(st, 1200); // start task in 1.2 sec
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            game.exitGame(false);
        }
        System.gc();
    }
}
