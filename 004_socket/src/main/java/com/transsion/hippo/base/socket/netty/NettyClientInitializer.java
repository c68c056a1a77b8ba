/*
 * Builds the pipeline of each new client channel: idle detection, length-based framing, package
 * decoding, package encoding and the business handler. Inbound bytes pass through the idle
 * handler, frame decoder and package decoder before reaching NettyClientHandler. The handler's
 * ctx.writeAndFlush travels from its own position toward the head, so the encoder has to sit
 * before it for heartbeats and acks to be encoded. All settings and shared objects are fixed when
 * NettyClient.start creates this initializer.
 */
package com.transsion.hippo.base.socket.netty;

import com.transsion.hippo.base.socket.core.ConnectionManager;
import com.transsion.hippo.base.socket.core.PackageProcessor;
import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.socket.core.SyncFuture;
import com.transsion.hippo.base.socket.util.CachedData;
import com.transsion.hippo.base.socket.util.SeqGenerator;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

/**
 * One instance serves every channel the bootstrap creates, so each channel gets a new handler but
 * the same shared objects.
 */
public class NettyClientInitializer extends ChannelInitializer<SocketChannel> {

    // 最大包长度
    private int maxLength;
    // 读超时时间-秒
    private int readerIdleTimeSeconds;
    // 写超时时间-秒（触发心跳）
    private int writerIdleTimeSeconds;

    /**
     * Passed to each handler so channel events can start and stop the client's reconnect timer.
     */
    private NettyClient nettyClient;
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

    /**
     * Values are copied into fields, so a NettyClient setter called after start does not affect
     * channels this bootstrap opens later.
     */
    public NettyClientInitializer(int maxLength,
                                  int readerIdleTimeSeconds,
                                  int writerIdleTimeSeconds,
                                  NettyClient nettyClient,
                                  ConnectionManager connectionManager,
                                  PackageProcessor packageProcessor,
                                  boolean autoAck,
                                  SeqGenerator seqGenerator,
                                  CachedData<SyncFuture> cachedData) {
        this.maxLength = maxLength;
        this.readerIdleTimeSeconds = readerIdleTimeSeconds;
        this.writerIdleTimeSeconds = writerIdleTimeSeconds;
        this.nettyClient = nettyClient;
        this.connectionManager = connectionManager;
        this.packageProcessor = packageProcessor;
        this.autoAck = autoAck;
        this.seqGenerator = seqGenerator;
        this.cachedData = cachedData;
    }

    /**
     * Framing uses lengthAdjustment 0 and strips no bytes: the length counts only the bytes after
     * the 3-byte field, which ends at the 8-byte header, and the full frame including header
     * reaches SocketPackageDecoder. Example: a length value of 100 gives a 108-byte frame; frames
     * over HEAD_LENGTH plus maxLength are rejected with an exception that ends in exceptionCaught.
     */
    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // IdleStateHandler comes first so any inbound bytes, even a partial frame, reset the
        // reader timer and every outbound write resets the writer timer.
        ChannelPipeline pipeline = ch.pipeline();
        // 心跳处理
        pipeline.addLast(new IdleStateHandler(
                readerIdleTimeSeconds,
                writerIdleTimeSeconds,
                0L,
                TimeUnit.SECONDS));
        // 按长度字段拆包：包头8字节，长度字段在偏移5处，占3字节
        pipeline.addLast(new LengthFieldBasedFrameDecoder(SocketPackage.HEAD_LENGTH + maxLength,
                5,
                3,
                0,
                0));
        // 包解码
        pipeline.addLast(new SocketPackageDecoder(maxLength));
        // 包编码
        pipeline.addLast(new SocketPackageEncoder(maxLength));
        // 自定义业务处理
        pipeline.addLast(new NettyClientHandler(nettyClient,
                connectionManager,
                packageProcessor,
                autoAck,
                seqGenerator,
                cachedData));
    }
}
