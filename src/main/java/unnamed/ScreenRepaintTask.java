/*
 * Repaints a BaseScreen at a fixed period on one shared Timer until the screen stops being shown,
 * and then the task cancels itself.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class ScreenRepaintTask extends TimerTask {

    private static final Timer timer = new Timer();
    private final BaseScreen screen;

    private ScreenRepaintTask(BaseScreen scr) {
        screen = scr;
    }

    public static void scheduleRepaint(BaseScreen screen, long delay) {
        try {
            // delay is both the first wait and the period. Timer.schedule throws
            // IllegalStateException once the timer has been cancelled; that is ignored, and no
            // repaint is set up.
            timer.schedule(new ScreenRepaintTask(screen), delay, delay);
        } catch (IllegalStateException ignored) {
        }
    }

    public final void run() {
        if (!ScreenCanvas.isShowing(screen)) {
            cancel();
        } else {
            screen.repaint();
        }
    }
}
