/*
 * Client-side hub that stores open connections in a concurrent map keyed by id, takes each
 * incoming package and hands every non-heartbeat one to a fixed-size business thread pool, where
 * it is routed by type to an optional handler. Outgoing calls (handshake, request, notify,
 * response, ack) pick a connection by id or, when the id is blank, at random among open ones whose
 * remote address matches. They then write it plainly, with a callback, or synchronously. init must
 * run first because it builds the pool, and the pool-size setters only matter if called before it.
 * close raises a stop flag so queued work returns early, then shuts the pool down and waits up to
 * five seconds.
 */
package com.transsion.hippo.base.socket.core;

import com.transsion.hippo.base.socket.SocketClient;
import com.transsion.hippo.base.socket.handler.AckHandler;
import com.transsion.hippo.base.socket.handler.Callback;
import com.transsion.hippo.base.socket.handler.ConnectionHandler;
import com.transsion.hippo.base.socket.handler.HandshakeHandler;
import com.transsion.hippo.base.socket.handler.KickHandler;
import com.transsion.hippo.base.socket.handler.PushHandler;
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

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketClientImpl implements SocketClient, ConnectionManager, PackageProcessor {

    private static final Logger log = LoggerFactory.getLogger(SocketClientImpl.class);

    // biz
    private String tag = "";
    /**
     * Used as both the core and the maximum pool size, so the pool never grows past this many
     * threads.
     */
    private int bizQueueThreads = 4;
    /**
     * Capacity of the bounded queue in front of the pool; once the queue and all threads are busy,
     * execute throws RejectedExecutionException, which every submitting method here logs before
     * dropping the work.
     */
    private int bizQueueSize = 10000;
    /**
     * Longest allowed queue wait before processBiz skips a package, compared with the TimeWatch
     * reading divided by 1000; the default is 30000 and a negative value turns the check off.
     */
    private int bizQueueMaxWait = 1000 * 30;

    // handler
    private ConnectionHandler connectionHandler;
    private HandshakeHandler handshakeHandler;
    private KickHandler kickHandler;
    private ResponseHandler responseHandler;
    private PushHandler pushHandler;
    private RequestHandler requestHandler;
    private AckHandler ackHandler;

    // inner impl
    private ThreadPoolExecutor bizExecutor;
    /**
     * Registry of connections by id; connectionOpened and connectionClosed change it while
     * lookups, selection and writes read it from other threads.
     */
    private ConcurrentHashMap<String, Connection> conns = new ConcurrentHashMap<>();
    /**
     * Shared by every call to selectOneConnection to choose among several matching connections.
     */
    private Random random = new Random();

    // control
    private volatile boolean stopFlag = false;
    /**
     * stopFlag is set at the start of close and makes queued tasks return without dispatching;
     * stopped is set only after the pool wait ends. Both are volatile so pool threads see the
     * change.
     */
    private volatile boolean stopped = false;

    /**
     * Builds the pool from the current thread and queue settings with an effectively unlimited
     * keep-alive, and starts one core thread ahead of time; the others start as tasks arrive.
     * Until this runs, bizExecutor is null and connection events skip their handler calls.
     */
    public void init() {
        this.bizExecutor = new ThreadPoolExecutor(bizQueueThreads, bizQueueThreads, Long.MAX_VALUE, TimeUnit.NANOSECONDS,
                new ArrayBlockingQueue<Runnable>(bizQueueSize));
        this.bizExecutor.prestartCoreThread();
        if (log.isInfoEnabled()) {
            log.info("[{}] SocketClient [{}] is inited!", tag, VERSION);
        }
    }

    /**
     * The order matters: stopFlag is raised before shutdown so that tasks still in the queue
     * return at the top of processBiz instead of reaching handlers. Shutdown then lets them drain,
     * and awaitTermination limits the wait to five seconds.
     */
    public void close() {
        this.stopFlag = true;
        if (log.isInfoEnabled()) {
            log.info("[{}] SocketClient is closing!", tag);
        }
        if (this.bizExecutor != null) {
            this.bizExecutor.shutdown();
            long start = System.currentTimeMillis();
            try {
                this.bizExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller; close still goes on to finish its
                // cleanup.
                Thread.currentThread().interrupt();
            }
            long span = System.currentTimeMillis() - start;
            // A drain that takes longer than 500 ms, for example 1200 ms, is logged as a warning.
            if (span > 500) {
                log.warn("[{}] SocketClient close biz executor too slow [{}ms]", tag, span);
            }
            // With the pool set to null, later connection events register or unregister the
            // connection but skip their handler notification.
            this.bizExecutor = null;
        }
        this.stopped = true;
        if (log.isInfoEnabled()) {
            log.info("[{}] SocketClient is closed!", tag);
        }
    }

    @Override
    public void connectionOpened(final Connection conn) {
        final String connId = conn.getId();
        this.conns.put(connId, conn);
        if (this.connectionHandler != null && this.bizExecutor != null) {
            try {
                this.bizExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connectionHandler.connectionOpened(conn);
                        } catch (Exception e) {
                            log.error("[{}] [{}] [{}] connectionOpened error: [{}]", tag, connId, conn.getLink(), e.getMessage(), e);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                log.error("[{}] [{}] [{}] connectionOpened biz executor error: [{}]", tag, connId, conn.getLink(), e.getMessage(), e);
            }
        }
    }

    @Override
    public void connectionClosed(final String connId) {
        Connection conn = this.conns.remove(connId);
        if (conn != null) {
            if (this.connectionHandler != null && this.bizExecutor != null) {
                try {
                    this.bizExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connectionHandler.connectionClosed(connId);
                            } catch (Exception e) {
                                log.error("[{}] [{}] [{}] connectionClosed error: [{}]", tag, connId, conn.getLink(), e.getMessage(), e);
                            }
                        }
                    });
                } catch (RejectedExecutionException e) {
                    log.error("[{}] [{}] [{}] connectionClosed biz executor error: [{}]", tag, connId, conn.getLink(), e.getMessage(), e);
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
        List<Connection> tempConns = new ArrayList<>();
        Iterator<Connection> it = this.conns.values().iterator();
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

        try {
            int idx = this.random.nextInt(tempConns.size());
            return tempConns.get(idx);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<String> getAllConnIds() {
        return IteratorUtils.toList(this.conns.keySet().iterator());
    }

    @Override
    public int getConnCount() {
        return this.conns.size();
    }

    @Override
    public void process(final String connId, final SocketPackage pkg) {
        try {
            final Connection conn = this.findConnection(connId);
            if (conn != null) {
                // 填充watch，根据队列等待时长控流
                final Context ctx = new Context(conn);
                ctx.getTimeWatch().start(TimeWatch.WATCH_ID__ALL);

                // 通知到上游，交由业务线程池处理
                byte type = pkg.getType();
                switch (type) {
                // Heartbeat packages never reach the pool or any handler.
                case SocketPackage.TYPE__HEARTBEAT:
                    // 暂时不传递
                    break;
                default:
                    try {
                        this.bizExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // BIZ measures handling alone; ALL, started before queueing,
                                    // is stopped afterwards so that it covers queue wait plus
                                    // handling.
                                    ctx.getTimeWatch().start(TimeWatch.WATCH_ID__BIZ);
                                    processBiz(ctx, pkg);
                                    ctx.getTimeWatch().stop(TimeWatch.WATCH_ID__BIZ);
                                    ctx.getTimeWatch().stop(TimeWatch.WATCH_ID__ALL);
                                } catch (Exception e) {
                                    log.error("[{}] [{}] [{}] processBiz error: [{}] - [{}] - [{}]", tag, connId, conn.getLink(), pkg, ctx, e.getMessage(), e);
                                }
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        log.error("[{}] [{}] [{}] process biz executor error: [{}] - [{}] - [{}]", tag, connId, conn.getLink(), pkg, ctx, e.getMessage(), e);
                    }
                    break;
                }
            } else {
                log.error("[{}] [{}] process error: conn is null", tag, connId);
            }
        } catch (Exception e) {
            log.error("[{}] [{}] process error: [{}] - [{}]", tag, connId, pkg, e.getMessage(), e);
        }
    }

    /**
     * Runs on a pool thread. It returns at once if close has begun or the package waited too long
     * in the queue; otherwise it dispatches on the package type. A type whose handler is unset is
     * dropped silently, and each handler's exceptions are logged here so they never reach the pool
     * thread.
     */
    private void processBiz(Context ctx, SocketPackage pkg) {
        if (this.stopFlag) {
            return;
        }

        if (this.checkAsyncQueueWaitTooLong(ctx, pkg)) {
            return;
        }

        byte type = pkg.getType();
        switch (type) {
        case SocketPackage.TYPE__HANDSHAKE:
            try {
                if (this.handshakeHandler != null) {
                    this.handshakeHandler.handlerHandshake(ctx, pkg);
                }
            } catch (Exception e) {
                log.error("[{}] [{}] [{}] handlerHandshake error: [{}] [{}] - [{}]", tag, ctx.getConnId(), ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
            }
            break;
        case SocketPackage.TYPE__KICK:
            try {
                if (this.kickHandler != null) {
                    this.kickHandler.handlerKick(ctx, pkg);
                }
            } catch (Exception e) {
                log.error("[{}] [{}] [{}] handlerKick error: [{}] [{}] - [{}]", tag, ctx.getConnId(), ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
            }
            break;
        case SocketPackage.TYPE__RESPONSE:
            try {
                if (this.responseHandler != null) {
                    this.responseHandler.handlerResponse(ctx, pkg);
                }
            } catch (Exception e) {
                log.error("[{}] [{}] [{}] handlerResponse error: [{}] [{}] - [{}]", tag, ctx.getConnId(), ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
            }
            break;
        case SocketPackage.TYPE__PUSH:
            try {
                if (this.pushHandler != null) {
                    this.pushHandler.handlerPush(ctx, pkg);
                }
            } catch (Exception e) {
                log.error("[{}] [{}] [{}] handlerPush error: [{}] [{}] - [{}]", tag, ctx.getConnId(), ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
            }
            break;
        case SocketPackage.TYPE__REQUEST:
            try {
                if (this.requestHandler != null) {
                    this.requestHandler.handlerRequest(ctx, pkg);
                }
            } catch (Exception e) {
                log.error("[{}] [{}] [{}] handlerRequest error: [{}] [{}] - [{}]", tag, ctx.getConnId(), ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
            }
            break;
        case SocketPackage.TYPE__ACK:
            try {
                if (this.ackHandler != null) {
                    // Ack handlers get only the sequence number, not the whole package.
                    this.ackHandler.handlerAck(ctx, pkg.getSeq());
                }
            } catch (Exception e) {
                log.error("[{}] [{}] [{}] handlerAck error: [{}] [{}] - [{}]", tag, ctx.getConnId(), ctx.getConn().getLink(), ctx, pkg, e.getMessage(), e);
            }
            break;
        // Heartbeats are filtered out in process, so this branch sees only types that none of the
        // cases above name.
        default:
            log.warn("[{}] [{}] [{}] processBiz ignore unknown type: [{}] [{}]", tag, ctx.getConnId(), ctx.getConn().getLink(), ctx, pkg);
            break;
        }
    }

    /**
     * 检查异步队列等待是否太长
     */
    private boolean checkAsyncQueueWaitTooLong(Context ctx, SocketPackage pkg) {
        if (this.bizQueueMaxWait < 0) {
            return false;
        }
        int wt = ctx.getTimeWatch().getTime(TimeWatch.WATCH_ID__ALL) / 1000;
        if (wt >= this.bizQueueMaxWait) {
            log.warn("[{}] [{}] [{}] biz_queue_wait_too_long: [{}] [{}] - [{}ms]", tag, ctx.getConnId(), ctx.getConn().getLink(), ctx, pkg, wt);
            return true;
        }
        return false;
    }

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

    @Override
    public void handshake(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            this.write("handshake", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] handshake error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void handshakeCallback(String connId, String remoteIpPort, SocketPackage pkg, Callback callback) {
        try {
            this.writeCallback("handshakeCallback", connId, remoteIpPort, pkg, callback);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] handshakeCallback error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public SocketPackage handshakeSync(String connId, String remoteIpPort, SocketPackage pkg, long timeout) {
        try {
            return this.writeSync("handshakeSync", connId, remoteIpPort, pkg, timeout);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] handshakeSync error: [{}] [{}ms] - [{}]", tag, connId, remoteIpPort, pkg, timeout, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void request(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            this.write("request", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] request error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void requestCallback(String connId, String remoteIpPort, SocketPackage pkg, Callback callback) {
        try {
            this.writeCallback("requestCallback", connId, remoteIpPort, pkg, callback);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] requestCallback error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public SocketPackage requestSync(String connId, String remoteIpPort, SocketPackage pkg, long timeout) {
        try {
            return this.writeSync("requestSync", connId, remoteIpPort, pkg, timeout);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] requestSync error: [{}] [{}ms] - [{}]", tag, connId, remoteIpPort, pkg, timeout, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void notify(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            this.write("notify", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] notify error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void response(String connId, String remoteIpPort, SocketPackage pkg) {
        try {
            this.write("response", connId, remoteIpPort, pkg);
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] response error: [{}] - [{}]", tag, connId, remoteIpPort, pkg, e.getMessage(), e);
        }
    }

    @Override
    public void ack(String connId, String remoteIpPort, int seq) {
        try {
            this.write("ack", connId, remoteIpPort, SocketPackage.genAck(seq));
        } catch (Exception e) {
            log.error("[{}] [{}] [{}] ack error: [{}] - [{}]", tag, connId, remoteIpPort, seq, e.getMessage(), e);
        }
    }

    /**
     * Picks the target: a non-blank connId is looked up exactly and remoteIpPort is then ignored,
     * while a blank connId falls back to a random open connection matching remoteIpPort. Returns
     * true once the package is handed to the connection, and false when no connection is found or
     * it is closed.
     */
    private boolean write(String method, String connId, String remoteIpPort, SocketPackage pkg) {
        Connection conn = null;
        if (StringUtils.isNotBlank(connId)) {
            conn = this.findConnection(connId);
        } else {
            conn = this.selectOneConnection(remoteIpPort);
        }

        if (conn != null) {
            // Lookup by id does not filter on open state, so this check is what rejects a closed
            // connection found by id.
            if (conn.isOpen()) {
                conn.write(pkg);
                return true;
            } else {
                log.error("[{}] [{}] [{}] [{}] write error: conn is not open: [{}] [{}]", tag, connId, remoteIpPort, conn.getLink(), method, pkg);
            }
        } else {
            log.error("[{}] [{}] [{}] write error: conn is null: [{}] [{}]", tag, connId, remoteIpPort, method, pkg);
        }
        return false;
    }

    /**
     * Uses the same target choice as write; the connection receives the client tag and the
     * business pool as the executor for the callback, and after close that pool reference is null.
     */
    private boolean writeCallback(String method, String connId, String remoteIpPort, SocketPackage pkg, Callback callback) {
        Connection conn = null;
        if (StringUtils.isNotBlank(connId)) {
            conn = this.findConnection(connId);
        } else {
            conn = this.selectOneConnection(remoteIpPort);
        }

        if (conn != null) {
            if (conn.isOpen()) {
                conn.writeCallback(pkg, this.tag, callback, this.bizExecutor);
                return true;
            } else {
                log.error("[{}] [{}] [{}] [{}] writeCallback error: conn is not open: [{}] [{}]", tag, connId, remoteIpPort, conn.getLink(), method, pkg);
            }
        } else {
            log.error("[{}] [{}] [{}] writeCallback error: conn is null: [{}] [{}]", tag, connId, remoteIpPort, method, pkg);
        }
        return false;
    }

    /**
     * Uses the same target choice as write, passes timeout through to the connection's writeSync
     * and returns its result, or null when no open connection is available.
     */
    private SocketPackage writeSync(String method, String connId, String remoteIpPort, SocketPackage pkg, long timeout) {
        Connection conn = null;
        if (StringUtils.isNotBlank(connId)) {
            conn = this.findConnection(connId);
        } else {
            conn = this.selectOneConnection(remoteIpPort);
        }

        if (conn != null) {
            if (conn.isOpen()) {
                return conn.writeSync(pkg, timeout);
            } else {
                log.error("[{}] [{}] [{}] [{}] writeSync error: conn is not open: [{}] [{}] [{}ms]", tag, connId, remoteIpPort, conn.getLink(), method, pkg,
                        timeout);
            }
        } else {
            log.error("[{}] [{}] [{}] writeSync error: conn is null: [{}] [{}] [{}ms]", tag, connId, remoteIpPort, method, pkg, timeout);
        }
        return null;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The thread count and queue size are read only in init, so changing them later does not alter
     * a pool that is already built.
     */
    public void setBizQueueThreads(int bizQueueThreads) {
        this.bizQueueThreads = bizQueueThreads;
    }

    public void setBizQueueSize(int bizQueueSize) {
        this.bizQueueSize = bizQueueSize;
    }

    /**
     * Read on every package, so a change applies at once; a negative value disables the queue-wait
     * check.
     */
    public void setBizQueueMaxWait(int bizQueueMaxWait) {
        this.bizQueueMaxWait = bizQueueMaxWait;
    }

    /**
     * Any handler may be left unset; for an unset handler, its connection events or packages of
     * its type are ignored without error.
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public void setHandshakeHandler(HandshakeHandler handshakeHandler) {
        this.handshakeHandler = handshakeHandler;
    }

    public void setKickHandler(KickHandler kickHandler) {
        this.kickHandler = kickHandler;
    }

    public void setResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setPushHandler(PushHandler pushHandler) {
        this.pushHandler = pushHandler;
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public void setAckHandler(AckHandler ackHandler) {
        this.ackHandler = ackHandler;
    }

}
