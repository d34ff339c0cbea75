package unnamed;

import java.util.TimerTask;

/**
 * Advances the viewed animation by the time since the last repaint. The start time is reset only
 * after a repaint, so time from ticks that changed nothing adds up.
 */
final class RepaintTask extends TimerTask {

    private final ImageViewScreen controller;

    RepaintTask(ImageViewScreen controller) {
        this.controller = controller;
    }

    public final void run() {
        long now = System.currentTimeMillis();
        boolean needsRepaint = ImageViewScreen.getSource(controller).advance(now - ImageViewScreen.getStartTime(controller));
        if (needsRepaint) {
            controller.repaint();
            ImageViewScreen.setStartTime(controller, now);
        }
    }
}
