/*
 * Parses key=value text from a file or stream into a map that keeps the first-seen order of keys.
 * The file overload opens the file, delegates to the stream overload and closes the file
 * afterwards.
 */
package fox.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads key=value lines; # starts a comment, blank lines are skipped, keys and values trimmed.
 */
public class PropertiesUtil {

    public static Map<String, String> load(File file, String encoding) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return load(in, encoding);
        } finally {
            in.close();
        }
    }

    public static Map<String, String> load(InputStream in, String encoding) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // An unknown encoding name fails here with UnsupportedEncodingException, which is an
        // IOException.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
        String line;
        while ((line = reader.readLine()) != null) {
            // Trimming first means an indented # line still counts as a comment. A line such as
            // "=v" is kept, with an empty key.
            line = line.trim();
            int i = line.indexOf('=');
            if (line.length() == 0 || line.startsWith("#") || i < 0) {
                continue;
            }
            // The split is at the first '=', so a value may itself contain '='. A repeated key
            // takes the later value but keeps its first position.
            map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        return map;
    }
}
