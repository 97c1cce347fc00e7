/*
 * Lets a client continue past, or cancel, a load that has a certificate error.
 */
package fox.ninetales.engine;

public interface FXSslErrorHandler {
    void proceed();
    void cancel();
}
