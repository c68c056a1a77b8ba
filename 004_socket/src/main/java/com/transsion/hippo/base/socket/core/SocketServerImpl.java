/*
 * Keeps open connections in a concurrent map keyed by connection id, runs connection events and
 * incoming packages on a bounded worker pool, and sends outgoing packages to a connection chosen
 * by id or by remote address. Incoming packages arrive through process, which starts timing them,
 * skips heartbeats and queues the rest. Each worker drops its package if the server is stopping or
 * the package waited too long, then routes it by type to one optional handler. init must run
 * before any event or package is queued, thread and queue sizes must be set before init, and close
 * shuts the pool down.
 */
package com.transsion.hippo.base.socket.core;

import com.transsion.hippo.base.socket.SocketServer;
import com.transsion.hippo.base.socket.handler.AckHandler;
import com.transsion.hippo.base.socket.handler.Callback;
import com.transsion.hippo.base.socket.handler.ConnectionHandler;
import com.transsion.hippo.base.socket.handler.HandshakeHandler;
import com.transsion.hippo.base.socket.handler.NotifyHandler;
import com.transsion.hippo.base.socket.handler.RequestHandler;
import com.transsion.hippo.base.socket.handler.ResponseHandler;
import com.transsion.hippo.base.socket.util.TimeWatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SocketServerImpl implements SocketServer, ConnectionManager, PackageProcessor {

    /**
     * Prefix written into every log line to tell server instances apart.
     */
    private String tag = "";
    private int bizQueueThreads = 4;
    /**
     * Capacity of the pool's task queue; once it is full, execute throws
     * RejectedExecutionException and the event or package is logged and dropped.
     */
    private int bizQueueSize = 10000;
    /**
     * Longest allowed queue wait, compared in checkAsyncQueueWaitTooLong with the ALL watch time
     * divided by 1000; a negative value turns the check off.
     */
    private int bizQueueMaxWait = 30000;

    private ConnectionHandler connectionHandler;
    private HandshakeHandler handshakeHandler;
    private RequestHandler requestHandler;
    private NotifyHandler notifyHandler;
    private ResponseHandler responseHandler;
    private AckHandler ackHandler;

    private ThreadPoolExecutor bizExecutor;
    private ConcurrentHashMap<String, Connection> conns = new ConcurrentHashMap<>();
    private Random random = new Random();

    /**
     * Set at the start of close so that packages still queued return from processBiz without
     * reaching a handler.
     */
    private volatile boolean stopFlag = false;
    private volatile boolean stopped = false;

    public void init() {
        // Core and maximum size are equal, so the pool has a fixed thread count and the keep-alive
        // never applies; with the defaults, 4 threads share a queue of 10000 tasks.
        bizExecutor = new ThreadPoolExecutor(bizQueueThreads, bizQueueThreads, Long.MAX_VALUE, TimeUnit.NANOSECONDS,
                new ArrayBlockingQueue<Runnable>(bizQueueSize));
        // Starts one core thread now; the others start as tasks arrive.
        bizExecutor.prestartCoreThread();
        if (log.isInfoEnabled()) {
            log.info("[{}] SocketServer [{}] is inited!", tag, VERSION);
        }
    }

    /**
     * Connection events queued before shutdown still reach connectionHandler, since stopFlag is
     * checked only in processBiz.
     */
    public void close() {
        stopFlag = true;
        if (log.isInfoEnabled()) {
            log.info("[{}] SocketServer is closing!", tag);
        }
        if (bizExecutor != null) {
            // Queued tasks still run. The wait is capped at 5 seconds; an interrupt during it ends
            // the wait and is kept on the thread.
            bizExecutor.shutdown();
            long start = System.currentTimeMillis();
            try {
                bizExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long span = System.currentTimeMillis() - start;
            if (span > 500) {
                log.warn("[{}] SocketServer close biz executor too slow [{}ms]", tag, span);
            }
            // After this, connectionOpened and connectionClosed see a null executor and skip the
            // handler; only the map is updated.
            bizExecutor = null;
        }
        stopped = true;
        if (log.isInfoEnabled()) {
            log.info("[{}] SocketServer is closed!", tag);
        }
    }

    @Override
    public void connectionOpened(final Connection conn) {
        final String connId = conn.getId();
        // The connection is registered before the handler is queued, so the handler and any sender
        // can already find it by id.
        conns.put(connId, conn);
        // Without a handler, or before init, the connection is only registered.
        if (connectionHandler != null && bizExecutor != null) {
            try {
                bizExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connectionHandler.connectionOpened(conn);
                        } catch (Exception e) {
                            log.error("[{}] [{}] [{}] connectionOpened error: [{}]", tag, connId, conn.getLink(),
                                    e.getMessage(), e);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                log.error("[{}] [{}] [{}] connectionOpened biz executor error: [{}]", tag, connId, conn.getLink(),
                        e.getMessage(), e);
            }
        }
    }

    @Override
    public void connectionClosed(final String connId) {
        // Removing first means a second close for the same id finds nothing and only logs an
        // error, so the handler hears of each closed connection once.
        Connection conn = conns.remove(connId);
        if (conn != null) {
            if (connectionHandler != null && bizExecutor != null) {
                try {
                    bizExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connectionHandler.connectionClosed(connId);
                            } catch (Exception e) {
                                log.error("[{}] [{}] [{}] connectionClosed error: [{}]", tag, connId, conn.getLink(),
                                        e.getMessage(), e);
                            }
                        }
                    });
                } catch (RejectedExecutionException e) {
                    log.error("[{}] [{}] [{}] connectionClosed biz executor error: [{}]", tag, connId, conn.getLink(),
                            e.getMessage(), e);
                }
            }
        } else {
            log.error("[{}] [{}] connectionClosed error: conn is null", tag, connId);
        }
    }

    @Override
    public Connection findConnection(String connId) {
        return conns.get(connId);
    }

    @Override
    public Connection selectOneConnection(String remoteIpPort) {
        // Collects every open connection whose address matches; a blank remoteIpPort matches all
        // of them.
        List<Connection> tempConns = new ArrayList<Connection>();
        Iterator<Connection> it = conns.values().iterator();
        while (it.hasNext()) {
            Connection c = it.next();
            if (c.isOpen() && checkRemoteIpPort(remoteIpPort, c.getRemoteIpPort())) {
                tempConns.add(c);
            }
        }
        if (tempConns.size() == 0) {
            return null;
        }
        if (tempConns.size() == 1) {
            return tempConns.get(0);
        }
        // With several matches one is picked uniformly at random, spreading sends across
        // connections to the same peer.
        try {
            int idx = random.nextInt(tempConns.size());
            return tempConns.get(idx);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public List<String> getAllConnIds() {
        // Copies the current keys into a new list; connections opened or closed during the copy
        // may or may not appear.
        return IteratorUtils.toList(conns.keySet().iterator());
    }

    @Override
    public int getConnCount() {
        return conns.size();
    }

    @Override
    public void process(final String connId, final SocketPackage pkg) {
        try {
            final Connection conn = findConnection(connId);
            if (conn != null) {
                // The context and its ALL watch start on the calling thread before queuing, so the
                // measured time includes the wait in the pool queue.
                final Context ctx = new Context(conn);
                ctx.getTimeWatch().start(TimeWatch.WATCH_ID__ALL);
                byte type = pkg.getType();
                // Heartbeats end here, never reaching the pool or a handler.
                if (type == SocketPackage.TYPE__HEARTBEAT) {// 心跳包,不走异步队列
                    return;
                }
                try {
                    // init must have run: with a null bizExecutor this call throws, and the outer
                    // catch only logs it.
                    bizExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ctx.getTimeWatch().start(TimeWatch.WATCH_ID__BIZ);
                                processBiz(ctx, pkg);
                                ctx.getTimeWatch().stop(TimeWatch.WATCH_ID__BIZ);
                                // ALL is stopped only after the handler returns, so it spans queue
                                // wait plus handler time, while BIZ covers the handler alone.
                                ctx.getTimeWatch().stop(TimeWatch.WATCH_ID__ALL);
                            } catch (Exception e) {
                                log.error("[{}] [{}] [{}] processBiz error: [{}] - [{}] - [{}]", tag, connId,
                                        conn.getLink(), pkg, ctx, e.getMessage(), e);
                            }
                        }
                    });
                } catch (RejectedExecutionException e) {
                    log.error("[{}] [{}] [{}] process biz executor error: [{}] - [{}] - [{}]", tag, connId,
                            conn.getLink(), pkg, ctx, e.getMessage(), e);
                }
            } else {
                log.error("[{}] [{}] process error: conn is null", tag, connId);
            }
        } catch (Exception e) {
            log.error("[{}] [{}] process error: [{}] - [{}]", tag, connId, pkg, e.getMessage(), e);
        }
    }

    /**
     * Runs on a pool thread and calls at most one handler. A missing handler means the package is
     * ignored, and handler exceptions are logged rather than passed on.
     */
    private void processBiz(Context ctx, SocketPackage pkg) {
        if (stopFlag) {
            return;
        }
        if (checkAsyncQueueWaitTooLong(ctx, pkg)) {
            return;
        }
        byte type = pkg.getType();
        switch (type) {
            case SocketPackage.TYPE__HANDSHAKE: {
                try {
                    if (handshakeHandler != null) {
                        handshakeHandler.handlerHandshake(ctx, pkg);
                    }
                } catch (Exception e) {
                    log.error("[{}] [{}] [{}] handlerHandshake error: [{}] [{}] - [{}]", tag, ctx.getConnId(),
                            ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
                }
                return;
            }
            // Acks carry no body, so only the sequence number is passed on.
            case SocketPackage.TYPE__ACK: {
                try {
                    if (ackHandler != null) {
                        ackHandler.handlerAck(ctx, pkg.getSeq());
                    }
                } catch (Exception e) {
                    log.error("[{}] [{}] [{}] handlerAck error: [{}] [{}] - [{}]", tag, ctx.getConnId(),
                            ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
                }
                return;
            }
            case SocketPackage.TYPE__REQUEST: {
                try {
                    if (requestHandler != null) {
                        requestHandler.handlerRequest(ctx, pkg);
                    }
                } catch (Exception e) {
                    log.error("[{}] [{}] [{}] handlerRequest error: [{}] [{}] - [{}]", tag, ctx.getConnId(),
                            ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
                }
                return;
            }
            case SocketPackage.TYPE__RESPONSE: {
                try {
                    if (responseHandler != null) {
                        responseHandler.handlerResponse(ctx, pkg);
                    }
                } catch (Exception e) {
                    log.error("[{}] [{}] [{}] handlerResponse error: [{}] [{}] - [{}]", tag, ctx.getConnId(),
                            ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
                }
                return;
            }
            case SocketPackage.TYPE__NOTIFY: {
                try {
                    if (notifyHandler != null) {
                        notifyHandler.handlerNotify(ctx, pkg);
                    }
                } catch (Exception e) {
                    log.error("[{}] [{}] [{}] handlerNotify error: [{}] [{}] - [{}]", tag, ctx.getConnId(),
                            ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
                }
                return;
            }
            // KICK and PUSH pass checkType but have no case here, so incoming packages of those
            // types end up in this branch with a warning.
            default: {
                log.warn("[{}] [{}] [{}] processBiz ignore unknown type: [{}] [{}]", tag, ctx.getConnId(),
                        ctx.getConn().getLink(), ctx, pkg);
            }
        }
    }

    private boolean checkAsyncQueueWaitTooLong(Context ctx, SocketPackage pkg) {
        if (bizQueueMaxWait < 0) {
            return false;
        }
        // Example: with the default limit of 30000, a quotient of 30000 or more drops the package
        // with a warning and no handler runs; TimeWatch defines the unit that getTime returns.
        int wt = ctx.getTimeWatch().getTime(TimeWatch.WATCH_ID__ALL) / 1000;
        if (wt >= bizQueueMaxWait) {
            log.warn("[{}] [{}] [{}] biz_queue_wait_too_long: [{}] [{}] - [{}ms]", tag, ctx.getConnId(),
                    ctx.getConn().getLink(), ctx, pkg, wt);
            return true;
        }
        return false;
    }

    /**
     * Matches when the filter is blank. When Connection.isIpPort accepts the filter, the whole
     * connection address must be equal. Otherwise the filter is compared with what
     * Connection.parseIp extracts from that address. All comparisons ignore case.
     */
    private boolean checkRemoteIpPort(String remoteIpPort, String connRemoteIpPort) {
        if (StringUtils.isBlank(remoteIpPort)) {
            return true;
        }
        if (Connection.isIpPort(remoteIpPort)) {
            if (remoteIpPort.equalsIgnoreCase(connRemoteIpPort)) {
                return true;
            }
        } else {
            if (remoteIpPort.equalsIgnoreCase(Connection.parseIp(connRemoteIpPort))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The public send methods share one shape: they delegate to write, writeCallback or writeSync
     * and log any exception, so a failed send shows only in the log.
     */
    @Override
    public void handshake(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            write("handshake", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] handshake error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void kick(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            write("kick", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] kick error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void response(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            write("response", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] response error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void push(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            write("push", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] push error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void request(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            write("request", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] request error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void requestCallback(String connId, String remoteIpPort, SocketPackage pkg, Callback callback) {
        try {
            writeCallback("requestCallback", connId, remoteIpPort, pkg, callback);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] requestCallback error: [{}] - [{}]", tag, connId, remoteIpPort, pkg,
                    e.getMessage(), e);
        }
    }

    /**
     * Returns null when no open connection is found or the send throws; otherwise it returns
     * whatever Connection.writeSync returns.
     */
    @Override
    public SocketPackage requestSync(String connId, String remoteIpPort, SocketPackage pkg, long timeout) {
        try {
            return writeSync("requestSync", connId, remoteIpPort, pkg, timeout);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] requestSync error: [{}] [{}ms] - [{}]", tag, connId, remoteIpPort, pkg, timeout,
                    e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void ack(String connId, String remoteIpPort, int seq) {
        try {
            // genAck builds a header-only ack carrying the given sequence number.
            write("ack", connId, remoteIpPort, SocketPackage.genAck(seq));
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] ack error: [{}] - [{}]", tag, connId, remoteIpPort, seq, e.getMessage(), e);
        }
    }

    /**
     * A non-blank connId decides alone; if that id is unknown, there is no fallback to
     * remoteIpPort. With a blank connId, a random open connection matching remoteIpPort is used.
     * Returns true once the package is handed to the connection, and the callers ignore the
     * result.
     */
    private boolean write(String method, String connId, String remoteIpPort, SocketPackage pkg) {
        Connection conn = null;
        if (StringUtils.isNotBlank(connId)) {
            conn = findConnection(connId);
        } else {
            conn = selectOneConnection(remoteIpPort);
        }
        if (conn != null) {
            if (conn.isOpen()) {
                conn.write(pkg);
                return true;
            } else {
                log.error("[{}] [{}] [{}] [{}] write error: conn is not open: [{}] [{}]", tag, connId, remoteIpPort,
                        conn.getLink(), method, pkg);
            }
        } else {
            log.error("[{}] [{}] [{}] write error: conn is null: [{}] [{}]", tag, connId, remoteIpPort, method, pkg);
        }
        return false;
    }

    private boolean writeCallback(String method, String connId, String remoteIpPort, SocketPackage pkg,
            Callback callback) {
        Connection conn = null;
        if (StringUtils.isNotBlank(connId)) {
            conn = findConnection(connId);
        } else {
            conn = selectOneConnection(remoteIpPort);
        }
        if (conn != null) {
            if (conn.isOpen()) {
                // The tag and the worker pool are handed to the connection together with the
                // callback.
                conn.writeCallback(pkg, tag, callback, bizExecutor);
                return true;
            } else {
                log.error("[{}] [{}] [{}] [{}] writeCallback error: conn is not open: [{}] [{}]", tag, connId,
                        remoteIpPort, conn.getLink(), method, pkg);
            }
        } else {
            log.error("[{}] [{}] [{}] writeCallback error: conn is null: [{}] [{}]", tag, connId, remoteIpPort, method,
                    pkg);
        }
        return false;
    }

    /**
     * Chooses the connection the same way as write and passes the timeout to the connection
     * unchanged.
     */
    private SocketPackage writeSync(String method, String connId, String remoteIpPort, SocketPackage pkg, long timeout) {
        Connection conn = null;
        if (StringUtils.isNotBlank(connId)) {
            conn = findConnection(connId);
        } else {
            conn = selectOneConnection(remoteIpPort);
        }
        if (conn != null) {
            if (conn.isOpen()) {
                return conn.writeSync(pkg, timeout);
            } else {
                log.error("[{}] [{}] [{}] [{}] writeSync error: conn is not open: [{}] [{}] [{}ms]", tag, connId,
                        remoteIpPort, conn.getLink(), method, pkg, timeout);
            }
        } else {
            log.error("[{}] [{}] [{}] writeSync error: conn is null: [{}] [{}] [{}ms]", tag, connId, remoteIpPort,
                    method, pkg, timeout);
        }
        return null;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Read only in init, so a change afterwards does not affect a pool that is already running.
     */
    public void setBizQueueThreads(int bizQueueThreads) {
        this.bizQueueThreads = bizQueueThreads;
    }

    public void setBizQueueSize(int bizQueueSize) {
        this.bizQueueSize = bizQueueSize;
    }

    /**
     * Read for every package, so it can be changed while the server runs.
     */
    public void setBizQueueMaxWait(int bizQueueMaxWait) {
        this.bizQueueMaxWait = bizQueueMaxWait;
    }

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public void setHandshakeHandler(HandshakeHandler handshakeHandler) {
        this.handshakeHandler = handshakeHandler;
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public void setNotifyHandler(NotifyHandler notifyHandler) {
        this.notifyHandler = notifyHandler;
    }

    public void setResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setAckHandler(AckHandler ackHandler) {
        this.ackHandler = ackHandler;
    }

}
