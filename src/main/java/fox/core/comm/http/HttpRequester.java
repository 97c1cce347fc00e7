/*
 * Static HTTP helpers open a fresh HttpURLClient for each call, connect it, write a body, read the
 * response, and then shut the client down and disconnect it in a finally block. On top of plain
 * get and post sits send, which adds the current session id, may encrypt the request body, and
 * updates the session from response headers; request wraps send with trace and token headers and
 * turns the result into a JSON status object. A set of file-service calls (exists, delete, list,
 * size, stamp, upload, download and batch download) posts form fields naming an "app" operation to
 * one service URL. Two state stores are shared: the SessionManager's current session, whose id and
 * SecKeyPair are read and rewritten by send, directDownload and directUpload, and the static
 * tokenRegister used by request. The resumable transfers keep a ".pagerecord" file beside the
 * data: an 8-byte total size, a 4-byte page size, then one mark byte per page, so a later run
 * skips pages already marked 1.
 */
package fox.core.comm.http;

import android.util.Base64;

import fox.core.IProcess;
import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.resource.FileAccessor;
import fox.core.security.ICipher;
import fox.core.security.SecKeyPair;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;
import fox.core.util.ByteUtil;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.NetworkUtil;
import fox.core.util.StringUtil;
import fox.core.util.http.FormEntry;
import fox.core.util.http.HttpURLClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every member is static, so session, security and token state live in
 * SessionManager, SecurityManager and the static fields below.
 */
public class HttpRequester {

    public static final String ABSOLUTE_PATH = "absolute";

    public static final String GET = "GET";

    public static final String POST = "POST";

    public static final String RELATIVE_PATH = "relative";

    private static Logger logger = LoggerFactory.getLogger(HttpRequester.class);

    /**
     * Default charset passed to each HttpURLClient and used for the file-service form bodies; get,
     * post, send and request take an encoding parameter that shadows this field inside those
     * methods.
     */
    private static String encoding = "UTF-8";

    /**
     * Service path used when a file-service call passes a null name; getFileServiceURL appends it
     * to the address after a single slash.
     */
    private static String FILE_SERVICE_NAME = "services/fileService";

    public static String ITEM_SPLITOR = "\t";

    /**
     * Separator for the newline-delimited lists that listRemoteFile and listRemoteFileStamps
     * split, and that batchDownload joins its relative paths with.
     */
    public static String LINE_SPLITOR = "\n";

    /**
     * Maps a trace id to the token number sent with it; request adds the entry before sending and
     * removes it in its finally block. Two overlapping requests with the same id share one token,
     * and whichever finishes first removes the entry.
     */
    private static Map<String, Long> tokenRegister = new ConcurrentHashMap<String, Long>();

    /**
     * Source of token numbers; it starts at 0 and is only ever increased.
     */
    private static AtomicLong tokenSeed = new AtomicLong(0);

    private static long generateTokenID() {
        // getAndAdd returns the value before the increment, so the first token is 0, the next is
        // 1, and so on.
        return tokenSeed.getAndAdd(1);
    }

    private static String getHost(URL url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url.getHost());
        sb.append(":");
        int port = url.getPort();
        if (port == -1) {
            port = 80;
        }
        sb.append(port);
        String host = sb.toString();
        return host;
    }

    /**
     * Creates an unconnected client with the method, timeout and class charset set, then adds the
     * fixed headers followed by the caller's params as extra request headers. The caller's entries
     * are applied last, so a key that matches a default header is set after that default. Nothing
     * is sent until connect is called, so callers can still add headers such as Content-Length on
     * the returned client.
     */
    public static HttpURLClient createHttpURLClient(String url, String requestType, Map<String, String> params, int timeout) throws Exception {
        URL durl = new URL(url);
        HttpURLClient client = new HttpURLClient(durl, timeout, encoding);
        client.setRequestMethod(requestType);
        String host = getHost(durl);
        client.setRequestProperty("Host", host);
        client.setRequestProperty("Connection", "keep-alive");
        client.setRequestProperty("Accept", "text/html,application/json,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        client.setRequestProperty("User-Agent", "Fox");
        client.setRequestProperty("Connection", "keep-alive");
        client.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
        // A failure to find the local IP is only logged, and the request still goes out, just
        // without the client IP header.
        try {
            String clientIP = NetworkUtil.getLocalIP();
            client.setRequestProperty("Fox-Client-IP", clientIP);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // A null params map means the defaults alone are sent.
        if (params != null) {
            for (String p : params.keySet()) {
                String v = params.get(p);
                client.setRequestProperty(p, v);
            }
        }
        return client;
    }

    //检测远程fox 服务是否可用
    public static boolean ping(String url, int timeout) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        url += "/publicity/pingService";
        HttpURLClient client = null;
        try {
            client = HttpRequester.createHttpURLClient(url, GET, null, timeout);
            client.connect();
            // The response body is read before the status code is checked.
            client.read();
            int code = client.getResponseCode();
            if (code == 200) {
                return true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (client != null) {
                // Errors while closing are swallowed so that they cannot change the boolean
                // already chosen.
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    public static HttpResponse get(String url, Map<String, String> params, Map<String, String> data, String encoding, int timeout) throws Exception {
        HttpURLClient client = null;
        try {
            if (data != null) {
                StringBuilder sb = new StringBuilder();
                if (url.indexOf("?") == -1) {
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    sb.append(url);
                    sb.append("?");
                } else {
                    sb.append(url);
                    sb.append("&");
                }
                String key, value;
                for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); ) {
                    key = it.next();
                    value = data.get(key);
                    sb.append(key);
                    sb.append("=");
                    sb.append(URLEncoder.encode(value, encoding));
                    sb.append("&");
                }
                url = sb.substring(0, sb.length() - 1);
            }
            // The params map is sent as request headers, not as query parameters.
            client = createHttpURLClient(url, GET, params, timeout);
            client.connect();
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            // The status code is not checked here; callers must inspect res.code themselves.
            HttpResponse res = new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
            return res;
        } finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
            }
        }
    }

    /**
     * Sends a POST whose body depends on processData, the Content-Type header and the type of
     * data. The body is form-encoded only when processData is true, the caller's Content-Type
     * starts with the form type, and data is a Map; in every other case the body is
     * data.toString() encoded with the encoding argument. A null data sends an empty body with
     * Content-Length 0. No status check is made.
     */
    public static HttpResponse post(String url, Map<String, String> header, Object data, String encoding, int timeout, boolean processData) throws Exception {
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, POST, header, timeout);
            String contentType = "";
            // Defaulting to an empty string keeps the startsWith test below from failing when no
            // Content-Type header was given.
            if (header != null && header.get("Content-Type") != null) {
                contentType = header.get("Content-Type");
            }
            byte[] bytes = new byte[0];
            int byteSize = 0;
            if (data != null) {
                boolean formEncoded = false;
                if (processData && contentType.startsWith(HttpURLClient.APPLICATION_FORM)) {
                    if (data instanceof Map<?, ?>) {
                        StringBuilder sb = new StringBuilder();
                        // The cast is unchecked: the map's keys and values must really be Strings,
                        // or reading them throws ClassCastException. A null value also makes
                        // URLEncoder.encode fail.
                        Map<String, String> map = (Map<String, String>) data;
                        String key, value;
                        for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
                            key = it.next();
                            value = map.get(key);
                            sb.append(key);
                            sb.append("=");
                            sb.append(URLEncoder.encode(value, encoding));
                            sb.append("&");
                        }
                        // An empty map gives an empty body instead of cutting a character from an
                        // empty builder; otherwise the trailing "&" is removed, so {a:1, b:2}
                        // becomes "a=1&b=2" (entry order follows the map's iteration).
                        String content = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
                        bytes = content.getBytes(encoding);
                        byteSize = bytes.length;
                        formEncoded = true;
                    }
                }
                if (!formEncoded) {
                    bytes = data.toString().getBytes(encoding);
                    byteSize = bytes.length;
                }
            }
            // Content-Length is set explicitly from the byte count before connect, because headers
            // cannot change once the connection is open.
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            // bytes is at least an empty array at this point, so the write runs even for a null
            // data, sending zero bytes.
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            HttpResponse res = new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
            return res;
        } finally {
            if (client != null) {
                client.shutdownOutput();
                client.shutdownInput();
                client.disconnect();
            }
        }
    }

    /**
     * Builds the body the same way post does, then adds the session and encryption layer on both
     * the request and the response. The body is encrypted before Content-Length is set, so the
     * header carries the ciphertext length. After the response is read, the session id and key
     * headers are applied to the SessionManager's session before the body is decrypted, so a key
     * delivered in this response is used to decrypt this same response.
     */
    public static HttpResponse send(String url, Map<String, String> header, Object data, String encoding, int timeout, boolean processData) throws Exception {
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, POST, header, timeout);
            String contentType = "";
            if (header != null && header.get("Content-Type") != null) {
                contentType = header.get("Content-Type");
            }
            byte[] bytes = new byte[0];
            int byteSize = 0;
            if (data != null) {
                boolean formEncoded = false;
                if (processData && contentType.startsWith(HttpURLClient.APPLICATION_FORM)) {
                    if (data instanceof Map<?, ?>) {
                        StringBuilder sb = new StringBuilder();
                        Map<String, String> map = (Map<String, String>) data;
                        String key, value;
                        for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
                            key = it.next();
                            value = map.get(key);
                            sb.append(key);
                            sb.append("=");
                            sb.append(URLEncoder.encode(value, encoding));
                            sb.append("&");
                        }
                        String content = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
                        bytes = content.getBytes(encoding);
                        byteSize = bytes.length;
                        formEncoded = true;
                    }
                }
                if (!formEncoded) {
                    bytes = data.toString().getBytes(encoding);
                    byteSize = bytes.length;
                }
            }
            //将session 和 passPort相关信息放到http头中
            SessionManager sessionManager = SessionManager.getInstance();
            // The current session, if there is one, lends its id to the request header; the same
            // reference is updated from the response further down.
            Session session = sessionManager.get();
            if (session != null) {
                client.setRequestProperty(Header.SESSION, session.getId());
            }
            //判断是否需要加密，需要加密则进行数据加密
            SecurityManager securityManager = SecurityManager.getInstance();
            // Encryption happens only when the Http security scope is enabled. The public cipher
            // is the default, and it is replaced by the session key pair's cipher when the session
            // holds a pair; in that case the pair's name also goes out in the passport header.
            if (securityManager.contains(SecurityScope.Http)) {
                //默认加密器
                ICipher cipher = securityManager.getPublicCipher();
                if (session != null) {
                    SecKeyPair keyPair = session.getSecKeyPair();
                    if (keyPair != null) {
                        client.setRequestProperty(Header.PASSPORT, keyPair.getName());
                        cipher = securityManager.getCipher(keyPair);
                    }
                }
                bytes = cipher.encrypt(bytes);
                // byteSize must follow the encrypted length, because Content-Length is set from it
                // on the next step.
                byteSize = bytes.length;
            }

            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }
            byte[] resBytes = client.read();
            // keyPair stays null unless a session header arrives in the response, and in that case
            // the public cipher is used to decrypt.
            SecKeyPair keyPair = null;
            String passport = client.getResponseProperty(Header.PASSPORT);
            String sessionId = client.getResponseProperty(Header.SESSION);
            // The session header may carry a hex key after a semicolon. Example: "abc;0A1B" splits
            // into the id "abc" and the key hex "0A1B", which is turned into bytes. A value
            // without a semicolon is used whole as the id, and keyHex stays null.
            if (sessionId != null) {
                String keyHex = null;
                int index = sessionId.indexOf(";");
                if (index != -1) {
                    keyHex = sessionId.substring(index + 1).trim();
                    sessionId = sessionId.substring(0, index);
                }
                boolean reset = false;
                // A new key pair is built only when both the passport name and the key hex are
                // present. Otherwise the passport-reset header is read, and any case of "true"
                // there clears the session's key pair below.
                if (passport != null && keyHex != null) {
                    byte[] key = ByteUtil.hex2Bytes(keyHex);
                    keyPair = new SecKeyPair(passport, key);
                } else {
                    String s = client.getResponseProperty(Header.PASSPORT_RESET);
                    reset = "true".equalsIgnoreCase(s);
                }

                // If there was no session before the request, one is created with the returned id
                // and registered with the SessionManager; otherwise the existing session's id is
                // overwritten.
                if (session == null) {
                    session = new Session();
                    session.setId(sessionId);
                    SessionManager.getInstance().put(session);
                } else {
                    session.setId(sessionId);
                }

                // A reset wins over everything else. Without a reset, a new key pair replaces the
                // stored one; if no new pair came, the existing pair is loaded into keyPair so it
                // can decrypt the response.
                if (reset) {
                    session.setSecKeyPair(null);
                } else {
                    if (keyPair != null) {
                        session.setSecKeyPair(keyPair);
                    } else {
                        keyPair = session.getSecKeyPair();
                    }
                }
            }

            // The response is decrypted only when the server marks it with the encrypt header set
            // to "true". This check does not look at the Http security scope.
            boolean encrypt = "true".equalsIgnoreCase(client.getResponseProperty(Header.ENCRYPT));
            if (encrypt) {
                ICipher cipher;
                if (keyPair != null) {
                    cipher = securityManager.getCipher(keyPair);
                } else {
                    cipher = securityManager.getPublicCipher();
                }
                resBytes = cipher.decrypt(resBytes);
            }

            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            // As with get and post, a non-200 status is returned rather than thrown.
            HttpResponse res = new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
            return res;
        } finally {
            if (client != null) {
                client.shutdownOutput();
                client.shutdownInput();
                client.disconnect();
            }
        }
    }

    private static String getServiceURL(String address, String name) {
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address + "/services/" + name;
    }

    /**
     * 请求服务接口,fox框架用
     */
    public static JSONObject request(String address, String id, String name, Map<String, String> header, Object data, String encoding, int timeout, boolean processData) {
        // The URL is built before the try block, so a failure here propagates instead of becoming
        // a JSON error. A null id is recorded as "unknown", so all such calls share one token
        // entry.
        String url = getServiceURL(address, name);
        if (id == null) {
            id = "unknown";
        }
        Map<String, String> headers;
        if (header == null) {
            headers = new HashMap<String, String>();
        } else {
            // The caller's header map is used directly, so the trace and token entries put below
            // stay in that map after the call.
            headers = header;
        }
        // Reuses the token registered for this id if one exists; otherwise it allocates the next
        // number and registers it.
        Long token = tokenRegister.get(id);
        if (token == null) {
            token = generateTokenID();
            tokenRegister.put(id, token);
        }
        headers.put(Header.TRACE, id);
        headers.put(Header.TOKEN, String.valueOf(token));
        JSONObject json = new JSONObject();
        try {
            HttpResponse res = send(url, headers, data, encoding, timeout, processData);
            // The result always has "code" and "message": code 0 with "success" for status 200,
            // the HTTP status with the decoded body as message for any other status, and code 1
            // with the exception message when anything throws inside the try block.
            if (res.code == 200) {
                //获取请求正文的mime类型
                json.put("code", 0);
                json.put("message", "success");
                String contentType = res.getResponseProperty("Content-Type");
                // A JSON Content-Type is parsed into an object under "data". If decoding with the
                // response encoding or parsing fails, the body is decoded again with the platform
                // default charset and parsed. If that also fails, the outer catch replaces code 0
                // with 1 and sets the exception message.
                if (contentType != null && contentType.indexOf("application/json") != -1) {
                    try {
                        String s = new String(res.getData(), res.encoding);
                        JSONObject obj = JsonHelper.parser(s);
                        json.put("data", obj);
                    } catch (Exception e) {
                        String s = new String(res.getData());
                        JSONObject obj = JsonHelper.parser(s);
                        json.put("data", obj);
                    }
                } else {
                    // Any other content type is returned as a plain string in "data".
                    String s = new String(res.getData(), res.encoding);
                    json.put("data", s);
                }
            } else {
                json.put("code", res.code);
                String s = new String(res.getData(), res.encoding);
                json.put("message", s);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                json.put("code", 1);
                json.put("message", e.getMessage());
            } catch (Exception innerE) {
                //ignore
            }
        } finally {
            // The token entry is removed whatever the outcome, so the next request for this id
            // starts with a fresh token number.
            tokenRegister.remove(id);
        }
        return json;
    }

    private static String getFileServiceURL(String address, String name) {
        if (name == null) {
            name = FILE_SERVICE_NAME;
        }
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address + "/" + name;
    }

    /**
     * Every file-service call starts from these headers. The form Content-Type makes post
     * form-encode Map data, and the session id is included when a session exists; no passport
     * header is added here.
     */
    private static Map<String, String> createFileServiceHeader() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", HttpURLClient.APPLICATION_FORM);
        //将session 和 passPort相关信息放到http头中
        SessionManager sessionManager = SessionManager.getInstance();
        Session session = sessionManager.get();
        if (session != null) {
            header.put(Header.SESSION, session.getId());
        }
        return header;
    }

    /**
     * 远程文件是否存在
     */
    public static boolean isRemoteFileExists(String address, String name, String path, int timeout) throws Exception {
        // Posts the form fields app=fileExists and path. A non-200 status throws with the code in
        // the message; otherwise the result is true only when the body equals "true" ignoring
        // case.
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "fileExists");
        data.put("path", path);
        HttpResponse res = post(url, header, data, encoding, timeout, true);
        if (res.code != 200) {
            throw new Exception("连接错误code:" + res.code);
        }
        String s = new String(res.data, res.encoding);
        return "true".equalsIgnoreCase(s);
    }

    /**
     * 远程文件删除
     */
    public static boolean deleteRemoteFile(String address, String name, String path, int timeout) throws Exception {
        // Same exchange as the exists check with app=removeFile. A non-200 status throws, and any
        // body other than "true" gives false.
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "removeFile");
        data.put("path", path);
        HttpResponse res = post(url, header, data, encoding, timeout, true);
        if (res.code != 200) {
            throw new Exception("连接错误code:" + res.code);
        }
        String s = new String(res.data, res.encoding);
        return "true".equalsIgnoreCase(s);
    }

    /**
     * 列出指定目录下的文件集合
     */
    public static String[] listRemoteFile(String address, String name, String path, String pathFormat, int timeout) throws Exception {
        // Posts app=list with path and pathFormat, then splits the body on newlines. Unlike the
        // exists and delete calls, a non-200 status returns an empty array instead of throwing.
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "list");
        data.put("path", path);
        data.put("pathFormat", pathFormat);
        HttpResponse res = post(url, header, data, encoding, timeout, true);
        if (res.code == 200) {
            String s = new String(res.data, res.encoding);
            String[] items = StringUtil.split(s, LINE_SPLITOR);
            return items;
        } else {
            return new String[0];
        }
    }

    /**
     * 获取远程文件大小
     */
    public static long getRemoteFileSize(String address, String name, String path, int timeout) throws Exception {
        // Posts app=getSize and parses the body as a decimal long. A non-200 status gives -1,
        // which breakpointDownload treats as failure. A body that is not a plain number, even one
        // with surrounding whitespace, makes Long.parseLong throw.
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "getSize");
        data.put("path", path);
        HttpResponse res = post(url, header, data, encoding, timeout, true);
        if (res.code == 200) {
            String s = new String(res.data, res.encoding);
            long size = Long.parseLong(s);
            return size;
        } else {
            return -1;
        }
    }

    /**
     * 获取远程文件stamp
     */
    public static String getRemoteFileStamp(String address, String name, String path, int timeout) throws Exception {
        // Posts app=getStamp and returns the body as text, or an empty string for a non-200
        // status.
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "getStamp");
        data.put("path", path);
        HttpResponse res = post(url, header, data, encoding, timeout, true);
        if (res.code == 200) {
            String s = new String(res.data, res.encoding);
            return s;
        } else {
            return "";
        }
    }

    /**
     * 列出指定目录下的文件stamp集合
     */
    public static String[] listRemoteFileStamps(String address, String name, String path, String pathFormat, int timeout) throws Exception {
        // Same as listRemoteFile but with app=listStamp; a non-200 status gives an empty array.
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "listStamp");
        data.put("path", path);
        data.put("pathFormat", pathFormat);
        HttpResponse res = post(url, header, data, encoding, timeout, true);
        if (res.code == 200) {
            String s = new String(res.data, res.encoding);
            String[] items = StringUtil.split(s, LINE_SPLITOR);
            return items;
        } else {
            return new String[0];
        }
    }

    /**
     * 直接下载
     */
    public static boolean directDownload(String url, Map<String, String> data, OutputStream out, int timeout) throws Exception {
        // Posts data form-encoded to the URL exactly as given, with no service path added, and
        // streams the response body into out. The method closes out in every outcome, so the
        // caller must not use the stream afterwards. It returns true or throws.
        HttpURLClient client = null;
        try {
            Map<String, String> header = createFileServiceHeader();
            client = createHttpURLClient(url, POST, header, timeout);
            byte[] bytes = new byte[0];
            int byteSize = 0;
            // Data is form-encoded here whatever the Content-Type, with no processData switch; a
            // null data sends an empty body.
            if (data != null) {
                StringBuilder sb = new StringBuilder();
                Map<String, String> map = data;
                String key, value;
                for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
                    key = it.next();
                    value = map.get(key);
                    sb.append(key);
                    sb.append("=");
                    sb.append(URLEncoder.encode(value, encoding));
                    sb.append("&");
                }
                String content = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
                bytes = content.getBytes(encoding);
                byteSize = bytes.length;
            }
            //将session 和 passPort相关信息放到http头中
            SessionManager sessionManager = SessionManager.getInstance();
            //判断是否需要加密，需要加密则进行数据加密
            SecurityManager securityManager = SecurityManager.getInstance();
            // Unlike send, there is no public-cipher fallback. The body is encrypted only when the
            // Http scope is on and the session holds a key pair, and otherwise it goes out as
            // plain form text.
            if (securityManager.contains(SecurityScope.Http)) {
                SecKeyPair keyPair = null;
                Session session = sessionManager.get();
                if (session != null) {
                    keyPair = session.getSecKeyPair();
                }
                if (keyPair != null) {
                    client.setRequestProperty(Header.PASSPORT, keyPair.getName());
                    ICipher cipher = securityManager.getCipher(keyPair);
                    bytes = cipher.encrypt(bytes);
                    byteSize = bytes.length;
                }
            }

            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            // The write runs even when the body is empty.
            client.write(bytes);
            client.flush();

            // The response is written straight into out and is not decrypted.
            client.read(out);
            out.flush();

            String passport = client.getResponseProperty(Header.PASSPORT);
            String sessionId = client.getResponseProperty(Header.SESSION);
            // The session header is parsed as in send, but an absent key leaves the stored pair
            // untouched; only a reset flag clears it.
            if (sessionId != null) {
                SecKeyPair keyPair = null;
                String keyHex = null;
                int index = sessionId.indexOf(";");
                if (index != -1) {
                    keyHex = sessionId.substring(index + 1).trim();
                    sessionId = sessionId.substring(0, index);
                }

                boolean reset = false;
                if (passport != null && keyHex != null) {
                    byte[] key = ByteUtil.hex2Bytes(keyHex);
                    keyPair = new SecKeyPair(passport, key);
                } else {
                    String s = client.getResponseProperty(Header.PASSPORT_RESET);
                    reset = "true".equalsIgnoreCase(s);
                }

                Session session = sessionManager.get();
                if (session == null) {
                    session = new Session();
                    session.setId(sessionId);
                    SessionManager.getInstance().put(session);
                } else {
                    session.setId(sessionId);
                }

                if (reset) {
                    session.setSecKeyPair(null);
                } else {
                    if (keyPair != null) {
                        session.setSecKeyPair(keyPair);
                    }
                }
            }
            // The status is checked only after the body has been written to out and the session
            // has been updated, so on a non-200 status out has already received the error body
            // before the exception is thrown.
            if (client.getResponseCode() != 200) {
                throw new Exception("resCode:" + client.getResponseCode());
            }
        } catch (Exception e) {
            // The exception is logged here and then rethrown unchanged.
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            // out is closed in every outcome; a failure while closing is only logged.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.shutdownInput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return true;
    }

    public static boolean directDownload(String url, Map<String, String> data, File saveFile, int timeout) throws Exception {
        // Missing parent directories are created first. The stream is opened here and handed to
        // the overload, which closes it whether it succeeds or throws.
        File parent = saveFile.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(saveFile));
        return directDownload(url, data, out, timeout);
    }

    /**
     * A directory is first zipped into a sibling ".zip" file with a free name, that archive is
     * uploaded, and the archive is deleted afterwards. address is passed to the stream overload as
     * the full URL, with no file-service path added.
     */
    public static HttpResponse directUpload(String address, Map<String, String> params, File uploadFile, int timeout) throws Exception {
        boolean isUploadDir = false;
        File file;
        if (uploadFile.isDirectory()) {
            //首先把目录打成zip包
            File zipFile = getZipFile(uploadFile.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, zipFile, "");
            file = zipFile;
            isUploadDir = true;
        } else {
            file = uploadFile;
        }
        // The file name sent to the server is the uploaded file's own name, so a zipped directory
        // is sent under its ".zip" name.
        if (file != null && file.isFile()) {
            String fileName = file.getName();
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                return directUpload(address, fileName, in, params, timeout);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {

                    }
                }
                // The temporary zip is deleted whether or not the upload succeeded; a plain file
                // upload deletes nothing.
                if (isUploadDir) {
                    FileAccessor.getInstance().deleteFile(file);
                }
            }
        }
        // Reached only when the source is neither a directory nor a regular file, for example a
        // path that does not exist.
        throw new FileNotFoundException(file.getAbsolutePath());
    }

    /**
     * Reads the whole input into memory and sends it as a multipart form. The form has
     * app=uploadFile, the file name, the file bytes, and then one entry per param. The input
     * stream is not closed here. The response is returned without a status check, after the
     * session is updated from its headers.
     */
    public static HttpResponse directUpload(String url, String fileName, InputStream in, Map<String, String> params, int timeout) throws Exception {
        int paramsSize = 0;
        if (params != null) {
            paramsSize = params.size();
        }
        // A null file name is replaced by an empty string so that both name entries can be built.
        if (fileName == null) {
            fileName = "";
        }
        // The first three slots are fixed and the params follow, so 2 params give 5 entries,
        // placed at indices 3 and 4.
        FormEntry[] formEntrys = new FormEntry[paramsSize + 3];
        formEntrys[0] = new FormEntry("app", "uploadFile", "text/plain");
        formEntrys[1] = new FormEntry("fileName", fileName, "text/plain");
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            byteOut.write(buffer, 0, len);
        }
        byte[] content = byteOut.toByteArray();
        formEntrys[2] = new FormEntry("file", fileName, content, "application/octet-stream");

        SecKeyPair keyPair = null;
        ICipher cipher = null;
        //获取当前请求的密钥对
        SessionManager sessionManager = SessionManager.getInstance();
        //判断是否需要加密
        SecurityManager securityManager = SecurityManager.getInstance();
        // A session key pair is used only when the Http scope is on; otherwise keyPair and cipher
        // stay null, and neither the params nor the passport header are affected.
        if (securityManager.contains(SecurityScope.Http)) {
            Session session = sessionManager.get();
            if (session != null) {
                keyPair = session.getSecKeyPair();
            }
            if (keyPair != null) {
                cipher = securityManager.getCipher(keyPair);
            }
        }
        if (paramsSize > 0) {
            String key, value;
            int i = 0;
            for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
                key = it.next();
                value = params.get(key);
                // With a cipher, each param value is turned into UTF-8 bytes, encrypted, and sent
                // as hex text. The file bytes themselves are never encrypted.
                if (cipher != null) { //用会话密钥处理参数值，结果转成十六进制
                    byte[] bytes = value.getBytes("UTF-8");
                    byte[] encBytes = cipher.encrypt(bytes);
                    value = ByteUtil.bytes2Hex(encBytes);
                }
                // The offset of 3 keeps the params clear of the three fixed entries.
                formEntrys[i + 3] = new FormEntry(key, value, "text/plain; charset=UTF-8");
                i++;
            }
        }
        HttpURLClient client = null;
        try {
            Map<String, String> header = createFileServiceHeader();
            //将session 和 passPort相关信息放到http头中
            if (keyPair != null) {
                // The passport header is added only when a key pair was found, which also means
                // the params above were encrypted with it.
                header.put(Header.PASSPORT, keyPair.getName());
            }
            client = createHttpURLClient(url, POST, header, timeout);
            client.connect();
            client.write(formEntrys);
            byte[] resBytes = client.read();
            String passport = client.getResponseProperty(Header.PASSPORT);
            String sessionId = client.getResponseProperty(Header.SESSION);
            // The session is updated as in directDownload: the id is always overwritten, a new key
            // is stored when present, and a reset clears the pair.
            if (sessionId != null) {
                SecKeyPair resKeyPair = null;
                String keyHex = null;
                int index = sessionId.indexOf(";");
                if (index != -1) {
                    keyHex = sessionId.substring(index + 1).trim();
                    sessionId = sessionId.substring(0, index);
                }

                boolean reset = false;
                if (passport != null && keyHex != null) {
                    byte[] key = ByteUtil.hex2Bytes(keyHex);
                    resKeyPair = new SecKeyPair(passport, key);
                } else {
                    String s = client.getResponseProperty(Header.PASSPORT_RESET);
                    reset = "true".equalsIgnoreCase(s);
                }

                Session session = sessionManager.get();
                if (session == null) {
                    session = new Session();
                    session.setId(sessionId);
                    SessionManager.getInstance().put(session);
                } else {
                    session.setId(sessionId);
                }

                if (reset) {
                    session.setSecKeyPair(null);
                } else {
                    if (resKeyPair != null) {
                        session.setSecKeyPair(resKeyPair);
                    }
                }
            }

            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            HttpResponse res = new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
            return res;
        } finally {
            if (client != null) {
                client.shutdownInput();
                client.shutdownOutput();
                client.disconnect();
            }
        }
    }

    /**
     * Creates missing parent directories and opens saveFile, which creates or truncates it before
     * the request. The overload writes only after all checks pass, so a failure before that write
     * leaves the file empty. This method closes the stream, and a close failure is only logged.
     */
    public static boolean download(String address, String name, String path, File saveFile, int timeout, boolean thumbnail) throws Exception {
        File parent = saveFile.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(saveFile));
        try {
            return download(address, name, path, out, timeout, thumbnail);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Posts app=downloadFile with path, checkValidity=true and the thumbnail flag. The whole
     * response is held in memory, checked, decompressed if needed, and then written to out, which
     * this method leaves open. It returns true or throws.
     */
    public static boolean download(String address, String name, String path, OutputStream out, int timeout, boolean thumbnail) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "downloadFile");
        data.put("path", path);
        data.put("checkValidity", "true");
        data.put("thumbnail", thumbnail ? "true" : "false");
        //封装字节数组
        StringBuilder sb = new StringBuilder();
        String key, value;
        for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); ) {
            key = it.next();
            value = data.get(key);
            sb.append(key);
            sb.append("=");
            sb.append(URLEncoder.encode(value, encoding));
            sb.append("&");
        }
        // data always has four entries here, so the builder is never empty when its last "&" is
        // removed.
        String content = sb.substring(0, sb.length() - 1);
        byte[] bytes = content.getBytes(encoding);
        int byteSize = bytes.length;
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, POST, header, timeout);
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            // A non-200 status throws, with the code and the body decoded with the response
            // encoding in the message.
            if (client.getResponseCode() != 200) {
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + new String(resBytes, resEncoding);
                throw new Exception(errorMsg);
            }

            //校验文件的正确性
            String remoteMD5 = client.getResponseProperty("fileMD5");
            // The MD5 is taken over the bytes as received, before any gzip decompression, and
            // compared with the "fileMD5" response header. The check is skipped for thumbnails and
            // for paths starting with "http"; a missing header with the check active makes the
            // comparison fail.
            String localMD5 = MD5Util.digestMD5(resBytes);
            if (!path.startsWith("http") && !thumbnail) {
                if (!localMD5.equals(remoteMD5)) {
                    StringBuilder errorSb = new StringBuilder();
                    errorSb.append("下载文件失败,文件[");
                    errorSb.append(path);
                    errorSb.append("]检验失败,remoteMD5:");
                    errorSb.append(remoteMD5);
                    errorSb.append(",localMD5:");
                    errorSb.append(localMD5);
                    String errorMsg = errorSb.toString();
                    logger.error(errorMsg);
                    throw new Exception(errorMsg);
                }
            }

            String contentEncoding = client.getResponseProperty("Content-Encoding");
            // The body is decompressed only when Content-Encoding mentions gzip, after the
            // checksum step.
            if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }

            out.write(resBytes);
            out.flush();
        } finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
            }
        }
        return true;
    }

    /**
     * A directory is zipped first and the zip is deleted afterwards, as in directUpload. A null or
     * empty fileName falls back to the name of the file actually sent. Unlike directUpload, a
     * missing source gives false instead of throwing.
     */
    public static boolean upload(String address, String name, String savePath, String fileName, File uploadFile, int timeout) throws Exception {
        boolean isUploadDir = false;
        File file;
        if (uploadFile.isDirectory()) {
            //首先把目录打成zip包
            File zipFile = getZipFile(uploadFile.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, zipFile, "");
            file = zipFile;
            isUploadDir = true;
        } else {
            file = uploadFile;
        }
        if (file != null && file.isFile()) {
            if (fileName == null || fileName.length() == 0) {
                fileName = file.getName();
            }
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                return upload(address, name, savePath, fileName, in, timeout);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {

                    }
                }
                if (isUploadDir) {
                    FileAccessor.getInstance().deleteFile(file);
                }
            }
        }
        return false;
    }

    /**
     * Sends a five-entry multipart form: app=uploadFile, savePath, fileName, checkValidity=true,
     * and the file bytes read fully into memory. No session key or encryption is applied, and the
     * input stream is left open. It returns true only when the body, after decompression if any,
     * equals "true" ignoring case.
     */
    public static boolean upload(String address, String name, String savePath, String fileName, InputStream in, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        FormEntry[] formEntrys = new FormEntry[5];
        formEntrys[0] = new FormEntry("app", "uploadFile", "text/plain");
        formEntrys[1] = new FormEntry("savePath", savePath, "text/plain");
        formEntrys[2] = new FormEntry("fileName", fileName, "text/plain");
        formEntrys[3] = new FormEntry("checkValidity", "true", "text/plain");
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            byteOut.write(buffer, 0, len);
        }
        byte[] content = byteOut.toByteArray();
        formEntrys[4] = new FormEntry("file", fileName, content, "application/octet-stream");
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, POST, header, timeout);
            client.connect();
            client.write(formEntrys);
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            // On a non-200 status, the body decoded as text is logged, and the exception message
            // carries the raw body in Base64 with NO_WRAP, so the message stays on one line
            // whatever bytes the server returned.
            if (resCode != 200) {
                String msg = new String(resBytes, resEncoding);
                logger.error(msg);
                msg = Base64.encodeToString(resBytes, Base64.NO_WRAP);
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + msg;
                throw new Exception(errorMsg);
            }
            String contentEncoding = client.getResponseProperty("Content-Encoding");
            if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }
            String s = new String(resBytes, resEncoding);
            return "true".equalsIgnoreCase(s);
        } finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
            }
        }
    }

    /**
     * 批量下载文件就文件夹
     *
     * @param address                remote address
     * @param name                   service name
     * @param downloadDirectory      需要下载的文件夹
     * @param downloadFilePaths      需要下载的文件夹以下的文件相对地址
     * @param saveDir                下载文件保存目录
     * @param checkValidity          是否需要校验完整性
     * @param timeout                超时时间
     */
    public static boolean batchDownload(String address, String name, String downloadDirectory, String[] downloadFilePaths, File saveDir, boolean checkValidity, int timeout) throws Exception {
        // Posts one request that names a remote directory and a newline-joined list of relative
        // paths. The single response is written to a ".tmp" file beside saveDir, unpacked into
        // saveDir, and the temp file is deleted in every outcome. It returns true or throws.
        String url = getFileServiceURL(address, name);
        // Compression is refused through Accept-Encoding, and this method never gunzips the
        // response; the bytes go straight to the unpack step.
        Map<String, String> header = createFileServiceHeader();
        //设置成不启用压缩模式
        header.put("Accept-Encoding", "none");

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "downloadFiles");
        data.put("checkValidity", "true");
        data.put("path", downloadDirectory);

        StringBuilder pathSb = new StringBuilder();
        // Paths are joined with no trailing separator, so ["a.txt", "b/c.txt"] becomes
        // "a.txt\nb/c.txt", and an empty array sends an empty list.
        for (int i = 0; i < downloadFilePaths.length; i++) {
            pathSb.append(downloadFilePaths[i]);
            if (i < downloadFilePaths.length - 1) {
                pathSb.append(LINE_SPLITOR);
            }
        }
        String includeFiles = pathSb.toString();
        data.put("includeFiles", includeFiles);

        // The temp file sits beside saveDir as saveDir's path plus ".tmp"; its parent directory is
        // created if missing.
        File tempFile = getTempFile(saveDir.getAbsolutePath());
        File parentFile = tempFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        OutputStream out = null;
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, POST, header, timeout);
            //封装字节数组
            StringBuilder sb = new StringBuilder();
            String key, value;
            for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); ) {
                key = it.next();
                value = data.get(key);
                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(value, encoding));
                sb.append("&");
            }
            String content = sb.substring(0, sb.length() - 1);
            byte[] bytes = content.getBytes(encoding);
            int byteSize = bytes.length;
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            if (client.getResponseCode() != 200) {
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + new String(resBytes, resEncoding);
                throw new Exception(errorMsg);
            }

            //校验文件的正确性
            String remoteMD5 = client.getResponseProperty("fileMD5");
            // The MD5 of the whole response is always compared with the "fileMD5" header before
            // anything is written to disk.
            String localMD5 = MD5Util.digestMD5(resBytes);
            if (!localMD5.equals(remoteMD5)) {
                String errorMsg = "批量下载文件失败,文件[" + downloadDirectory + "]检验失败,remoteMD5:" + remoteMD5 + ",localMD5:" + localMD5;
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }

            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            out.write(resBytes);
            // The stream is closed and then nulled so the finally block does not close it a second
            // time, and so the archive is complete before unpacking starts.
            out.close();
            out = null;
            try {
                // Any failure while unpacking with GBK entry names causes a second attempt with
                // UTF-8; a failure on that attempt propagates.
                GZIPUtil.unzipFile(tempFile, saveDir, "GBK");
            } catch (Exception e) {
                //如果解压失败，用utf-8再次解压一次
                GZIPUtil.unzipFile(tempFile, saveDir, "UTF-8");
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            // The temp file is removed whether unpacking succeeded or not.
            tempFile.delete();
        }
        return true;
    }

    /**
     * Appends ".tmp" to the path, giving the file that breakpointDownload fills and batchDownload
     * unpacks from.
     */
    private static File getTempFile(String path) {
        return new File(path + ".tmp");
    }

    /**
     * Returns the first name that does not exist yet: "/d/x.zip", then "/d/x.1.zip", "/d/x.2.zip"
     * and so on.
     */
    private static File getZipFile(String path) {
        File file = new File(path + ".zip");
        for (int i = 1; file.exists(); i++) {
            file = new File(path + "." + i + ".zip");
        }
        return file;
    }

    /**
     * Appends ".pagerecord" to the path; the record holds the total size (8 bytes), the page size
     * in bytes (4 bytes), then one mark byte per page starting at offset 12.
     */
    private static File getPageRecord(String path) {
        return new File(path + ".pagerecord");
    }

    /**
     * Uploads the file one page at a time, marking each page in the record file as soon as the
     * server accepts it, so a later call for the same file resumes with the unmarked pages. The
     * pageSize argument is in KB, and -1 selects the 5 MB default. A directory is zipped first,
     * and the zip is deleted at the end of each call.
     */
    public static boolean breakpointUpload(String address, String name, String uploadPath, String fileName, File uploadFile, int timeout, int pageSize, IProcess processContext) throws Exception {
        boolean isUploadDir = false;
        File file;
        if (uploadFile.isDirectory()) {
            //首先把目录打成zip包
            File zipFile = getZipFile(uploadFile.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, zipFile, "");
            file = zipFile;
            isUploadDir = true;
        } else {
            file = uploadFile;
        }
        if (!file.isFile()) {
            if (logger.isDebugEnabled()) {
                String path = file.getPath();
                logger.debug("文件[" + path + "]不存在");
            }
            return false;
        }

        // Only a null fileName is replaced; an empty string is sent as it is.
        if (fileName == null) {
            fileName = file.getName();
        }

        //获取本地文件的大小
        long totalSize = file.length();

        File pageRecordFile = getPageRecord(file.getAbsolutePath());
        RandomAccessFile pageRecFileAccessor = null;
        RandomAccessFile uploadFileAccessor = null;
        int pageCount = 0;
        byte[] marks = null;
        boolean isNew = true;
        //获取客户端断点记录文件
        if (pageRecordFile.exists()) {
            // A record is reused only when its stored size equals the current file length. When it
            // is reused, its stored byte page size replaces the pageSize argument.
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");
            pageRecFileAccessor.seek(0);
            //获取文件记录大小
            byte[] bytes = new byte[8];
            pageRecFileAccessor.read(bytes);
            long size = ByteUtil.byteArray2Long(bytes, 0);
            //比较长度
            if (size == totalSize) {
                //获取记录被拆分成的片段
                bytes = new byte[4];
                pageRecFileAccessor.read(bytes);
                pageSize = ByteUtil.byteArray2Int(bytes, 0);

                // Rounds up to whole pages. Example: a 12,582,912-byte file with 5,242,880-byte
                // pages gives 2 full pages plus a remainder, so pageCount is 3.
                pageCount = (int) (totalSize / pageSize);
                if (totalSize % pageSize > 0) {
                    pageCount++;
                }
                marks = new byte[pageCount];
                pageRecFileAccessor.read(marks);
                isNew = false;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("服务器文件已经修改，重新上传");
                }
                isNew = true;
            }
        }

        // A new record is written from offset 0 with the size, the page size in bytes and an
        // all-zero mark block, so every page counts as not yet uploaded.
        if (isNew) {
            if (pageSize == -1) {
                // 5 * 1024 * 1024 = 5,242,880 bytes; an explicit argument of 64 becomes 65,536
                // bytes.
                pageSize = 5 * 1024 * 1024;
            } else {
                pageSize = pageSize * 1024;
            }

            pageCount = (int) (totalSize / pageSize);
            if (totalSize % pageSize > 0) {
                pageCount++;
            }
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");
            pageRecFileAccessor.seek(0);
            byte[] bytes = ByteUtil.long2byteArray(totalSize);
            pageRecFileAccessor.write(bytes);

            bytes = ByteUtil.int2byteArray(pageSize);
            pageRecFileAccessor.write(bytes);

            marks = new byte[pageCount];
            pageRecFileAccessor.write(marks);
        }
        // Each page uploaded in this run reports an equal share of 100; with 3 pages that is about
        // 33.33. Pages skipped because they were already marked report nothing.
        double workPerPage = 100.0 / pageCount;
        boolean result = false;
        try {
            uploadFileAccessor = new RandomAccessFile(file, "rw");
            int successCount = 0;
            int i = 0;
            // index is the byte offset of page i, so the two advance together, and the continue
            // path below must increment i as well.
            for (long index = 0; index < totalSize; index += pageSize) {
                //取片段数据
                if (marks[i] == 1) {     //已经上传了
                    // A page marked in an earlier run counts toward successCount without being
                    // sent again.
                    i++;
                    successCount++;
                    continue;
                }

                // Every page is full length except possibly the last. For the 12 MB example the
                // offsets are 0, 5 MB and 10 MB, and the last page is 2,097,152 bytes.
                long len = pageSize;
                if (totalSize - index < pageSize) {
                    len = totalSize - index;
                }
                uploadFileAccessor.seek(index);
                byte[] data = new byte[(int) len];
                uploadFileAccessor.read(data);

                //向服务器发送数据
                if (!uploadSegment(address, name, uploadPath, fileName, data, index, len, timeout)) {
                    // A segment that the server answers with anything other than "true" stops the
                    // loop. The record keeps every mark written so far, so the next call resumes
                    // at this page; result stays false.
                    break;
                }
                // Mark i sits after the 12 header bytes, and it is written right after the server
                // confirms the page, so an interruption after this point does not resend the page.
                pageRecFileAccessor.seek(12 + i);
                marks[i] = 1;
                pageRecFileAccessor.write(new byte[]{1});
                successCount++;
                // Once every page has been counted, both files are closed and the record is
                // deleted; the return value is whether that deletion succeeded.
                if (successCount == pageCount) { //已经全部上传成功
                    pageRecFileAccessor.close();
                    pageRecFileAccessor = null;

                    uploadFileAccessor.close();
                    uploadFileAccessor = null;

                    result = pageRecordFile.delete();
                }
                if (processContext != null) {
                    try {
                        processContext.work("uploading", workPerPage);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                i++;
            }
        } catch (Exception e) {
            // An exception is logged and rethrown after the finally block has closed any open
            // files and deleted a temporary zip.
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            if (pageRecFileAccessor != null) {
                try {
                    pageRecFileAccessor.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (uploadFileAccessor != null) {
                try {
                    uploadFileAccessor.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (isUploadDir) {
                FileAccessor.getInstance().deleteFile(file);
            }
        }
        return result;
    }

    /**
     * Sends one page as a six-entry multipart form: app=pagingUploadFile, savePath, checkValidity,
     * the byte offset, the length, and the page bytes. A negative offset or a non-positive length
     * returns false without any request. A non-200 status throws, while a 200 answer with any body
     * other than "true" returns false, which breakpointUpload treats as a stop.
     */
    private static boolean uploadSegment(String address, String name, String path, String fileName, byte[] content, long index, long length, long timeout) throws Exception {
        if (index < 0 || length <= 0) {
            return false;
        }

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        FormEntry[] formEntrys = new FormEntry[6];
        formEntrys[0] = new FormEntry("app", "pagingUploadFile", "text/plain");
        formEntrys[1] = new FormEntry("savePath", path, "text/plain");
        formEntrys[2] = new FormEntry("checkValidity", "true", "text/plain");
        formEntrys[3] = new FormEntry("index", String.valueOf(index), "text/plain");
        formEntrys[4] = new FormEntry("length", String.valueOf(length), "text/plain");
        formEntrys[5] = new FormEntry("file", fileName, content, "application/octet-stream");
        HttpURLClient client = null;
        try {
            // The long timeout is cast to int for the client.
            client = createHttpURLClient(url, POST, header, (int) timeout);
            client.connect();
            client.write(formEntrys);
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            if (resCode != 200) {
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + new String(resBytes, resEncoding);
                throw new Exception(errorMsg);
            }
            String contentEncoding = client.getResponseProperty("Content-Encoding");
            if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }
            String s = new String(resBytes, resEncoding);
            return "true".equalsIgnoreCase(s);
        } finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
            }
        }
    }

    public static boolean breakpointDownload(String address, String name, String path, File saveFile, int timeout, int pageSize, IProcess processContext) throws Exception {
        //获取远程服务器该文件的大小
        long remoteTotalSize = getRemoteFileSize(address, name, path, timeout);
        // The remote size decides everything: -1 (non-200) gives false at once, and 0 reports full
        // progress and returns true without creating any local file.
        if (remoteTotalSize == -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("获取文件大小失败");
            }
            return false;
        } else {
            if (remoteTotalSize == 0) {
                if (processContext != null) {
                    try {
                        processContext.work("downloading", 100);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                return true;
            }
        }

        // Pages are written into saveFile's ".tmp" sibling, and the record sits at saveFile's
        // ".pagerecord" path; saveFile itself is touched only after every page has arrived.
        File parent = saveFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String saveFilePath = saveFile.getAbsolutePath();

        //获取客户端断点记录文件
        File pageRecordFile = getPageRecord(saveFilePath);
        // Resumes only when the recorded size equals the current remote size; any other size
        // rewrites the record and downloads every page again.
        RandomAccessFile pageRecFileAccessor = null;
        RandomAccessFile tempFileAccessor = null;
        int pageCount = 0;
        long totalSize = 0;
        byte[] marks = null;
        boolean reDownload = true;
        if (pageRecordFile.exists()) {
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");
            pageRecFileAccessor.seek(0);
            //获取文件记录大小
            byte[] bytes = new byte[8];
            pageRecFileAccessor.read(bytes);
            totalSize = ByteUtil.byteArray2Long(bytes, 0);
            //比较长度
            if (remoteTotalSize == totalSize) {
                //获取记录被拆分成的片段
                bytes = new byte[4];
                pageRecFileAccessor.read(bytes);
                // The stored page size, already in bytes, replaces the argument so that page
                // boundaries match the marks written before.
                pageSize = ByteUtil.byteArray2Int(bytes, 0);

                pageCount = (int) (totalSize / pageSize);
                if (totalSize % pageSize > 0) {
                    pageCount++;
                }
                marks = new byte[pageCount];
                pageRecFileAccessor.read(marks);
                reDownload = false;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("服务器文件已经修改，重新下载");
                }
                reDownload = true;
            }
        }

        if (reDownload) {
            totalSize = remoteTotalSize;
            // The argument is in KB, with -1 meaning 5 MB, the same as breakpointUpload; the
            // record stores the converted byte count.
            if (pageSize == -1) {
                pageSize = 5 * 1024 * 1024;
            } else {
                pageSize = pageSize * 1024;
            }
            pageCount = (int) (totalSize / pageSize);
            if (totalSize % pageSize > 0) {
                pageCount++;
            }

            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");
            pageRecFileAccessor.seek(0);
            byte[] bytes = ByteUtil.long2byteArray(totalSize);
            pageRecFileAccessor.write(bytes);

            bytes = ByteUtil.int2byteArray(pageSize);
            pageRecFileAccessor.write(bytes);

            marks = new byte[pageCount];
            pageRecFileAccessor.write(marks);
        }
        double workPerPage = 100.0 / pageCount;
        boolean result = false;
        try {
            File tempFile = getTempFile(saveFilePath);
            tempFileAccessor = new RandomAccessFile(tempFile, "rw");
            int successCount = 0;
            int i = 0;
            // Pages are fetched in order, but each is written at its own offset in the temp file,
            // so pages fetched in an earlier run keep their place.
            for (long index = 0; index < totalSize; index += pageSize) {
                //取片段数据
                if (marks[i] == 1) {     //已经下载了
                    // A page already marked counts as done and is not fetched again.
                    i++;
                    successCount++;
                    continue;
                }

                long len = pageSize;
                if (totalSize - index < pageSize) {
                    len = totalSize - index;
                }
                // Any failure in the segment request throws out of this loop. Marks already
                // written stay in the record, so the next call resumes from the first unmarked
                // page.
                byte[] data = downloadSegment(address, name, path, saveFile, timeout, index, len);

                //写入临时文件
                tempFileAccessor.seek(index);
                // Writing past the current end of a RandomAccessFile extends it, so the temp file
                // grows to the full size as pages arrive.
                tempFileAccessor.write(data);
                pageRecFileAccessor.seek(12 + i);
                marks[i] = 1;
                // The mark is stored after the page data has been written into the temp file.
                pageRecFileAccessor.write(new byte[]{1});
                successCount++;
                // When every page is present, the record is deleted, any existing saveFile is
                // removed, and the temp file is renamed onto it. result is true only if both the
                // record deletion and the rename succeed.
                if (successCount == pageCount) { //已经全部下载成功
                    pageRecFileAccessor.close();
                    pageRecFileAccessor = null;

                    tempFileAccessor.close();
                    tempFileAccessor = null;

                    result = pageRecordFile.delete();
                    if (result) {
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                        result = tempFile.renameTo(saveFile);
                    }
                }
                if (processContext != null) {
                    try {
                        processContext.work("downloading", workPerPage);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                i++;
            }
        } finally {
            if (pageRecFileAccessor != null) {
                try {
                    pageRecFileAccessor.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (tempFileAccessor != null) {
                try {
                    tempFileAccessor.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Fetches one byte range with app=pagingDownloadFile, an offset and a length. A negative
     * offset or a non-positive length returns an empty array without a request. A non-200 status
     * or an MD5 mismatch throws, and the range is returned after gzip decompression when the
     * response says so.
     */
    private static byte[] downloadSegment(String address, String name, String path, File saveFile, int timeout, long index, long length) throws Exception {
        if (index < 0 || length <= 0) {
            return new byte[0];
        }
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "pagingDownloadFile");
        data.put("path", path);
        data.put("checkValidity", "true");
        data.put("index", String.valueOf(index));
        data.put("length", String.valueOf(length));

        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, POST, header, timeout);
            //封装字节数组
            StringBuilder sb = new StringBuilder();
            String key, value;
            for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); ) {
                key = it.next();
                value = data.get(key);
                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(value, encoding));
                sb.append("&");
            }
            String content = sb.substring(0, sb.length() - 1);
            byte[] bytes = content.getBytes(encoding);
            int byteSize = bytes.length;
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            client.write(bytes);
            client.flush();
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            if (client.getResponseCode() != 200) {
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + new String(resBytes, resEncoding);
                throw new Exception(errorMsg);
            }

            //校验文件的正确性
            String remoteMD5 = client.getResponseProperty("fileMD5");
            // Unlike download, the checksum is checked for every range, over the bytes as
            // received.
            String localMD5 = MD5Util.digestMD5(resBytes);
            if (!localMD5.equals(remoteMD5)) {
                String errorMsg = "下载文件失败,文件[" + path + "]检验失败,remoteMD5:" + remoteMD5 + ",localMD5:" + localMD5;
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }

            String contentEncoding = client.getResponseProperty("Content-Encoding");
            if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }
            return resBytes;
        } finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Exercises the file-service calls against a local server with the default service path:
        // it checks that a file exists, deletes it, checks again, and prints each boolean.
        String name = null;
        boolean res = isRemoteFileExists("http://127.0.0.1:9091", name, "update/resource/jc.txt", -1);
        System.out.println(res);
        res = deleteRemoteFile("http://127.0.0.1:9091", name, "update/resource/jc.txt", -1);
        System.out.println(res);
        res = isRemoteFileExists("http://127.0.0.1:9091", name, "update/resource/jc.txt", -1);
        System.out.println(res);
    }
}
