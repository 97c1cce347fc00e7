/*
 * Tests two MessageDispatcher instances that both connect to one SocketPeer. The server side
 * registers services on its "text" handler, and the client sends requests from its "app" handler
 * to the server's logical address, with the peer relaying between them. setUp creates a
 * Robolectric activity and initializes FXPlatform before creating the dispatchers, then connects
 * only the server, so each test connects the client itself and can first attach listeners.
 * tearDown disconnects both dispatchers and closes the peer. The shared sources list records the
 * source string that the "upper" service receives.
 */
package fox.core.comm.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;
import fox.server.SocketPeer;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Two message channels through the stand-in socket peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageDispatcherTest {
    private SocketPeer peer;
    private MessageDispatcher client;
    private MessageDispatcher server;
    /**
     * The service callback appends to this list and the test thread reads it, so it is wrapped as
     * a synchronized list.
     */
    private final List<String> sources = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The platform is initialized before either dispatcher is created, so each init() runs
        // with the platform already in place.
        FXPlatform.getInstance().privateInitialize(new FXInterface(activity, null, null));
        // Port 0 lets the system pick a free port, and getAddress() reports the address actually
        // bound.
        peer = new SocketPeer(0);
        client = new MessageDispatcher();
        client.init();
        server = new MessageDispatcher();
        server.init();
        server.connect(peer.getAddress());
        server.getMessageHandler("text").addMessageService("upper", new IMessageService() {
            @Override
            public ResponseMessage run(String source, RequestMessage request, ReportMonitor monitor) {
                sources.add(source);
                // Replies with the request text upper-cased. toUpperCase changes only the Latin
                // letters, so "hello, 你好" becomes "HELLO, 你好".
                return new ResponseMessage(request.getContent().toString().toUpperCase(), ContentType.String_UTF8);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        server.disconnect();
        peer.close();
    }

    /**
     * Sends synchronously from the client's "app" handler to the server's "text" handler with a
     * 10000 timeout. The service argument picks the registered service, and the call returns the
     * response content or throws when the reply carries an error status.
     */
    private Object upper(String service, String text) throws Exception {
        MessageHandler handler = client.getMessageHandler("app");
        return handler.syncSend(MessageType.Request, server.getLocalLogicalAddr(), "text", service, text, ContentType.String_UTF8, 10000);
    }

    @Test
    public void aRequestGetsTheResultOfTheServiceOnTheOtherChannel() throws Exception {
        client.connect(peer.getAddress());
        assertEquals("HELLO, 你好", upper("upper", "hello, 你好"));
        // The source the service sees is the sender's logical address joined to its handler name,
        // for example "<client addr>/app".
        assertEquals(client.getLocalLogicalAddr() + "/app", sources.get(0));
        assertFalse(client.getLocalLogicalAddr().equals(server.getLocalLogicalAddr()));
        // The peer's logical address is the one its handshake names, not its network address.
        assertEquals(SocketPeer.ADDRESS, client.getRemoteLogicalAddr());
    }

    @Test
    public void contentAboveTheCompressThresholdArrivesIntact() throws Exception {
        client.connect(peer.getAddress());
        StringBuilder text = new StringBuilder();
        // Builds 3000 letters by stepping 7 through the alphabet modulo 26: i=0 gives 'a', i=1
        // 'h', i=2 'o'. Because 7 and 26 share no factor, every letter appears, and the reply must
        // match exactly even though the content is large.
        for (int i = 0; i < 3000; i++) {
            text.append((char) ('a' + i * 7 % 26));
        }
        assertEquals(text.toString().toUpperCase(), upper("upper", text.toString()));
    }

    @Test
    public void aRequestToAnUnknownServiceAnswers400() throws Exception {
        client.connect(peer.getAddress());
        try {
            upper("lower", "hello");
            fail("no error");
        } catch (Exception e) {
            // The error text has the form statusCode[400],errorInformation[...], and the unknown
            // service name appears inside it.
            assertTrue(e.getMessage(), e.getMessage().startsWith("statusCode[400],errorInformation[the message service[lower],not exist"));
        }
    }

    @Test
    public void aHeaderWithAnEmptyValueIsDecodedWithTheHeadersAfterIt() throws Exception {
        // HashMap order is not fixed, so the empty "usr" value may be encoded anywhere among the
        // headers; the decoded header and the content must both survive either way.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("msgT", MessageType.Request.value());
        headers.put("cnT", ContentType.String_UTF8.value());
        headers.put("usr", "");
        MessageParser parser = new MessageParser();
        // Round-trips through encode and decode with no channel involved.
        Message message = parser.decodeMessage(parser.encodeMessage(new Message(headers, "hello")));
        assertEquals("", message.getHeader("usr"));
        assertEquals("hello", message.getContent());
    }

    @Test
    public void aLostConnectionFailsAPendingRequestOnlyOnce() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // This service blocks on the latch, so the request stays pending while the connection is
        // lost and restored.
        server.getMessageHandler("text").addMessageService("wait", new IMessageService() {
            @Override
            public ResponseMessage run(String source, RequestMessage request, ReportMonitor monitor) throws Exception {
                release.await();
                return null;
            }
        });
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        client.connect(peer.getAddress());
        // Only onException records anything, so the errors list counts how many times the pending
        // request was failed.
        client.getMessageHandler("app").asyncSend(MessageType.Request, server.getLocalLogicalAddr(), "text", "wait", "x", ContentType.String_UTF8,
                new IMessageCallback() {
                    @Override
                    public void onMessage(String source, String statusCode, Object content) {
                    }

                    @Override
                    public void onException(String source, String statusCode, Object content) {
                        errors.add(statusCode);
                    }

                    @Override
                    public void onReport(String source, String statusCode, Object content) {
                    }
                });
        try {
            // The client loses its connection, connects again and loses that one too.
            for (int i = 0; i < 2; i++) {
                peer.close();
                // Polls every 20 ms for up to 5 seconds until the channel notices the close. A new
                // peer is then started on a fresh port and the client reconnects, and the second
                // pass drops that connection too.
                long end = System.currentTimeMillis() + 5000;
                while (client.getMessageChannel().isConnected() && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                peer = new SocketPeer(0);
                client.connect(peer.getAddress());
            }
            // Exactly one "400" across two lost connections: the pending request fails on the
            // first loss and is not failed again on the second.
            assertEquals(Collections.singletonList("400"), errors);
        } finally {
            // Releasing the latch in finally lets the blocked service thread finish even when the
            // assertion fails.
            release.countDown();
        }
    }

    @Test
    public void closingThePeerReportsDisconnectedAndEndsTheReadLoop() throws Exception {
        final List<Object[]> states = Collections.synchronizedList(new ArrayList<Object[]>());
        // The listener is added before connect so the CONNECTED state is captured as the first
        // entry.
        client.getMessageChannel().addConnectionStateListener(new IConnectionStateListener() {
            @Override
            public void onMessage(ConnectionState state, String address, Object data) {
                states.add(new Object[] {state, data});
            }
        });
        client.connect(peer.getAddress());
        peer.close();
        long end = System.currentTimeMillis() + 5000;
        // Waits until three states have arrived and no read loop is still running, or until 5
        // seconds pass, whichever comes first.
        while ((states.size() < 3 || reading()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(3, states.size());
        assertEquals(ConnectionState.CONNECTED, states.get(0)[0]);
        assertEquals(ConnectionState.EXCEPTION, states.get(1)[0]);
        // The EXCEPTION state carries an EOFException as its data, meaning the stream ended when
        // the peer closed.
        assertTrue(String.valueOf(states.get(1)[1]), states.get(1)[1] instanceof EOFException);
        assertEquals(ConnectionState.DISCONNECTED, states.get(2)[0]);
        assertFalse("a read loop still runs", reading());
        assertFalse(client.getMessageChannel().isConnected());
    }

    /**
     * Scans the stack of every live thread for a frame named handleReadEvent in any class, and
     * returns true while any thread is still inside one.
     */
    private static boolean reading() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getMethodName().equals("handleReadEvent")) {
                    return true;
                }
            }
        }
        return false;
    }
}
