/*
 * Holds one plugin's name, text, clazz, properties, FXAppType scopes and onload flag, all set once
 * by the constructor.
 */
package fox.ninetales.extension;

import java.util.Map;

import fox.ninetales.engine.FXAppType;

public class PluginEntry {
    private String name;
    private String text;
    private String clazz;
    private Map<String, Object> properties;
    private FXAppType[] scopes;
    private boolean onload;

    public PluginEntry(String name, String text, String clazz, Map<String, Object> properties, FXAppType[] scopes,
            boolean onload) {
        this.name = name;
        this.text = text;
        this.clazz = clazz;
        this.properties = properties;
        this.scopes = scopes;
        this.onload = onload;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getClazz() {
        return clazz;
    }

    /**
     * The stored map is returned as it is, so a caller's changes to it are visible to every other
     * holder of this entry.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * The same holds for the scopes array: the caller gets the stored array itself, not a copy.
     */
    public FXAppType[] getScopes() {
        return scopes;
    }

    public boolean isOnload() {
        return onload;
    }
}
