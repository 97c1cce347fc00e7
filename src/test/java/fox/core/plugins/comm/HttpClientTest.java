/*
 * Exercises the http, session and cover plugins against a FoxServiceServer running on a free port
 * over a temporary store folder. For unusual or malformed answers it also uses single-exchange
 * socket servers built by oneAnswer. Each test gets a fresh Robolectric activity, an initialized
 * FXPlatform, a cleared session and a new server, and tearDown stops that server. call() runs a
 * plugin synchronously and then idles the main looper so posted UI work, such as the cover dialog,
 * happens before any assertion. callAsync() sends every callback to the replies queue, and
 * httpAsync() drains that queue, separating kept progress replies from the final one.
 */
package fox.core.plugins.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import fox.core.R;
import fox.core.comm.SessionManager;
import fox.core.preference.ConfigPreference;
import fox.core.security.SecurityManager;
import fox.core.loading.LoadingDialog;
import fox.core.util.http.HttpURLClient;
import fox.core.util.http.Trigger;
import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXPluginResult;
import fox.server.FoxServiceServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The http and session plugins against the stand-in fox service server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder the server reads from and writes to; tests check server-side files here directly.
     */
    private File store;
    private FoxServiceServer server;
    private String address;
    private FXInterface fxi;
    /**
     * Entries are {keep, status, data} in arrival order; a blocking queue lets the test thread
     * wait for callbacks that may come from other threads.
     */
    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    /** Runs on the calling thread at the first progress reply of an async call. */
    private Runnable onProgress;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fxi = new FXInterface(activity, null, null);
        FXPlatform.getInstance().privateInitialize(fxi);
        // The session is held by a singleton, so it is cleared here to stop an id from an earlier
        // test carrying over.
        SessionManager.getInstance().remove();
        store = tmp.newFolder("store");
        startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServer() throws Exception {
        server = new FoxServiceServer(store);
        // start(0) binds a free port. startServer is also called after a stop, which restarts on
        // the same store, so address is read again each time.
        server.start(0);
        address = server.getAddress();
    }

    private Object call(String service, String action, Object... args) throws Exception {
        // A non-async callback context is used, so the result comes back as execute's return
        // value.
        Object res = plugin(service).execute(action, new JSONArray(Arrays.asList(args)), new FXCallbackContext(null, false, ""));
        // Runs the tasks the plugin posted to the main looper, for example showing or dismissing a
        // dialog.
        ShadowLooper.idleMainLooper();
        return res;
    }

    private JSONObject http(String action, Object... args) throws Exception {
        // The reply is a JSON object with code, message and data fields.
        return new JSONObject(call("http", action, args).toString());
    }

    private fox.ninetales.FXPlugin plugin(String service) {
        // "http" maps to HttpClient, "cover" to CoverProxy, and any other name to SessionProxy. A
        // new plugin is created for every call, so anything a later call sees, such as a message
        // service id, lives outside the plugin instance.
        fox.ninetales.FXPlugin p = "http".equals(service) ? new HttpClient()
                : "cover".equals(service) ? new fox.core.plugins.cover.CoverProxy() : new SessionProxy();
        p.privateInitialize(service, fxi, null, null);
        return p;
    }

    /** Calls async; the replies, kept ones (progress) included, go to the queue. */
    private void callAsync(String action, Object... args) throws Exception {
        FXCallbackContext context = new FXCallbackContext(null, true, "1") {
            @Override
            public void callback(boolean keep, FXPluginResult.Status status, Object data) {
                // Runs the hook once, at the first kept reply, then clears it; tests use it to
                // stop the server partway through a transfer.
                if (keep && onProgress != null) {
                    onProgress.run();
                    onProgress = null;
                }
                replies.add(new Object[] {keep, status, data});
            }
        };
        plugin("http").execute(action, new JSONArray(Arrays.asList(args)), context);
    }

    private Object[] reply() throws InterruptedException {
        // Waits up to 30 seconds, so a call that never answers fails the assertion instead of
        // hanging the test.
        Object[] reply = replies.poll(30, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return reply;
    }

    /** Calls async and returns the final reply's data; progress replies go to the list. */
    private JSONObject httpAsync(List<Double> progress, String action, Object... args) throws Exception {
        callAsync(action, args);
        while (true) {
            Object[] reply = reply();
            JSONObject data = new JSONObject(reply[2].toString());
            // A reply that is not kept is the final one; kept replies are progress updates whose
            // "data" value is a percentage.
            if (!(Boolean) reply[0]) {
                return data;
            }
            progress.add(data.getDouble("data"));
        }
    }

    private File local(String path) {
        return new File(fxi.getActivity().getFilesDir(), path);
    }

    /**
     * A server for one exchange on 127.0.0.1: reads the request (its head goes to the queue), then
     * writes the pieces of the answer, each its own write after a pause, and closes.
     */
    private static String oneAnswer(BlockingQueue<String> requests, String... pieces) throws Exception {
        // Backlog 1 on the loopback address with a system-chosen port, enough for the single
        // connection it accepts.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both sockets close when the answer is written, which is how an answer with no
            // Content-Length ends.
            try (ServerSocket s = server; Socket c = s.accept()) {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                // Reads one byte at a time until the head ends with the blank line or the stream
                // ends. ISO-8859-1 maps each byte to one char, so the bytes are not altered.
                for (int b; !head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) != -1; ) {
                    head.write(b);
                }
                // The request body is skipped by its Content-Length, matched case-insensitively,
                // or 0 when the header is absent, so the whole request is read before answering.
                Matcher length = Pattern.compile("(?i)Content-Length: *(\\d+)").matcher(head.toString("ISO-8859-1"));
                for (long n = length.find() ? Long.parseLong(length.group(1)) : 0; n > 0 && in.read() != -1; n--) {
                }
                requests.add(head.toString("ISO-8859-1"));
                for (String piece : pieces) {
                    // Pausing 200 ms before each piece makes the client likely to receive each
                    // piece in a separate read.
                    Thread.sleep(200);
                    c.getOutputStream().write(piece.getBytes("UTF-8"));
                    c.getOutputStream().flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        // The URL has no path, so the client has to supply one in its request line.
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    private static byte[] randomBytes(int size) {
        byte[] b = new byte[size];
        // Seeding with the size makes the same size produce the same bytes on every run.
        new Random(size).nextBytes(b);
        return b;
    }

    @Test
    public void requestHandsTheServersAnswerBack() throws Exception {
        // Arguments: URL, service, form fields, headers, options. Form encoding turns the space in
        // "1 2" into '+', giving "a=1+2".
        JSONObject res = http("request", address, "echo", "{\"a\":\"1 2\"}",
                "{\"Content-Type\":\"application/x-www-form-urlencoded\"}", "{\"id\":\"t1\"}");
        assertEquals(0, res.getInt("code"));
        assertEquals("a=1+2", res.getString("data"));
        // a form with no fields
        res = http("request", address, "echo", "{}", "{\"Content-Type\":\"application/x-www-form-urlencoded\"}", "{\"cover\":false}");
        assertEquals(res.toString(), 0, res.getInt("code"));
    }

    @Test
    public void requestReadsAnAnswerWhoseHeadEndsInTheNextReadOrThatHasNoLength() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // The first piece ends on "\r" and the second starts with "\n", so the blank line ending
        // the head spans two reads; Content-Length 5 covers exactly "hello".
        String split = oneAnswer(requests, "HTTP/1.1 200 OK\r\nContent-Type: text/plain;charset=UTF-8\r\nContent-Length: 5\r\n\r", "\nhello");
        assertEquals("hello", http("request", split, "echo", "{}", "{}", "{\"cover\":false}").getString("data"));
        // With no Content-Length, the body runs until the server closes the socket.
        String unsized = oneAnswer(requests, "HTTP/1.1 200 OK\r\nContent-Type: text/plain;charset=UTF-8\r\n\r\nhello");
        assertEquals("hello", http("request", unsized, "echo", "{}", "{}", "{\"cover\":false}").getString("data"));
    }

    @Test
    public void theRequestLineNamesTheTarget() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        String bare = oneAnswer(requests, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        // The URL has no path, so the request line must name "/".
        assertEquals(0, http("directDownload", bare, "local://a.txt", "{}", "{\"a\":\"1\"}").getInt("code"));
        assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith("POST / HTTP/1.1\r\n"));
        // a client made without a URL takes the one it connects to
        HttpURLClient client = new HttpURLClient();
        // The request line must carry the path and query of the URL passed to connect, "/x?a=1".
        client.connect(new URL(oneAnswer(requests, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok") + "/x?a=1"), -1, null);
        assertEquals("ok", new String(client.read(), "UTF-8"));
        client.disconnect();
        assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith("GET /x?a=1 HTTP/1.1\r\n"));
    }

    @Test
    public void triggerStartsAfreshAfterAKeyThatSpannedTwoBuffers() {
        // The second call returns 1, the position in the second buffer where the key completes.
        // The third returns -1 because a found match does not carry its state into the next
        // buffer.
        Trigger trigger = new Trigger(Trigger.HEADER_SPLITOR);
        assertEquals(-1, trigger.trigger("ab\r\n".getBytes()));
        assertEquals(1, trigger.trigger("\r\nxy".getBytes()));
        assertEquals(-1, trigger.trigger("\r\nab".getBytes()));
    }

    @Test
    public void requestToAClosedPortAnswersAnError() throws Exception {
        int port;
        // Opens a socket only to learn a free port, then closes it, so the request is most likely
        // refused and answered with code 1.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JSONObject res = http("request", "http://127.0.0.1:" + port, "echo", "{}", "{}", "{\"cover\":false}");
        assertEquals(1, res.getInt("code"));
    }

    @Test
    public void requestToAnUnknownServiceAnswersTheHttpStatus() throws Exception {
        // An empty service name gets a 404 from the server, and that HTTP status is passed back as
        // the code.
        JSONObject res = http("request", address, "", "{}", "{}", "{\"cover\":false}");
        assertEquals(404, res.getInt("code"));
    }

    @Test
    public void sessionHoldsTheIdTheServerIssued() throws Exception {
        http("request", address, "echo", "{}", "{}", "{\"cover\":false}");
        // The server issues a 32-hex-digit id, and a second request keeps it. An id the server
        // does not know, set through setId, is replaced on the next request.
        String id = (String) call("session", "getId");
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        http("request", address, "echo", "{}", "{}", "{\"cover\":false}");
        assertEquals(id, call("session", "getId"));
        call("session", "setId", "unknown");
        http("request", address, "echo", "{}", "{}", "{\"cover\":false}");
        assertNotEquals("unknown", call("session", "getId"));
    }

    @Test
    public void uploadThenDownloadBringsTheSameBytesAndSkipsAnUnchangedFile() throws Exception {
        byte[] bytes = "你好, fox".getBytes("UTF-8");
        Files.write(local("a.txt").toPath(), bytes);
        // Arguments: URL, remote folder, remote name, local file, options; the bytes must land
        // unchanged under store/up/b.txt.
        JSONObject up = http("upload", address, "up", "b.txt", "local://a.txt", "{}");
        assertEquals(up.toString(), 0, up.getInt("code"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(store, "up/b.txt").toPath()));

        JSONObject down = http("download", address, "up/b.txt", "local://down/b.txt", "{}");
        assertEquals(down.toString(), 0, down.getInt("code"));
        // The reply's data is the absolute path of the written local file.
        assertEquals(local("down/b.txt").getAbsolutePath(), down.getString("data"));
        assertArrayEquals(bytes, Files.readAllBytes(local("down/b.txt").toPath()));

        // same stamp: the local file is not written again
        local("down/b.txt").setLastModified(1000);
        assertEquals(0, http("download", address, "up/b.txt", "local://down/b.txt", "{}").getInt("code"));
        assertEquals(1000, local("down/b.txt").lastModified());

        // changed on the server: fetched anew
        Files.write(new File(store, "up/b.txt").toPath(), "changed".getBytes("UTF-8"));
        assertEquals(0, http("download", address, "up/b.txt", "local://down/b.txt", "{}").getInt("code"));
        assertEquals("changed", new String(Files.readAllBytes(local("down/b.txt").toPath()), "UTF-8"));
    }

    @Test
    public void uploadOfAMissingFileAndDownloadOfAMissingRemoteFileAnswerErrors() throws Exception {
        JSONObject up = http("upload", address, "up", "b.txt", "local://none.txt", "{}");
        assertEquals(2, up.getInt("code"));
        assertTrue(up.getString("message"), up.getString("message").contains("not exist"));
        JSONObject down = http("download", address, "up/none.txt", "local://none.txt", "{}");
        assertEquals(2, down.getInt("code"));
        assertTrue(down.getString("message"), down.getString("message").contains("404"));
        // A page size of "1" on a remote file that does not exist still answers code 2.
        JSONObject pages = http("breakpointDownload", address, "up/none.txt", "local://none.txt", "1", "{}");
        assertEquals(2, pages.getInt("code"));
        // a page size that is no number is answered, not left hanging
        Files.write(local("a.txt").toPath(), new byte[10]);
        // A page size of "0.1" gets a final reply with code 2; without one, reply() would fail
        // after 30 seconds.
        assertEquals(2, httpAsync(new ArrayList<>(), "breakpointUpload", address, "up", "a.txt", "local://a.txt", "0.1", "{}").getInt("code"));
        // and the cover of a sync call is closed
        assertEquals(2, http("breakpointUpload", address, "up", "a.txt", "local://a.txt", "x", "{\"cover\":true}").getInt("code"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a page the server did not take leaves the upload unfinished
        String refusing = oneAnswer(new LinkedBlockingQueue<>(), "HTTP/1.1 200 OK\r\nContent-Type: text/plain;charset=UTF-8\r\nContent-Length: 5\r\n\r\nfalse");
        assertEquals(2, http("breakpointUpload", refusing, "up", "a.txt", "local://a.txt", "1", "{}").getInt("code"));
        assertTrue(local("a.txt.pagerecord").exists());
        // an error status of a direct download is an error
        JSONObject direct = http("directDownload", address + "/services/fileService", "local://dd.txt", "{}",
                "{\"app\":\"downloadFile\",\"path\":\"up/none.txt\"}");
        assertEquals(2, direct.getInt("code"));
    }

    @Test
    public void uploadOfAFolderLeavesTheArchiveBesideIt() throws Exception {
        local("d").mkdirs();
        Files.write(local("d/in.txt").toPath(), "in".getBytes("UTF-8"));
        // A file named d.zip already exists locally, with content "mine".
        Files.write(local("d.zip").toPath(), "mine".getBytes("UTF-8"));
        assertEquals(0, http("upload", address, "up", "d.zip", "local://d", "{}").getInt("code"));
        assertEquals(0, http("directUpload", address + "/services/fileService", "local://d", "{}", "{\"savePath\":\"du\"}").getInt("code"));
        // The local d.zip still reads "mine", so the folder's archive was built without
        // overwriting it. The server copies start with "PK", the ZIP signature.
        assertEquals("mine", new String(Files.readAllBytes(local("d.zip").toPath()), "UTF-8"));
        assertEquals("PK", new String(Files.readAllBytes(new File(store, "up/d.zip").toPath()), "ISO-8859-1").substring(0, 2));
        assertEquals("PK", new String(Files.readAllBytes(new File(store, "du/d.zip").toPath()), "ISO-8859-1").substring(0, 2));
    }

    @Test
    public void breakpointUploadResumesAfterTheServerWentAway() throws Exception {
        // 5 * 1024 + 100 = 5220 bytes. The expected first progress of 100.0 / 6 shows the upload
        // counts six pages and finished one.
        byte[] bytes = randomBytes(5 * 1024 + 100);
        Files.write(local("big.bin").toPath(), bytes);
        // Stopping the server at the first progress reply makes the first run end with code 2
        // after one page.
        onProgress = server::stop;
        List<Double> progress = new ArrayList<>();
        JSONObject res = httpAsync(progress, "breakpointUpload", address, "up", "big.bin", "local://big.bin", "1", "{}");
        assertEquals(2, res.getInt("code"));
        assertEquals(Arrays.asList(100.0 / 6), progress);

        startServer();
        progress.clear();
        res = httpAsync(progress, "breakpointUpload", address, "up", "big.bin", "local://big.bin", "1", "{}");
        assertEquals(res.toString(), 0, res.getInt("code"));
        // The resumed run reports five progress replies, one for each of the five remaining pages,
        // and the finished upload removes its page record.
        assertEquals(5, progress.size());
        assertArrayEquals(bytes, Files.readAllBytes(new File(store, "up/big.bin").toPath()));
        assertFalse(local("big.bin.pagerecord").exists());
    }

    @Test
    public void breakpointDownloadResumesAfterTheServerWentAway() throws Exception {
        byte[] bytes = randomBytes(5 * 1024 + 100);
        new File(store, "d").mkdirs();
        Files.write(new File(store, "d/big.bin").toPath(), bytes);
        // As with the upload, the server stops after the first progress reply, so one page arrives
        // before the failure and the resumed run fetches the other five.
        onProgress = server::stop;
        List<Double> progress = new ArrayList<>();
        JSONObject res = httpAsync(progress, "breakpointDownload", address, "d/big.bin", "local://big.bin", "1", "{}");
        assertEquals(2, res.getInt("code"));
        assertEquals(1, progress.size());

        startServer();
        progress.clear();
        res = httpAsync(progress, "breakpointDownload", address, "d/big.bin", "local://big.bin", "1", "{}");
        assertEquals(res.toString(), 0, res.getInt("code"));
        assertEquals(5, progress.size());
        assertArrayEquals(bytes, Files.readAllBytes(local("big.bin").toPath()));
    }

    @Test
    public void directDownloadKeepsThePassportTheServerIssued() throws Exception {
        new File(store, "d").mkdirs();
        Files.write(new File(store, "d/a.txt").toPath(), "abc".getBytes("UTF-8"));
        // The URL names the file service, and the last argument carries its form fields, app and
        // path.
        JSONObject res = http("directDownload", address + "/services/fileService", "local://a.txt", "{}",
                "{\"app\":\"downloadFile\",\"path\":\"d/a.txt\"}");
        assertEquals(0, res.getInt("code"));
        assertEquals("abc", new String(Files.readAllBytes(local("a.txt").toPath()), "UTF-8"));
        // The session must now hold a key pair, taken from what the server sent with the download.
        assertNotNull(SessionManager.getInstance().get().getSecKeyPair());
    }

    @Test
    public void batchDownloadUnpacksTheListedFiles() throws Exception {
        new File(store, "d/x").mkdirs();
        Files.write(new File(store, "d/x/1.txt").toPath(), "one".getBytes("UTF-8"));
        Files.write(new File(store, "d/x/2.txt").toPath(), "two".getBytes("UTF-8"));
        // Arguments: URL, remote folder, JSON list of names, local folder, options. Both files are
        // unpacked under the local folder.
        JSONObject res = http("batchDownload", address, "d/x", "[\"1.txt\",\"2.txt\"]", "local://batch", "{}");
        assertEquals(res.toString(), 0, res.getInt("code"));
        assertEquals("one", new String(Files.readAllBytes(local("batch/1.txt").toPath()), "UTF-8"));
        assertEquals("two", new String(Files.readAllBytes(local("batch/2.txt").toPath()), "UTF-8"));
        // from the file service named
        res = http("batchDownload", address, "d/x", "[\"3.txt\"]", "local://batch", "{\"fileService\":\"none/fileService\"}");
        assertEquals(res.toString(), 2, res.getInt("code"));
    }

    @Test
    public void directUploadHandsTheFormToTheUrl() throws Exception {
        Files.write(local("a.txt").toPath(), "abc".getBytes("UTF-8"));
        JSONObject res = http("directUpload", address + "/services/fileService", "local://a.txt", "{}", "{\"savePath\":\"du\"}");
        assertEquals(res.toString(), 0, res.getInt("code"));
        // The data is the file service's own answer, "true".
        assertEquals("true", res.getString("data"));
        assertEquals("abc", new String(Files.readAllBytes(new File(store, "du/a.txt").toPath()), "UTF-8"));
    }

    @Test
    public void underTheHttpScopeTheServerReadsWhatTheAppEncrypts() throws Exception {
        // The SecurityManager singleton is replaced through reflection with one built after the
        // zmk and scopes are written, and the finally block puts the original back.
        String zmk = "00112233445566778899AABBCCDDEEFF";
        Field instance = SecurityManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object original = instance.get(null);
        // SecurityManager as the app makes it from a zmk and settings security/scopes = [Http]
        fxi.getActivity().getSharedPreferences("fox.core.security", 0).edit().putString("zmk", zmk).commit();
        ConfigPreference.getInstance().putString("security", "scopes", "[Http]");
        // The constructor is private, so it is opened through reflection, and the new instance
        // reads the settings written just before.
        Constructor<SecurityManager> c = SecurityManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        instance.set(null, c.newInstance());
        server.stop();
        // The server is restarted with the same zmk, so it can read what the app encrypts; start
        // returns the bound port.
        server = new FoxServiceServer(store, zmk);
        address = "http://127.0.0.1:" + server.start(0);
        try {
            JSONObject res = http("request", address, "echo", "{\"a\":\"1 2\"}",
                    "{\"Content-Type\":\"application/x-www-form-urlencoded\"}", "{\"cover\":false}");
            assertEquals("a=1+2", res.getString("data"));
            Files.write(local("a.txt").toPath(), "abc".getBytes("UTF-8"));
            res = http("directUpload", address + "/services/fileService", "local://a.txt", "{}", "{\"savePath\":\"du\"}");
            assertEquals(res.toString(), 0, res.getInt("code"));
            assertEquals("abc", new String(Files.readAllBytes(new File(store, "du/a.txt").toPath()), "UTF-8"));
        } finally {
            instance.set(null, original);
            // Resetting the config removes the Http scope so later tests run with it cleared.
            ConfigPreference.getInstance().reset();
        }
    }

    @Test
    public void messageServiceReportsItsIdAndThePushedMessages() throws Exception {
        // A plain request runs first, so the session holds the id the server issued before the
        // message service is registered.
        http("request", address, "echo", "{}", "{}", "{\"cover\":false}");
        callAsync("registerMessageService", address, "news", "50");
        try {
            // The first reply is the "#info" message, whose content is the id that
            // getMessageServiceId returns.
            JSONObject info = new JSONObject(reply()[2].toString()).getJSONObject("data");
            assertEquals("#info", info.getString("msgType"));
            assertEquals(info.getString("content"), call("http", "getMessageServiceId", "news"));
            server.push("news", "hello");
            JSONObject msg;
            // Heartbeat replies, with msgType "#heart", are skipped until the pushed message
            // arrives.
            do {
                msg = new JSONObject(reply()[2].toString()).getJSONObject("data");
            } while ("#heart".equals(msg.getString("msgType")));
            assertEquals("hello", msg.getString("content"));
        } finally {
            call("http", "unRegisterMessageService", "news");
        }
        // After unregistering, the id for "news" is the empty string.
        assertEquals("", call("http", "getMessageServiceId", "news"));
    }

    @Test
    public void aMessageServiceRegisteredTwiceStopsAtUnregister() throws Exception {
        http("request", address, "echo", "{}", "{}", "{\"cover\":false}");
        callAsync("registerMessageService", address, "news", "50");
        // Registering the same name twice; the single reply() call waits for the first reply
        // before unregistering.
        callAsync("registerMessageService", address, "news", "50");
        reply();
        call("http", "unRegisterMessageService", "news");
        // The pause lets replies already on their way arrive, and clearing the queue drops them. A
        // push afterwards must then produce no reply within a second, meaning neither registration
        // still runs.
        Thread.sleep(300);
        replies.clear();
        server.push("news", "late");
        assertNull(replies.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void coverShowsTheLoadingDialogUntilEveryOpenIsClosed() throws Exception {
        call("cover", "open");
        // Two opens count up, so the dialog stays shown after the first close and is dismissed
        // only by the second.
        call("cover", "open");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.spin_kit));
        call("cover", "close");
        assertTrue(dialog.isShowing());
        call("cover", "close");
        assertFalse(dialog.isShowing());
    }
}
