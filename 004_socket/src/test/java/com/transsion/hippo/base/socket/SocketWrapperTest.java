/*
 * Starts a real server wrapper and client wrapper over loopback TCP and observes them only through
 * the queues their handlers fill, so each assertion checks that a package, id or seq reached the
 * expected handler on the far side. Handlers run on the wrappers' own threads, so the test thread
 * blocks in next for a single record or polls in await for a count. JUnit gives every test a new
 * instance, so each test starts with an empty record map and a port picked by freePort. close
 * shuts both wrappers after each test.
 */
package com.transsion.hippo.base.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.transsion.hippo.base.socket.core.Connection;
import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.socket.handler.ConnectionHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Both wrappers on 127.0.0.1. Every handler records what it gets under a key such as
 * "server-request"; request and handshake handlers answer with the body upper-cased and the same
 * seq, but the server leaves a request with the body "silent" unanswered.
 */
class SocketWrapperTest {

    /**
     * Written by handler threads and read by the test thread at once, hence concurrent maps and
     * blocking queues; a key's queue appears on its first use by either side.
     */
    private final Map<String, BlockingQueue<Object>> got = new ConcurrentHashMap<>();
    private int port;
    private SocketServerWrapper server;
    private SocketClientWrapper client;

    /**
     * Binding port 0 on loopback lets the system choose a free port; the probe socket is closed
     * before the test so the server wrapper can bind that same port.
     */
    @BeforeEach
    void freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
    }

    /**
     * A test that closes its own client sets the field to null so it is not closed a second time
     * here.
     */
    @AfterEach
    void close() {
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.close();
        }
    }

    private BlockingQueue<Object> queue(String key) {
        return got.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());
    }

    /**
     * Fails with the key in the message after five seconds, so a handler that is never called
     * shows up as a named failure instead of a hang.
     */
    private Object next(String key) throws InterruptedException {
        Object o = queue(key).poll(5, TimeUnit.SECONDS);
        if (o == null) {
            fail("nothing for " + key);
        }
        return o;
    }

    /**
     * Checks every 50 ms, at most 200 times (about ten seconds), and stops as soon as the
     * condition holds; the final assert evaluates it again after the last sleep.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A package with no body reads as "", so a reply to it also has an empty body.
     */
    private static String text(SocketPackage pkg) {
        return pkg.getBody() == null ? "" : pkg.getBody().toString(StandardCharsets.UTF_8);
    }

    private static SocketPackage pkg(byte type, int seq, String body) {
        return new SocketPackage(type, seq, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The reply keeps the seq of the package it answers, which is how sync and callback calls find
     * their answer: seq 101 with "a" gives seq 101 with "A".
     */
    private static SocketPackage reply(byte type, SocketPackage pkg) {
        return pkg(type, pkg.getSeq(), text(pkg).toUpperCase());
    }

    private static void assertPackage(int seq, String body, Object pkg) {
        assertEquals(seq, ((SocketPackage) pkg).getSeq());
        assertEquals(body, text((SocketPackage) pkg));
    }

    /**
     * side becomes the key prefix, so the server's ids go to "server-open" and "server-close", and
     * the client's to "client-open" and "client-close".
     */
    private ConnectionHandler connectionRecorder(String side) {
        return new ConnectionHandler() {
            @Override
            public void connectionOpened(Connection connection) {
                queue(side + "-open").add(connection.getId());
            }

            @Override
            public void connectionClosed(String connId) {
                queue(side + "-close").add(connId);
            }
        };
    }

    private SocketServerWrapper newServer() {
        SocketServerWrapper s = new SocketServerWrapper();
        s.setHost("127.0.0.1");
        s.setPort(port);
        s.setConnectionHandler(connectionRecorder("server"));
        s.setHandshakeHandler((ctx, p) -> {
            queue("server-handshake").add(p);
            s.handshake(ctx.getConnId(), null, reply(SocketPackage.TYPE__HANDSHAKE, p));
        });
        s.setRequestHandler((ctx, p) -> {
            queue("server-request").add(p);
            // A request with the body "silent" is recorded but gets no response, so a sync request
            // for it can only time out.
            if (!"silent".equals(text(p))) {
                s.response(ctx.getConnId(), null, reply(SocketPackage.TYPE__RESPONSE, p));
            }
        });
        s.setNotifyHandler((ctx, p) -> queue("server-notify").add(p));
        s.setResponseHandler((ctx, p) -> queue("server-response").add(p));
        s.setAckHandler((ctx, seq) -> queue("server-ack").add(seq));
        return s;
    }

    private SocketClientWrapper newClient() {
        SocketClientWrapper c = new SocketClientWrapper();
        c.setServers("127.0.0.1:" + port);
        c.setConnectionHandler(connectionRecorder("client"));
        c.setHandshakeHandler((ctx, p) -> queue("client-handshake").add(p));
        c.setRequestHandler((ctx, p) -> {
            queue("client-request").add(p);
            c.response(ctx.getConnId(), null, reply(SocketPackage.TYPE__RESPONSE, p));
        });
        c.setResponseHandler((ctx, p) -> queue("client-response").add(p));
        c.setPushHandler((ctx, p) -> queue("client-push").add(p));
        c.setKickHandler((ctx, p) -> queue("client-kick").add(p));
        c.setAckHandler((ctx, seq) -> queue("client-ack").add(seq));
        return c;
    }

    /**
     * The server is started first so that it is listening when the client connects; the method
     * returns only once both sides count exactly one connection.
     */
    private void startBoth() throws InterruptedException {
        server.init();
        client.init();
        await(() -> server.getConnCount() == 1 && client.getConnCount() == 1);
    }

    @Test
    void connectionsOpenAndCloseOnBothSides() throws InterruptedException {
        server = newServer();
        server.init();
        client = newClient();
        // With two connections per server, both sides must reach two, and the ids reported to the
        // open handlers must be the same as the ids each wrapper lists.
        client.setConnectionPerServer(2);
        client.init();
        await(() -> server.getConnCount() == 2 && client.getConnCount() == 2);
        assertEquals(Set.of(next("server-open"), next("server-open")), Set.copyOf(server.getAllConnIds()));
        assertEquals(Set.of(next("client-open"), next("client-open")), Set.copyOf(client.getAllConnIds()));

        // Closing the client closes both of its connections, so the server drops to zero and
        // reports two different ids as closed.
        client.close();
        client = null;
        await(() -> server.getConnCount() == 0);
        assertTrue(server.getAllConnIds().isEmpty());
        assertEquals(2, Set.of(next("server-close"), next("server-close")).size());
    }

    @Test
    void clientStartedBeforeItsServerConnectsOnceTheServerIsUp() throws InterruptedException {
        client = newClient();
        // With no server for 500 ms the client has nothing open; it connects on its own, with no
        // further call, once the server is started.
        client.setAutoReconnectInterval(200);
        client.init();
        Thread.sleep(500);
        assertEquals(0, client.getConnCount());

        server = newServer();
        server.init();
        await(() -> server.getConnCount() == 1 && client.getConnCount() == 1);
    }

    @Test
    void handshakeAndRequestFromTheClient() throws InterruptedException {
        server = newServer();
        client = newClient();
        startBoth();

        int seq = client.nextSeq();
        assertPackage(seq, "HELLO", client.handshakeSync(null, null, pkg(SocketPackage.TYPE__HANDSHAKE, seq, "hello"), 3000));
        seq = client.nextSeq();
        assertPackage(seq, "PING", client.requestSync(null, null, pkg(SocketPackage.TYPE__REQUEST, seq, "ping"), 3000));

        // A callback gets its reply on another thread, so the test waits on the "callback" queue
        // instead of a return value.
        client.handshakeCallback(null, null, pkg(SocketPackage.TYPE__HANDSHAKE, 101, "a"), (id, p) -> queue("callback").add(p));
        assertPackage(101, "A", next("callback"));
        client.requestCallback(null, null, pkg(SocketPackage.TYPE__REQUEST, 102, "b"), (id, p) -> queue("callback").add(p));
        assertPackage(102, "B", next("callback"));

        // The sync and callback calls above went through the server handlers too, so their records
        // are cleared before the plain calls are checked.
        queue("server-handshake").clear();
        queue("server-request").clear();
        // A plain handshake or request returns nothing; its answer reaches the client's handshake
        // or response handler instead.
        client.handshake(null, null, pkg(SocketPackage.TYPE__HANDSHAKE, 103, "c"));
        assertPackage(103, "c", next("server-handshake"));
        assertPackage(103, "C", next("client-handshake"));
        client.request(null, null, pkg(SocketPackage.TYPE__REQUEST, 104, "d"));
        assertPackage(104, "d", next("server-request"));
        assertPackage(104, "D", next("client-response"));

        // The server records the request but does not answer it, so requestSync gives null only
        // after waiting its full 300 ms.
        long start = System.currentTimeMillis();
        assertNull(client.requestSync(null, null, pkg(SocketPackage.TYPE__REQUEST, 105, "silent"), 300));
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertPackage(105, "silent", next("server-request"));
    }

    @Test
    void requestFromTheServer() throws InterruptedException {
        server = newServer();
        client = newClient();
        startBoth();
        String connId = server.getAllConnIds().get(0);

        assertPackage(7, "PING", server.requestSync(connId, null, pkg(SocketPackage.TYPE__REQUEST, 7, "ping"), 3000));
        server.requestCallback(connId, null, pkg(SocketPackage.TYPE__REQUEST, 8, "cb"), (id, p) -> queue("callback").add(p));
        assertPackage(8, "CB", next("callback"));

        queue("client-request").clear();
        // A plain request sent by the server is answered by the client, and that answer reaches
        // the server's response handler.
        server.request(connId, null, pkg(SocketPackage.TYPE__REQUEST, 9, "plain"));
        assertPackage(9, "plain", next("client-request"));
        assertPackage(9, "PLAIN", next("server-response"));
    }

    @Test
    void notifyPushKickAndAckReachThePeer() throws InterruptedException {
        server = newServer();
        server.setAutoAck(true);
        client = newClient();
        client.setAutoAck(true);
        startBoth();

        client.notify(null, null, pkg(SocketPackage.TYPE__NOTIFY, 11, "n"));
        assertPackage(11, "n", next("server-notify"));
        server.push(null, "127.0.0.1", pkg(SocketPackage.TYPE__PUSH, 12, "p"));
        assertPackage(12, "p", next("client-push"));
        server.kick(null, null, pkg(SocketPackage.TYPE__KICK, 13, "k"));
        assertPackage(13, "k", next("client-kick"));
        client.ack(null, null, 14);
        server.ack(null, null, 15);

        // With auto-ack on, the receiver of a notify, push or kick acknowledges its seq: the
        // server gets 12 and 13 from the client plus the explicit 14, and the client gets 11 plus
        // the explicit 15.
        assertEquals(Set.of(12, 13, 14), Set.of(next("server-ack"), next("server-ack"), next("server-ack")));
        assertEquals(Set.of(11, 15), Set.of(next("client-ack"), next("client-ack")));
    }

    @Test
    void blankConnIdPicksAConnectionByRemoteAddress() throws InterruptedException {
        server = newServer();
        client = newClient();
        startBoth();

        client.notify(null, "127.0.0.1", pkg(SocketPackage.TYPE__NOTIFY, 21, "ip"));
        assertPackage(21, "ip", next("server-notify"));
        client.notify("", "127.0.0.1:" + port, pkg(SocketPackage.TYPE__NOTIFY, 22, "ip:port"));
        assertPackage(22, "ip:port", next("server-notify"));

        // An IP or a port that matches no connection sends nothing: both notifies are dropped, the
        // request gives null after 100 ms, and the server records nothing within 500 ms.
        client.notify(null, "127.0.0.2", pkg(SocketPackage.TYPE__NOTIFY, 23, "other ip"));
        client.notify(null, "127.0.0.1:1", pkg(SocketPackage.TYPE__NOTIFY, 24, "other port"));
        assertNull(client.requestSync(null, "127.0.0.2", pkg(SocketPackage.TYPE__REQUEST, 25, "x"), 100));
        assertNull(queue("server-notify").poll(500, TimeUnit.MILLISECONDS));
        assertTrue(queue("server-request").isEmpty());
    }

    @Test
    void anIpV6ClientIsPickedByItsWholeAddress() throws Exception {
        server = newServer();
        server.setHost("::1");
        server.init();
        // A plain socket acts as the client so that the raw frames can be read; both pushes
        // address it by its full IPv6 form, once alone and once in brackets with its local port.
        try (Socket socket = new Socket("::1", port)) {
            socket.setSoTimeout(5000);
            await(() -> server.getConnCount() == 1);
            server.push(null, "0:0:0:0:0:0:0:1", pkg(SocketPackage.TYPE__PUSH, 41, "ip"));
            server.push(null, "[0:0:0:0:0:0:0:1]:" + socket.getLocalPort(), pkg(SocketPackage.TYPE__PUSH, 42, "ip:port"));
            // Each frame is an 8-byte header followed by its body, so 8+2 bytes for "ip" and 8+7
            // bytes for "ip:port"; the second body starts at 10+8 = 18.
            byte[] frames = socket.getInputStream().readNBytes(8 + 2 + 8 + 7);
            assertEquals(SocketPackage.TYPE__PUSH, frames[0]);
            assertEquals("ip", new String(frames, 8, 2, StandardCharsets.UTF_8));
            assertEquals("ip:port", new String(frames, 18, 7, StandardCharsets.UTF_8));
        }
    }

    @Test
    void heartbeatsKeepAnIdleConnectionOpen() throws InterruptedException {
        server = newServer();
        // The client writes every second, which keeps the server's two-second reader timeout from
        // firing; for 3.5 s no handler other than open is called.
        server.setReaderIdleTimeSeconds(2);
        client = newClient();
        client.setWriterIdleTimeSeconds(1);
        startBoth();

        Thread.sleep(3500);
        assertEquals(1, server.getConnCount());
        assertTrue(got.keySet().stream().allMatch(k -> k.endsWith("-open")), got.keySet().toString());
        client.close();
        client = null;
        next("server-close");

        // The new client does not get the one-second writer idle time and cannot reconnect, so the
        // server closes it on reader idle within 3.5 s and the client ends with no connection.
        client = newClient();
        client.setAutoReconnect(false);
        client.init();
        await(() -> server.getConnCount() == 1);
        assertTrue(queue("server-close").poll(3500, TimeUnit.MILLISECONDS) != null);
        await(() -> client.getConnCount() == 0);
    }

    @Test
    void badFrameIsNotDeliveredAndClosesTheConnection() throws InterruptedException {
        server = newServer();
        server.setMaxLength(16);
        client = newClient();
        startBoth();

        // The body is 32 bytes, over the server's limit of 16; the server closes the connection
        // without delivering it, and the client reconnects so both sides count one again.
        client.notify(null, null, pkg(SocketPackage.TYPE__NOTIFY, 31, "a body longer than sixteen bytes"));
        next("server-close");
        await(() -> server.getConnCount() == 1 && client.getConnCount() == 1);

        // A package of an unknown type also closes the connection and reaches no handler; after
        // reconnecting, a short notify is delivered as usual.
        client.notify(null, null, pkg((byte) 0x7f, 32, "unknown type"));
        next("server-close");
        assertTrue(queue("server-notify").isEmpty());

        await(() -> server.getConnCount() == 1 && client.getConnCount() == 1);
        client.notify(null, null, pkg(SocketPackage.TYPE__NOTIFY, 33, "short"));
        assertPackage(33, "short", next("server-notify"));
    }
}
