import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas {

    private jmap midlet;
    byte stage;
    // The last stage whose StageTask is scheduled, so that a repaint schedules none again.
    private byte scheduledStage;

    public SplashCanvas(jmap midlet) {
        super(false);
        stage = 0;
    
        setFullScreenMode(true);//Fullscreen
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        try {
            g.setColor(0xFFFFFF);
            // Fills a fixed 176x220 area and centres the image in it; a 100x60 image is drawn at
            // (38, 80).
            g.fillRect(0, 0, 176, 220);
            // заставка по центру экрана; если кадра нет - берём предыдущий
            try {
                Image img = null;
                InputStream is = null;
                // Frames are named by stage, so stage 2 loads "/splash2.png". When that resource
                // is missing, the previous stage's frame is drawn.
                String res = "/splash" + stage + ".png";

                is = this.getClass().getResourceAsStream(res);
                if (is != null) {
                    img = Image.createImage(is);
                    is.close();
                } else {
                    img = Image.createImage("/splash" + (stage - 1) + ".png");
                }
                int imgw = img.getWidth();
                int imgh = img.getHeight();
                g.drawImage(img, (176 - imgw) / 2, (220 - imgh) / 2, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {
            }


            // The first paint at stage 1 or 2 schedules its StageTask. Stage 1 moves on after 1.2 s,
            // and stage 2 creates the game after 3.5 s.
            if (stage == 1) {

                LicenseChecker lic = new LicenseChecker(midlet);
                // The notice is drawn over the splash only when the source check fails.
                if (!lic.isTrustedSource()) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 0, 0);
                    g.setColor(0);

                    g.drawString("Full ver. by nemo", 40, 60, 0);
                }
                if (scheduledStage < stage) {
                    scheduledStage = stage;
                    StageTask nst = new StageTask(midlet);
                    nst.stage = 1;

                    midlet.timer.schedule(nst, 1200); // start task in 1.2 sec
                }

            } else if (stage == 2 && scheduledStage < stage) {
                scheduledStage = stage;
                // ждем 3.5 сек и определяем теперь что начинать:
                StageTask nst = new StageTask(midlet);
                nst.stage = 2;

                midlet.timer.schedule(nst, 3500); // start task in 3.5 sec
            }

        } catch (Exception e) {
        }
    }
}
