/*
 * A serializable message made of string headers plus an arbitrary content object. Header reads
 * tolerate a null map; writes do not.
 */
package fox.core.comm.socket;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Message implements Serializable {
    private static final long serialVersionUID = -2053602235496568844L;
    private Map<String, String> headers;
    private Object content;

    public Message(Map<String, String> headers, Object content) {
        this.headers = headers;
        this.content = content;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getHeader(String name) {
        if (this.headers != null) {
            return this.headers.get(name);
        }
        return null;
    }

    public void setHeader(String name, String value) {
        // Needs a non-null, mutable map; MessageDispatcher.sendMessage relies on this to add the
        // session id.
        this.headers.put(name, value);
    }

    public Set<String> getHeaderNames() {
        if (this.headers != null) {
            return this.headers.keySet();
        }
        return null;
    }

    public Object getContent() {
        return this.content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    @Override
    public Message clone() {
        // Copies the headers into a fresh HashMap, so header edits on the copy leave the original
        // alone. The content reference is shared. Null headers make putAll throw.
        Map<String, String> cloneHeaders = new HashMap<>();
        cloneHeaders.putAll(headers);

        Message msg = new Message(cloneHeaders, content);
        return msg;
    }
}
