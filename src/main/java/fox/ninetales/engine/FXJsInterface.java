/*
 * The object exposed to page scripts; exec takes a service, action, arguments and callback id.
 */
package fox.ninetales.engine;

public interface FXJsInterface {
    Object exec(String serviceName, String action, String rawArgs, String callbackId);
}
