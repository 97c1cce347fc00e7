package fox.core.resource.scope;

/**
 * Each constant carries the URI prefix that marks a path as belonging to it, including the
 * trailing "://".
 */
public enum Scope {

    LocalScope("local://"),
    LocalCacheScope("localCache://"),
    LocalExtScope("localExt://"),
    LocalExtCacheScope("localExtCache://");

    private final String protocol;

    private Scope(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Plain case-sensitive prefix test; null never matches.
     */
    public boolean match(String path) {
        if (path == null) {
            return false;
        }
        return path.startsWith(protocol);
    }
}
