/*
 * Holds one HTTP reply as a status code, raw body bytes, a character encoding and an ordered list
 * of header items. Header lookups are case-insensitive linear scans of that list, and the body is
 * decoded to text only on request.
 */
package fox.core.comm.http;

import fox.core.util.http.Item;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HttpResponse {
    private List<Item> headers = new ArrayList<>();
    public int code;
    public byte[] data;
    public String encoding;

    public HttpResponse(int code, byte[] data, String encoding, List<Item> headers) {
        this.code = code;
        this.data = data;
        this.encoding = encoding;
        this.headers = headers;
    }

    public String getResponseProperty(String key) {
        if (key == null) {
            return null;
        }
        for (int i = 0, size = headers.size(); i < size; i++) {
            Item item = headers.get(i);
            // The first match wins, so with a repeated header this returns the earliest item;
            // getResponseProperties returns all of them.
            if (key.equalsIgnoreCase(item.key)) {
                return item.value;
            }
        }
        return null;
    }

    public String[] getResponseProperties(String key) {
        if (key == null) {
            // A null key gives null, but a key with no match gives an empty array.
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0, size = headers.size(); i < size; i++) {
            Item item = headers.get(i);
            if (key.equalsIgnoreCase(item.key)) {
                list.add(item.value);
            }
        }
        return list.toArray(new String[0]);
    }

    public String[] getResponsePropertyNames() {
        List<String> list = new ArrayList<>();
        Item item;
        for (int i = 0, size = headers.size(); i < size; i++) {
            item = headers.get(i);
            // Names are deduplicated by exact, case-sensitive match, unlike the lookups above, so
            // "Set-Cookie" and "set-cookie" both appear; order of first appearance is kept.
            if (list.indexOf(item.key) == -1) {
                list.add(item.key);
            }
        }

        return list.toArray(new String[0]);
    }

    public int getCode() {
        return code;
    }

    public String getEncoding() {
        return encoding;
    }

    public byte[] getData() {
        return data;
    }

    public String getDataAsString() throws UnsupportedEncodingException {
        if (data == null) {
            return null;
        }
        // An unknown encoding name throws UnsupportedEncodingException, and a null encoding makes
        // the String constructor throw NullPointerException.
        String text = new String(this.data, this.encoding);
        return text;
    }
}
