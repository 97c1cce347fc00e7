/*
 * Stand-in for the fox message server (not to be had) that fox.core.comm.socket.SocketMsgChannel connects to,
 * written from what the channel sends and reads. Listens on 127.0.0.1 only. Frames are a 4-byte
 * big-endian length and the payload. Each client is greeted with one frame of UTF-8
 * "toAddress=127.0.0.1\nfromAddress=10.0.0.n\n" lines, its logical address being 10.0.0.n; the
 * heartbeat frame [0] is answered [1]; every other frame goes unchanged to the client named by the
 * address part of its "des" header (before the first "/"; after a "|", the client's own part).
 * A request to an address that no client has is answered "rsp 400".
 */
package fox.server;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketPeer implements Closeable {

    public static final String ADDRESS = "127.0.0.1";

    private final ServerSocket server;
    private final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();
    private final AtomicInteger count = new AtomicInteger();

    /** Port 0 takes a free port. */
    public SocketPeer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(ADDRESS));
        Thread acceptor = new Thread("socket-peer") {
            @Override
            public void run() {
                accept();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The address for MessageDispatcher.connect. */
    public String getAddress() {
        return "socket://" + ADDRESS + ":" + server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Client client = new Client(server.accept(), "10.0.0." + count.incrementAndGet());
                clients.put(client.address, client);
                client.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Client client : new ArrayList<Client>(clients.values())) {
            client.socket.close();
        }
    }

    private static Map<String, String> headers(byte[] frame) {
        String text = new String(frame, StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n\r\n");
        Map<String, String> headers = new HashMap<String, String>();
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
        headers.put(" first", lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private void route(Client from, byte[] frame) throws IOException {
        Map<String, String> headers = headers(frame);
        String des = headers.get("des");
        String address = des == null ? "" : des;
        if (address.indexOf('/') >= 0) {
            address = address.substring(0, address.indexOf('/'));
        }
        address = address.substring(address.lastIndexOf('|') + 1);
        Client to = clients.get(address);
        if (to != null) {
            to.send(frame);
        } else if (headers.get(" first").startsWith("req") && headers.get("id") != null) {
            byte[] text = ("no client at address[" + address + "]").getBytes(StandardCharsets.UTF_8);
            String reply = "rsp 400 3.0\r\nid:" + headers.get("id") + "\r\ndes:" + headers.get("src")
                    + "\r\ncnT:t/utf8\r\ncnE:none\r\ncnL:" + text.length + "\r\n\r\n";
            byte[] head = reply.getBytes(StandardCharsets.UTF_8);
            byte[] bytes = new byte[head.length + text.length];
            System.arraycopy(head, 0, bytes, 0, head.length);
            System.arraycopy(text, 0, bytes, head.length, text.length);
            from.send(bytes);
        }
    }

    private class Client extends Thread {
        final Socket socket;
        final String address;
        private DataOutputStream out;

        Client(Socket socket, String address) throws IOException {
            super("socket-peer-" + address);
            setDaemon(true);
            this.socket = socket;
            this.address = address;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void send(byte[] frame) throws IOException {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }

        @Override
        public void run() {
            try {
                send(("toAddress=" + ADDRESS + "\nfromAddress=" + address + "\n").getBytes(StandardCharsets.UTF_8));
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    if (frame.length == 1 && frame[0] == 0) {
                        send(new byte[] {1});
                    } else {
                        route(this, frame);
                    }
                }
            } catch (IOException end) {
                // the client went away or the peer closed
            } finally {
                clients.remove(address);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
