/*
 * Checked exception for a rejected password, carrying a message and cause.
 */
package fox.core.security;

public class IllegalPasswordException extends Exception {

    public IllegalPasswordException(String message, Throwable cause) {
        super(message, cause);
    }

}
