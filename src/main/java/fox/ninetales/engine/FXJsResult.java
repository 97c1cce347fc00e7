/*
 * The answer to a page's alert, confirm or prompt: confirm, confirm with text, or cancel.
 */
package fox.ninetales.engine;

public interface FXJsResult {
    void cancel();
    void confirmWithResult(String result);
    void confirm();
}
