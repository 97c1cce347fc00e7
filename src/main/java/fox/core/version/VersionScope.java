/*
 * Stores and reads a comma-separated list of version scopes under the "scope" key of the
 * "fox.core.version" config section; get returns "" when nothing is stored.
 */
package fox.core.version;

import fox.core.preference.ConfigPreference;

import org.json.JSONArray;

public class VersionScope {

    public static String get(){
        ConfigPreference pref = ConfigPreference.getInstance();
        String scope = pref.getString("fox.core.version", "scope", "");
        return scope;
    }
    
    /**
     * Trims each entry and skips blank ones, e.g. [" a ", "", "b"] stores "a,b"; a null or empty
     * array leaves the stored value unchanged, while all-blank entries store "".
     */
    public static void set(JSONArray scopeArray){
        if(scopeArray == null || scopeArray.length() == 0) return;
        
        StringBuilder sb = new StringBuilder();
        
        int size = scopeArray.length();
        for(int i = 0 ; i < size ; i ++){
            String scope = scopeArray.optString(i);
            scope = scope.trim();
            if(  scope.length() == 0 ) continue;
            sb.append(scope).append(",");
        }
        
        String value = sb.toString();
        // drop the trailing separator, if any entry was appended
        if( sb.length() > 0 ) value = value.substring(0, sb.length() -1);
        
        ConfigPreference pref = ConfigPreference.getInstance();
        pref.putString("fox.core.version", "scope", value);
        pref.flush();
    }
    
}
