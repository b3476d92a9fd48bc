import java.util.TimerTask;

/*
 * Таймер
 */
public final class StageTask extends TimerTask {

    jmap midlet;
    byte stage;

    StageTask(jmap midlet) {
        stage = 0;
        this.midlet = midlet;
    }

    /**
     * Stage 0 shows the second splash frame. Stage 1 shows the third frame and drops the midlet's
     * splash reference. Stage 2 builds and starts the game, and ends the splash timer.
     */
    public final void run() { // when ready to reload smth
        if (stage == 0) { // второй кадр ,по окончанию первого
            midlet.splash.stage = 1;
            midlet.splash.repaint();
            System.gc();
        } else if (stage == 1) { // третий кадр
            midlet.splash.stage = 2;
            midlet.splash.repaint();
            midlet.splash = null;
            System.gc();
        } else if (stage == 2) {
            midlet.game = new SubwayCanvas(midlet);
            System.gc();
            midlet.game.start();
            midlet.timer.cancel();
        }
    }
}
