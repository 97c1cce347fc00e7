/*
 * Callbacks for a boot sequence: start, progress messages with a value, failure, and completion
 * with the final statuses.
 */
package fox.ninetales.app.handler;

import fox.ninetales.FXProgressContext;

public interface BootHandler {
    void onBootStart();
    void onBootProcess(String message, double progress);
    void onBootException(String message);
    void onBootFinished(FXProgressContext.Status[] finishedStatuses, double progress);
}
