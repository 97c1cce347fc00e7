/*
 * Read-only lookup over two property maps copied at construction. A key in the private map shadows
 * the same key in the public one, and the caller's default fills in when neither map holds it; the
 * typed getters all route through get and only cast its result.
 */
package fox.ninetales;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FXPreferences
{
    /**
     * Both maps are fresh HashMaps filled by putAll, so later changes to the maps passed to the
     * constructor don't reach lookups.
     */
    private Map<String, Object> privateProperties = new HashMap<>();
    private Map<String, Object> publicProperties = new HashMap<>();
    
    public FXPreferences(Map<String, Object> privateProperties, Map<String, Object> publicProperties)
    {
        this.privateProperties.putAll(privateProperties);
        this.publicProperties.putAll(publicProperties);
    }
    
    public Object get(String key, Object defaultValue)
    {
        Object value = privateProperties.get(key);
        // A key mapped to null counts as absent, so lookup falls through to the public map and
        // then to the default.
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
        // The cast does not convert: a stored value of another type, such as an Integer under this
        // key, throws ClassCastException, and the other typed getters behave the same.
        return (String)get(key, defaultValue);
    }
    
    public Byte getByte(String key, Byte defaultValue)
    {
        return (Byte)get(key, defaultValue);
    }
    
    public Short getShort(String key, Short defaultValue)
    {
        return (Short)get(key, defaultValue);
    }
    
    public Integer getInt(String key, Integer defaultValue)
    {
        return (Integer)get(key, defaultValue);
    }
    
    public Long getLong(String key, Long defaultValue)
    {
        return (Long)get(key, defaultValue);
    }
    
    public Float getFloat(String key, Float defaultValue)
    {
        return (Float)get(key, defaultValue);
    }
    
    public Double getDouble(String key, Double defaultValue)
    {
        return (Double)get(key, defaultValue);
    }
    
    public Boolean getBoolean(String key, boolean defaultValue)
    {
        return (Boolean)get(key, defaultValue);
    }
    
    public <T> List<T> getList(String key, List<T> defaultValue)
    {
        // Only the List type is checked at the cast; element types are not, so a mismatch surfaces
        // when the elements are read.
        return (List<T>)get(key, defaultValue);
    }
    
    public <T> Map<String, T> getMap(String key, Map<String, T> defaultValue)
    {
        return (Map<String, T>)get(key, defaultValue);
    }
}
