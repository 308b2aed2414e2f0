/**
 * Holds the download and extraction worker while the user has paused (NXApplet.isAttended), until
 * Resume or Cancel clears the pause and calls resume().
 */
public class trafficlights {

    public synchronized void suspend(NXApplet applet) {
        // isAttended is read again under the lock, so a resume() that came first is not lost.
        while (applet.isAttended) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void resume() {
        notifyAll();
    }
}
