package fox.core.util;

/**
 * A flag that one caller at a time may hold: obtain() fails while it is held.
 */
public class Mutex {
    private boolean held;

    public synchronized boolean obtain() {
        if (held) {
            return false;
        }
        held = true;
        return true;
    }

    /**
     * Release is not tied to the holder, so any caller's release clears the flag.
     */
    public synchronized void release() {
        held = false;
    }
}
