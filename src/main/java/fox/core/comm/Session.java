package fox.core.comm;

import fox.core.security.SecKeyPair;

/**
 * A session the service server issued: its id and, once the server hands one out, the key pair
 * that encrypts the session's traffic (null when there is none).
 */
public class Session {
    private String id;
    /**
     * Stays null until setSecKeyPair is called. Check for null before encrypting with it.
     */
    private SecKeyPair secKeyPair;

    public Session() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SecKeyPair getSecKeyPair() {
        return secKeyPair;
    }

    public void setSecKeyPair(SecKeyPair secKeyPair) {
        this.secKeyPair = secKeyPair;
    }
}
