package unnamed;

import java.util.TimerTask;

/**
 * Advances the viewed animation by the time since the previous tick.
 */
final class RepaintTask extends TimerTask {

    private final ImageViewScreen controller;

    RepaintTask(ImageViewScreen controller) {
        this.controller = controller;
    }

    public final void run() {
        long now = System.currentTimeMillis();
        boolean needsRepaint = ImageViewScreen.getSource(controller).advance(now - ImageViewScreen.getStartTime(controller));
        ImageViewScreen.setStartTime(controller, now);
        if (needsRepaint) {
            controller.repaint();
        }
    }
}
