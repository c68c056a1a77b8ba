/*
 * Builds the same pipeline for every accepted channel: idle detection, framing by the length
 * field, SocketPackage decoding and encoding, then a new NettyServerHandler. Every channel shares
 * the values and objects given to the constructor.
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
 * The server's twin of NettyClientInitializer: the same pipeline for each accepted channel, ending
 * in a NettyServerHandler.
 */
public class NettyServerInitializer extends ChannelInitializer<SocketChannel> {

    // 最大包长度
    private int maxLength;
    // 读超时时间-秒
    private int readerIdleTimeSeconds;
    // 写超时时间-秒（触发心跳）
    private int writerIdleTimeSeconds;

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

    public NettyServerInitializer(int maxLength,
                                  int readerIdleTimeSeconds,
                                  int writerIdleTimeSeconds,
                                  ConnectionManager connectionManager,
                                  PackageProcessor packageProcessor,
                                  boolean autoAck,
                                  SeqGenerator seqGenerator,
                                  CachedData<SyncFuture> cachedData) {
        this.maxLength = maxLength;
        this.readerIdleTimeSeconds = readerIdleTimeSeconds;
        this.writerIdleTimeSeconds = writerIdleTimeSeconds;
        this.connectionManager = connectionManager;
        this.packageProcessor = packageProcessor;
        this.autoAck = autoAck;
        this.seqGenerator = seqGenerator;
        this.cachedData = cachedData;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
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
        pipeline.addLast(new NettyServerHandler(connectionManager,
                packageProcessor,
                autoAck,
                seqGenerator,
                cachedData));
    }
}
