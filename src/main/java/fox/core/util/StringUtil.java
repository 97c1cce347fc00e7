/*
 * Splits text on a literal separator and drops empty tokens. For example, "a,,b," yields
 * ["a","b"]: the empty pieces between commas and after the last comma never reach the list.
 */
package fox.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    /**
     * Splits on the literal separator (not a regex) and drops empty tokens.
     */
    public static String[] split(String s, String sep) {
        List<String> list = new ArrayList<String>();
        int from = 0;
        while (from <= s.length()) {
            int i = s.indexOf(sep, from);
            if (i < 0) {
                i = s.length();
            }
            if (i > from) {
                list.add(s.substring(from, i));
            }
            from = i + sep.length();
        }
        return list.toArray(new String[list.size()]);
    }
}
