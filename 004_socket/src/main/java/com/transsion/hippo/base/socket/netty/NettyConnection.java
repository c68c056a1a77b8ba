package com.transsion.hippo.base.socket.netty;

import com.transsion.hippo.base.socket.core.Connection;
import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.socket.core.SyncFuture;
import com.transsion.hippo.base.socket.handler.Callback;
import com.transsion.hippo.base.socket.util.CachedData;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.net.SocketAddress;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Connection over one Netty channel, on the client or the server side. Replies to writeCallback
 * and writeSync are matched by the channel handler through the shared cache, under
 * Connection.parseRequestId(connId, pkg).
 */
public class NettyConnection implements Connection {

    private static final Logger log = LoggerFactory.getLogger(NettyConnection.class);

    private Channel channel;
    private String id;
    private String link;
    // 等待响应的同步请求
    private CachedData<SyncFuture> cachedData;

    private NettyConnection(Channel channel, String link, CachedData<SyncFuture> cachedData) {
        this.channel = channel;
        this.id = parseConnId(channel);
        this.link = link;
        this.cachedData = cachedData;
    }

    /**
     * The channel's own id, the same at every call for one channel.
     */
    public static String parseConnId(Channel channel) {
        return channel.id().asLongText();
    }

    public static NettyConnection createClientConnection(ChannelHandlerContext ctx, CachedData<SyncFuture> cachedData) {
        Channel channel = ctx.channel();
        return new NettyConnection(channel, Connection.parseClientLink(Connection.parseIpPort(channel.localAddress()),
                Connection.parseIpPort(channel.remoteAddress())), cachedData);
    }

    public static NettyConnection createServerConnection(ChannelHandlerContext ctx, CachedData<SyncFuture> cachedData) {
        Channel channel = ctx.channel();
        return new NettyConnection(channel, Connection.parseServerLink(Connection.parseIpPort(channel.localAddress()),
                Connection.parseIpPort(channel.remoteAddress())), cachedData);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public boolean isOpen() {
        return channel.isActive();
    }

    @Override
    public void write(SocketPackage pkg) {
        channel.writeAndFlush(pkg);
    }

    /**
     * The callback runs on the executor when the reply with the same seq arrives; nothing runs
     * if the cache entry expires first.
     */
    @Override
    public void writeCallback(SocketPackage pkg, String tag, Callback callback, ThreadPoolExecutor executor) {
        cachedData.put(Connection.parseRequestId(id, pkg), new SyncFuture(tag, callback, executor));
        write(pkg);
    }

    /**
     * Returns the reply with the same seq, or null when none comes within timeout ms.
     */
    @Override
    public SocketPackage writeSync(SocketPackage pkg, long timeout) {
        String requestId = Connection.parseRequestId(id, pkg);
        SyncFuture syncFuture = new SyncFuture();
        cachedData.put(requestId, syncFuture);
        write(pkg);
        try {
            return syncFuture.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.error("[{}] [{}] writeSync error: [{}] [{}ms] - [{}]", id, link, pkg, timeout, e.getMessage(), e);
            return null;
        } finally {
            // A reply has already taken the entry out; this drops the one a timeout leaves.
            cachedData.remove(requestId);
        }
    }

    @Override
    public SocketAddress getLocalAddress() {
        return channel.localAddress();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return channel.remoteAddress();
    }

    @Override
    public String getLocalIpPort() {
        return Connection.parseIpPort(channel.localAddress());
    }

    @Override
    public String getRemoteIpPort() {
        return Connection.parseIpPort(channel.remoteAddress());
    }

    @Override
    public String getClientIp() {
        return Connection.parseIp(getRemoteIpPort());
    }

    @Override
    public void close() {
        channel.close();
    }
}
