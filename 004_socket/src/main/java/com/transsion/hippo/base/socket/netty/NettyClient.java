/*
 * Runs a single reconnecting TCP client on Netty. start builds an event loop group and a bootstrap
 * whose per-channel pipeline comes from NettyClientInitializer, then calls connect, which opens a
 * channel asynchronously and records its channel, connId and link when the attempt succeeds. A
 * failed connect, and NettyClientHandler's channelInactive, call startReconnect, which runs one
 * timer that retries connect until a channel is open; channelActive stops that timer. Most
 * settings are read only in start, so a setter called afterwards takes effect on the next start,
 * while host and port are read on every connect.
 */
package com.transsion.hippo.base.socket.netty;

import com.transsion.hippo.base.socket.core.Connection;
import com.transsion.hippo.base.socket.core.ConnectionManager;
import com.transsion.hippo.base.socket.core.PackageProcessor;
import com.transsion.hippo.base.socket.core.SyncFuture;
import com.transsion.hippo.base.socket.util.CachedData;
import com.transsion.hippo.base.socket.util.SeqGenerator;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClient {

    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    // 标签
    private String tag = "";
    // 服务器主机
    private String host = "127.0.0.1";
    // 服务器端口
    private int port;
    // Socket缓冲区大小
    private int bufLength = 32 * 1024;
    // 最大包长度
    private int maxLength = 64 * 1024;
    // 读超时时间-秒
    private int readerIdleTimeSeconds = 300;
    // 写超时时间-秒（触发心跳）
    private int writerIdleTimeSeconds = 180;
    // 连接超时时间-毫秒
    private int connectTimeout = 1000;
    // 自动重连
    private boolean autoReconnect = true;
    // 自动重连间隔-毫秒
    private int autoReconnectInterval = 1000;
    // 连接池管理
    private ConnectionManager connectionManager;
    // 包处理
    private PackageProcessor packageProcessor;

    // 自动应答
    private boolean autoAck = false;
    // incr的序列生成器
    private SeqGenerator seqGenerator;
    // 等待响应的同步请求
    private CachedData<SyncFuture> cachedData;

    // 可用否
    private boolean isAlive = false;
    // 自动重连次数
    private long autoReconnectTimes = 0;
    // 事件循环组
    private EventLoopGroup group;
    // bootstrap
    private Bootstrap bootstrap;
    // channel
    private Channel channel;
    // connId
    private String connId;
    // link
    private String link;
    // 定时器（启停客户端的重连机制）
    private Timer timer;

    /**
     * Held by connect and disconnect only while they check checkAlive and start the asynchronous
     * operation; the listeners that later update channel, connId and link run on the event loop,
     * outside this lock.
     */
    private Lock lock = new ReentrantLock(false);
    /**
     * Set by stop and cleared by start; startReconnect checks it, so a connect failure or channel
     * close that arrives during or after stop does not schedule a new retry timer. Volatile
     * because Netty and timer threads read it.
     */
    private volatile boolean stopFlag = false;

    /**
     * Each call builds a new group and bootstrap, so start after stop gives a fresh client. stop
     * clears seqGenerator, so after a restart a new SeqGenerator is created here even if one was
     * set earlier.
     */
    public void start() {
        // reset
        this.stopFlag = false;
        // init
        if (this.seqGenerator == null) {
            this.seqGenerator = new SeqGenerator();
        }
        // nioEventLoopGroup
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        // TCP_NODELAY sends small packages without Nagle delay; CONNECT_TIMEOUT_MILLIS bounds each
        // attempt. The initializer gets the shared connectionManager, packageProcessor,
        // seqGenerator and cachedData, so every channel this bootstrap opens uses the same
        // instances.
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_SNDBUF, bufLength)
                .option(ChannelOption.SO_RCVBUF, bufLength)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
                .handler(new LoggingHandler(LogLevel.INFO))
                .handler(new NettyClientInitializer(maxLength,
                        readerIdleTimeSeconds,
                        writerIdleTimeSeconds,
                        this,
                        this.connectionManager,
                        this.packageProcessor,
                        this.autoAck,
                        this.seqGenerator,
                        this.cachedData));

        // connect
        connect();

        if (log.isInfoEnabled()) {
            log.info("NettyClient [{}] is started to [{}:{}]!", tag, host, port);
        }
    }

    /**
     * Order matters: stopFlag is set first so the channelInactive caused by disconnect cannot
     * start a timer, then any running timer is cancelled, then the channel is closed. Requires a
     * prior start, since group is only assigned there and would be null here otherwise.
     */
    public void stop() {
        // reset
        this.stopFlag = true;
        // stopReconnect
        stopReconnect();
        // disconnect
        disconnect();
        // shutdown
        group.shutdownGracefully().syncUninterruptibly();
        group = null;
        bootstrap = null;
        channel = null;
        connId = null;
        link = null;
        seqGenerator = null;
        // state
        isAlive = false;

        if (log.isInfoEnabled()) {
            log.info("NettyClient [{}] is stopped from [{}:{}]!", tag, host, port);
        }
    }

    /**
     * Does nothing when checkAlive already sees an open channel. The method returns as soon as the
     * attempt is started; the listener later stores the new channel's state, or on failure starts
     * the reconnect timer.
     */
    public void connect() {
        lock.lock();
        try {
            if (!checkAlive()) {
                // Uses host and port as they are at call time, so setHost or setPort apply to the
                // next attempt, including timer retries.
                bootstrap.connect(host, port).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (future.isSuccess()) {
                            channel = future.channel();
                            connId = NettyConnection.parseConnId(channel);
                            link = Connection.parseClientLink(Connection.parseIpPort(channel.localAddress()),
                                    Connection.parseIpPort(channel.remoteAddress()));
                            isAlive = true;// isActive // channelActive
                            if (log.isInfoEnabled()) {
                                log.info("[{}] [{}] [{}] channel is connected to [{}:{}]!", tag, connId, link, host, port);
                            }
                        } else {
                            // A cancelled attempt is only logged and schedules no retry; any other
                            // failure, such as a refused connection or a connect timeout, starts
                            // the reconnect timer.
                            if (future.isCancelled()) {
                                log.warn("[{}] channel is cancelled connect to [{}:{}][{}]", tag, host, port, autoReconnectTimes);
                            } else {
                                log.error("[{}] channel can't connect to [{}:{}][{}] [{}]", tag, host, port, autoReconnectTimes, future.cause().getMessage());
                                startReconnect();
                            }
                        }
                    }
                });
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only acts when the channel is open. The fields are cleared in the listener once the
     * disconnect completes, so checkAlive can still report true right after this returns.
     */
    public void disconnect() {
        lock.lock();
        try {
            if (checkAlive()) {
                channel.disconnect().addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        // On success the channel state is cleared; on failure or cancellation
                        // channel, connId and link keep their values.
                        if (future.isSuccess()) {
                            isAlive = false;// isNotActive // channelInactive
                            if (log.isInfoEnabled()) {
                                log.info("[{}] [{}] [{}] channel is disconnected from [{}:{}]!", tag, connId, link, host, port);
                            }
                            channel = null;
                            connId = null;
                            link = null;
                        } else {
                            if (future.isCancelled()) {
                                log.warn("[{}] [{}] [{}] channel is cancelled disconnect from [{}:{}][{}]", tag, connId, link, host, port, autoReconnectTimes);
                            } else {
                                log.error("[{}] [{}] [{}] channel can't disconnect from [{}:{}] [{}]", tag, connId, link, host, port, future.cause().getMessage());
                            }
                        }
                    }
                });
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Synchronized with stopReconnect so at most one timer exists; nothing is scheduled when
     * autoReconnect is off, stop has set stopFlag, or a timer already runs, so repeated failures
     * and close events share one timer. With defaults the first retry runs after 1000 ms, then
     * every 1000 + 1000 = 2000 ms, each tick adding one to autoReconnectTimes.
     */
    public synchronized void startReconnect() {
        // client config and status
        if (autoReconnect) {
            if (!stopFlag) {
                if (timer == null) {
                    // A Timer made with the no-argument constructor runs a non-daemon thread,
                    // which keeps the JVM running until stopReconnect cancels it.
                    timer = new Timer();// not Timer instanceof DaemonThread
                    // The period adds connectTimeout to the interval, giving each attempt time to
                    // succeed or fail before the next tick starts another.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // run
                            if (!checkAlive()) {
                                autoReconnectTimes++;
                                connect();
                            } else {
                                stopReconnect();
                            }
                        }
                    }, autoReconnectInterval, connectTimeout + autoReconnectInterval);
                    if (log.isInfoEnabled()) {
                        log.info("[{}] channel start reconnect to [{}:{}]!", tag, host, port);
                    }
                }
            }
        }
    }

    /**
     * Cancels the timer and resets the attempt counter to zero; does nothing when no timer runs.
     * It is also called from inside the timer's own task.
     */
    public synchronized void stopReconnect() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            autoReconnectTimes = 0;
            if (log.isInfoEnabled()) {
                log.info("[{}] channel stop reconnect to [{}:{}]!", tag, host, port);
            }
        }
    }

    /**
     * Recomputes isAlive from the channel rather than trusting the flag set by the listeners: true
     * only when a channel exists and is open. It updates the stored flag as a side effect.
     */
    public boolean checkAlive() {
        if (channel != null && channel.isOpen()) {
            isAlive = true;
        } else {
            isAlive = false;
        }
        return isAlive;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Used for both the send and receive socket buffers; read only in start.
     */
    public void setBufLength(int bufLength) {
        this.bufLength = bufLength;
    }

    /**
     * Largest accepted body length; the frame decoder allows this plus the header.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Seconds without inbound data before the handler closes the channel.
     */
    public void setReaderIdleTimeSeconds(int readerIdleTimeSeconds) {
        this.readerIdleTimeSeconds = readerIdleTimeSeconds;
    }

    /**
     * Seconds without outbound data before the handler sends a heartbeat.
     */
    public void setWriterIdleTimeSeconds(int writerIdleTimeSeconds) {
        this.writerIdleTimeSeconds = writerIdleTimeSeconds;
    }

    /**
     * Bounds each connect attempt and is also added to the reconnect period.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setAutoReconnectInterval(int autoReconnectInterval) {
        this.autoReconnectInterval = autoReconnectInterval;
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setPackageProcessor(PackageProcessor packageProcessor) {
        this.packageProcessor = packageProcessor;
    }

    /**
     * When true, the handler acks each received package except heartbeats and acks.
     */
    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    public void setSeqGenerator(SeqGenerator seqGenerator) {
        this.seqGenerator = seqGenerator;
    }

    public void setCachedData(CachedData<SyncFuture> cachedData) {
        this.cachedData = cachedData;
    }

    /**
     * Returns the last stored flag without checking the channel; checkAlive gives a current
     * answer.
     */
    public boolean isAlive() {
        return isAlive;
    }

    /**
     * Number of timer ticks that tried connect since the current timer started; reset to 0 when
     * the timer is cancelled.
     */
    public long getAutoReconnectTimes() {
        return autoReconnectTimes;
    }
}
