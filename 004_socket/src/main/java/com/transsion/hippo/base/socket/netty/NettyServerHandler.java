/*
 * Handles decoded packages on one accepted channel. channelRead0 first acks when autoAck is on,
 * then offers a response to the shared cache of waiting requests, and passes anything unclaimed to
 * the package processor. Activation builds a NettyConnection and registers it; deactivation
 * reports the channel id. Idle events from the IdleStateHandler ahead in the pipeline close a
 * silent peer or send a heartbeat.
 */
package com.transsion.hippo.base.socket.netty;

import com.transsion.hippo.base.socket.core.Connection;
import com.transsion.hippo.base.socket.core.ConnectionManager;
import com.transsion.hippo.base.socket.core.PackageProcessor;
import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.socket.core.SyncFuture;
import com.transsion.hippo.base.socket.util.CachedData;
import com.transsion.hippo.base.socket.util.SeqGenerator;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per accepted channel, the server's twin of NettyClientHandler: it sends acks,
 * completes the server's waiting requests, sends heartbeats, and reports open and close to the
 * manager. A closed connection is not reconnected.
 */
public class NettyServerHandler extends SimpleChannelInboundHandler<SocketPackage> {

    private static final Logger log = LoggerFactory.getLogger(NettyServerHandler.class);

    private ConnectionManager connectionManager;
    private PackageProcessor packageProcessor;

    private boolean autoAck = false;
    private SeqGenerator seqGenerator;
    private CachedData<SyncFuture> cachedData;

    public NettyServerHandler(ConnectionManager connectionManager,
                              PackageProcessor packageProcessor,
                              boolean autoAck,
                              SeqGenerator seqGenerator,
                              CachedData<SyncFuture> cachedData) {
        this.connectionManager = connectionManager;
        this.packageProcessor = packageProcessor;
        this.autoAck = autoAck;
        this.seqGenerator = seqGenerator;
        this.cachedData = cachedData;
    }

    private static String parseLink(Channel channel) {
        return Connection.parseServerLink(Connection.parseIpPort(channel.localAddress()),
                Connection.parseIpPort(channel.remoteAddress()));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, SocketPackage msg) throws Exception {
        // The id is the same value NettyConnection.getId gives, so request ids built here match
        // the ones writeSync and writeCallback stored for this connection.
        String connId = NettyConnection.parseConnId(ctx.channel());
        if (log.isDebugEnabled()) {
            log.debug("[{}] [{}] channelRead0: [{}]", connId, parseLink(ctx.channel()), msg);
        }

        // 自动应答（心跳包、应答包不应答）
        byte type = msg.getType();
        // Heartbeats and acks get no ack, so two peers with autoAck on never ack each other's acks
        // endlessly. The ack echoes the received seq and goes out before the package is processed.
        if (autoAck
                && type != SocketPackage.TYPE__HEARTBEAT
                && type != SocketPackage.TYPE__ACK) {
            ctx.writeAndFlush(SocketPackage.genAck(msg.getSeq()));
        }

        // Rpc Response（先匹配服务端等待中的请求）
        if (type == SocketPackage.TYPE__RESPONSE) {
            // remove, not get, so one response completes at most one waiting request. With no
            // entry, because none waited or it expired, the response falls through to the
            // processor like any other package.
            SyncFuture syncFuture = cachedData.remove(Connection.parseRequestId(connId, msg));
            if (syncFuture != null) {
                syncFuture.setResponse(connId, msg);
                return;
            }
        }

        // 包处理
        packageProcessor.process(connId, msg);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // super runs first so the event keeps moving along the pipeline before the connection is
        // registered.
        super.channelActive(ctx);
        // 创建连接并管理
        Connection conn = NettyConnection.createServerConnection(ctx, cachedData);
        if (log.isDebugEnabled()) {
            log.debug("[{}] [{}] channelActive", conn.getId(), conn.getLink());
        }
        connectionManager.connectionOpened(conn);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // The handler keeps no connection object, so the id is rebuilt from the channel; it equals
        // the id the connection reported on activation.
        String connId = NettyConnection.parseConnId(ctx.channel());
        if (log.isDebugEnabled()) {
            log.debug("[{}] [{}] channelInactive", connId, parseLink(ctx.channel()));
        }
        // 关闭连接并管理
        connectionManager.connectionClosed(connId);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        // Any other user event is only passed on by super.
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            String connId = NettyConnection.parseConnId(ctx.channel());
            // READER_IDLE > disconnect
            if (IdleState.READER_IDLE.equals(state)) {
                if (log.isDebugEnabled()) {
                    log.debug("[{}] [{}] READER_IDLE: close it!", connId, parseLink(ctx.channel()));
                }
                // Closing fires channelInactive, which reports the connection closed.
                ctx.close();
            }
            // WRITER_IDLE > heartbeat
            else if (IdleState.WRITER_IDLE.equals(state)) {
                // The heartbeat's seq comes from the generator shared by every channel of the
                // server.
                int seq = seqGenerator.next();
                if (log.isDebugEnabled()) {
                    log.debug("[{}] [{}] WRITER_IDLE: send heartbeat: [{}]", connId, parseLink(ctx.channel()), seq);
                }
                ctx.writeAndFlush(SocketPackage.genHeartbeat(seq));
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Any pipeline exception, such as a frame the decoder rejects, is logged and ends the
        // channel.
        log.error("[{}] [{}] exceptionCaught: [{}]", NettyConnection.parseConnId(ctx.channel()), parseLink(ctx.channel()),
                cause.getMessage(), cause);
        // 会自动做ChannelInactive
        ctx.close();
    }
}
