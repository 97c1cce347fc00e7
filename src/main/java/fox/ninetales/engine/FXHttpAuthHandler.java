/*
 * Lets a client answer an HTTP auth request, either proceeding with credentials or cancelling.
 */
package fox.ninetales.engine;

public interface FXHttpAuthHandler {
    void cancel();
    void proceed(String username, String password);
    boolean useHttpAuthUsernamePassword();
    boolean suppressDialog();
}
