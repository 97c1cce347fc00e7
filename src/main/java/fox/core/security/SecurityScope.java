package fox.core.security;

/**
 * Parts of the app whose data the security settings may encrypt; matched by upper-cased name
 * against the configured scopes.
 */
public enum SecurityScope {
    /**
     * Renaming a constant changes its upper-cased name and stops it matching configured scopes.
     */
    Http, IO, Camera
}
