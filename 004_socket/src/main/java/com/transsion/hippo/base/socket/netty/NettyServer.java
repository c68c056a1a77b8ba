/*
 * Runs a TCP server. start() builds a Netty bootstrap from the fields, binds, and keeps the
 * listening channel; stop() closes it and shuts down both event loop groups. Each accepted channel
 * is set up by a NettyServerInitializer built from these fields. The manager, processor, sequence
 * generator and cache reach every channel's handler as the same instances. The values are taken
 * when start builds the initializer, so a later setter call affects only a later start.
 */
package com.transsion.hippo.base.socket.netty;

import com.transsion.hippo.base.socket.core.ConnectionManager;
import com.transsion.hippo.base.socket.core.PackageProcessor;
import com.transsion.hippo.base.socket.core.SyncFuture;
import com.transsion.hippo.base.socket.util.CachedData;
import com.transsion.hippo.base.socket.util.SeqGenerator;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on host:port and hands every accepted channel to a NettyServerHandler. The settings must
 * be set before start().
 */
public class NettyServer {

    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);

    // 标签
    private String tag = "";
    // 监听主机，"*"为所有本地地址
    private String host = "*";
    // 监听端口
    private int port;
    // Socket缓冲区大小
    private int bufLength = 32 * 1024;
    // 最大包长度
    private int maxLength = 64 * 1024;
    // 读超时时间-秒
    private int readerIdleTimeSeconds = 300;
    // 写超时时间-秒（触发心跳）
    private int writerIdleTimeSeconds = 180;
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

    // 事件循环组
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    // 监听channel
    private Channel channel;

    /**
     * Returns once the port is bound; a failed bind throws.
     */
    public void start() {
        // The boss group only accepts, so one thread suffices; the worker group runs the accepted
        // channels' I/O with Netty's default thread count.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();
        // option sets the listening socket; SO_REUSEADDR lets the port be bound again while old
        // connections linger. childOption sets each accepted channel: keepalive, no Nagle delay,
        // bufLength for both send and receive buffers, and pooled buffers.
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_SNDBUF, bufLength)
                .childOption(ChannelOption.SO_RCVBUF, bufLength)
                .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .childHandler(new NettyServerInitializer(maxLength,
                        readerIdleTimeSeconds,
                        writerIdleTimeSeconds,
                        this.connectionManager,
                        this.packageProcessor,
                        this.autoAck,
                        this.seqGenerator,
                        this.cachedData));

        // "*" calls bind(port), which listens on every local address; any other host binds that
        // address only.
        ChannelFuture future = "*".equals(host) ? bootstrap.bind(port) : bootstrap.bind(host, port);
        // syncUninterruptibly waits for the bind and rethrows its failure. stop closes the channel
        // kept here.
        channel = future.syncUninterruptibly().channel();

        if (log.isInfoEnabled()) {
            log.info("NettyServer [{}] is started on [{}:{}]!", tag, host, port);
        }
    }

    /**
     * Closes the listening channel, then shuts both event loop groups down, which closes every
     * accepted channel.
     */
    public void stop() {
        if (channel != null) {
            // The listener closes first so no new connection is accepted while the groups shut
            // down.
            channel.close().syncUninterruptibly();
            channel = null;
        }
        // Both groups start shutting down together. Waiting on the worker group, which owns the
        // accepted connections, and then on the boss group makes stop return only after every
        // event loop thread has ended.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully().syncUninterruptibly();
        bossGroup.terminationFuture().syncUninterruptibly();
        bossGroup = null;
        workerGroup = null;

        if (log.isInfoEnabled()) {
            log.info("NettyServer [{}] is stopped on [{}:{}]!", tag, host, port);
        }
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

    public void setBufLength(int bufLength) {
        this.bufLength = bufLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setReaderIdleTimeSeconds(int readerIdleTimeSeconds) {
        this.readerIdleTimeSeconds = readerIdleTimeSeconds;
    }

    public void setWriterIdleTimeSeconds(int writerIdleTimeSeconds) {
        this.writerIdleTimeSeconds = writerIdleTimeSeconds;
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setPackageProcessor(PackageProcessor packageProcessor) {
        this.packageProcessor = packageProcessor;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    public void setSeqGenerator(SeqGenerator seqGenerator) {
        this.seqGenerator = seqGenerator;
    }

    public void setCachedData(CachedData<SyncFuture> cachedData) {
        this.cachedData = cachedData;
    }
}
