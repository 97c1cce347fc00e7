/*
 * Keeps a process-wide registry of Session objects keyed by tag, reached through one eagerly built
 * instance. A null tag maps to a default key made from the instance hash code and creation time,
 * so the no-argument get, put and remove all share that one slot.
 */
package fox.core.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static SessionManager instance = new SessionManager();

    private Map<String, Session> sessionMap = new ConcurrentHashMap<>();
    private String defaultTag = (this.hashCode() + "-" + System.currentTimeMillis());

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public Session get(String tag) {
        String key = tag == null ? defaultTag : tag;
        Session session = this.sessionMap.get(key);
        return session;
    }

    public void put(String tag, Session session) {
        String key = tag == null ? defaultTag : tag;
        // ConcurrentHashMap rejects a null session with a NullPointerException.
        this.sessionMap.put(key, session);
    }

    public Session remove(String tag) {
        String key = tag == null ? defaultTag : tag;
        return this.sessionMap.remove(key);
    }

    public Session get() {
        return get(null);
    }

    public void put(Session session) {
        put(null, session);
    }

    public void remove() {
        remove(null);
    }
}
