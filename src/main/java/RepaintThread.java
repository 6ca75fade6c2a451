/**
 * Repaints the game canvas about every 100 ms while GameBase.loadingInProgress holds, sleeping 20
 * ms per yield between passes; setting stopped ends the thread at its next check.
 */
final class RepaintThread extends Thread {
    boolean stopped = false;

    public RepaintThread() {
        super();
    }

    public final void run() {
        while (GameBase.loadingInProgress) {
            if (this.stopped) {
                return;
            }
            try {
                CGame.canvas.repaint();
                CGame.canvas.serviceRepaints();
                long targetTime = System.currentTimeMillis() + 100L;
                while (System.currentTimeMillis() <= targetTime) {
                    Thread.yield();
                    Thread.sleep(20L);
                }
            } catch (Exception ex) {}
        }
    }
}
