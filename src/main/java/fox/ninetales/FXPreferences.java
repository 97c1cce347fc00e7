package fox.ninetales;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only view over two property maps; a key set in both maps resolves to its private value.
 */
public class FXPreferences
{
    private Map<String, Object> privateProperties = new HashMap<>();
    private Map<String, Object> publicProperties = new HashMap<>();
    
    public FXPreferences(Map<String, Object> privateProperties, Map<String, Object> publicProperties)
    {
        // Both maps are copied at construction, so later changes to the caller's maps are not seen
        // here.
        this.privateProperties.putAll(privateProperties);
        this.publicProperties.putAll(publicProperties);
    }
    
    public Object get(String key, Object defaultValue)
    {
        // A key mapped to null falls through to the public map and then to the default, same as a
        // missing key.
        Object value = privateProperties.get(key);
        if(value == null)
        {
            value = publicProperties.get(key);
        }
        if(value == null)
        {
            value = defaultValue;
        }
        return value;
    }
    
    public String getString(String key, String defaultValue)
    {
        // The typed getters only cast; a stored value of another type throws ClassCastException
        // rather than returning the default.
        String res = (String)get(key, defaultValue);
        return res;
    }
    
    public Byte getByte(String key, Byte defaultValue)
    {
        Byte res = (Byte)get(key, defaultValue);
        return res;
    }
    
    public Short getShort(String key, Short defaultValue)
    {
        Short res = (Short)get(key, defaultValue);
        return res;
    }
    
    public Integer getInt(String key, Integer defaultValue)
    {
        Integer res = (Integer)get(key, defaultValue);
        return res;
    }
    
    public Long getLong(String key, Long defaultValue)
    {
        Long res = (Long)get(key, defaultValue);
        return res;
    }
    
    public Float getFloat(String key, Float defaultValue)
    {
        Float res = (Float)get(key, defaultValue);
        return res;
    }
    
    public Double getDouble(String key, Double defaultValue)
    {
        Double res = (Double)get(key, defaultValue);
        return res;
    }
    
    /**
     * The primitive default is boxed, so this getter never returns null for a missing key.
     */
    public Boolean getBoolean(String key, boolean defaultValue)
    {
        Boolean res = (Boolean)get(key, defaultValue);
        return res;
    }
    
    public <T> List<T> getList(String key, List<T> defaultValue)
    {
        // Unchecked cast: element types are not verified here, so a wrong element type fails later
        // at the use site.
        List<T> res = (List<T>)get(key, defaultValue);
        return res;
    }
    
    public <T> Map<String, T> getMap(String key, Map<String, T> defaultValue)
    {
        Map<String, T> res = (Map<String, T>)get(key, defaultValue);
        return res;
    }
}
