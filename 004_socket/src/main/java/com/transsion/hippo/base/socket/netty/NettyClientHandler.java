/*
 * Last stage of each client channel pipeline, receiving decoded SocketPackages and connection
 * lifecycle events. A read may first send an automatic ack, then offers responses and handshakes
 * to the synchronous request waiting on them, matched by request id, and hands everything else to
 * the PackageProcessor. Activation registers a Connection with the ConnectionManager and stops the
 * client's reconnect timer; deactivation unregisters it by id and starts the timer. Idle events
 * close a channel with no inbound data or send a heartbeat when outbound traffic goes quiet.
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
 * One instance per channel, created by NettyClientInitializer, while nettyClient,
 * connectionManager, packageProcessor, seqGenerator and cachedData are shared by all channels of
 * the same client.
 */
public class NettyClientHandler extends SimpleChannelInboundHandler<SocketPackage> {

    private static final Logger log = LoggerFactory.getLogger(NettyClientHandler.class);

    private NettyClient nettyClient;
    private ConnectionManager connectionManager;
    private PackageProcessor packageProcessor;

    private boolean autoAck = false;
    private SeqGenerator seqGenerator;
    private CachedData<SyncFuture> cachedData;

    public NettyClientHandler(NettyClient nettyClient,
                              ConnectionManager connectionManager,
                              PackageProcessor packageProcessor,
                              boolean autoAck,
                              SeqGenerator seqGenerator,
                              CachedData<SyncFuture> cachedData) {
        this.nettyClient = nettyClient;
        this.connectionManager = connectionManager;
        this.packageProcessor = packageProcessor;
        this.autoAck = autoAck;
        this.seqGenerator = seqGenerator;
        this.cachedData = cachedData;
    }

    /**
     * connId and link are derived from the channel on each read rather than stored in the handler.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, SocketPackage msg) throws Exception {
        Channel channel = ctx.channel();
        String connId = NettyConnection.parseConnId(channel);
        String link = Connection.parseClientLink(Connection.parseIpPort(channel.localAddress()),
                Connection.parseIpPort(channel.remoteAddress()));
        // log
        if (log.isDebugEnabled()) {
            log.debug("[{}] [{}] channelRead0: [{}]", connId, link, msg);
        }

        // 自动应答（类型2、3的包不应答）
        byte type = msg.getType();
        // Heartbeats and acks are never acked, so two auto-acking peers do not answer each other's
        // acks. The ack reuses the received sequence number, e.g. a package with seq 42 gets
        // genAck(42), and it is sent even when a waiting request consumes the package below.
        if (autoAck
                && type != SocketPackage.TYPE__HEARTBEAT
                && type != SocketPackage.TYPE__ACK) {
            int seq = msg.getSeq();
            // log
            if (log.isDebugEnabled()) {
                log.debug("[{}] [{}] send ack: [{}]", connId, link, seq);
            }
            // send ack
            ctx.writeAndFlush(SocketPackage.genAck(seq));
        }

        // Rpc Response（类型18、1的包先匹配等待中的同步请求）
        if (type == SocketPackage.TYPE__RESPONSE
                || type == SocketPackage.TYPE__HANDSHAKE) {
            // remove both finds and clears the waiting request, so a response completes its
            // SyncFuture at most once; a duplicate or late response finds nothing and falls
            // through to packageProcessor.
            String requestId = Connection.parseRequestId(connId, msg);
            SyncFuture syncFuture = cachedData.remove(requestId);
            if (syncFuture != null) {
                syncFuture.setResponse(connId, msg);
                // Returning keeps a matched response from also reaching packageProcessor.
                return;
            }
        }

        // 包处理
        packageProcessor.process(connId, msg);
    }

    /**
     * Passes cachedData to the new Connection, the same map that channelRead0 takes waiting
     * requests from.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // 创建连接并管理
        Connection conn = NettyConnection.createClientConnection(ctx, cachedData);
        if (log.isDebugEnabled()) {
            log.debug("[{}] [{}] channelActive", conn.getId(), conn.getLink());
        }
        connectionManager.connectionOpened(conn);
        // stop reconnect
        nettyClient.stopReconnect();
    }

    /**
     * Runs for any close, whether by the server, a reader idle timeout, an exception or stop;
     * startReconnect itself declines to schedule when stopFlag is set or autoReconnect is off.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Connection info
        Channel channel = ctx.channel();
        String connId = NettyConnection.parseConnId(channel);
        String link = Connection.parseClientLink(Connection.parseIpPort(channel.localAddress()),
                Connection.parseIpPort(channel.remoteAddress()));
        if (log.isDebugEnabled()) {
            log.debug("[{}] [{}] channelInactive", connId, link);
        }
        // 关闭连接并管理
        connectionManager.connectionClosed(connId);
        // start reconnect
        nettyClient.startReconnect();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        // Connection info
        Channel channel = ctx.channel();
        String connId = NettyConnection.parseConnId(channel);
        String link = Connection.parseClientLink(Connection.parseIpPort(channel.localAddress()),
                Connection.parseIpPort(channel.remoteAddress()));
        // 超时处理
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            IdleState state = event.state();
            // READER_IDLE > disconnect
            if (IdleState.READER_IDLE.equals(state)) {
                if (log.isDebugEnabled()) {
                    log.debug("[{}] [{}] READER_IDLE: close it!", connId, link);
                }
                ctx.close();
            }
            // WRITER_IDLE > heartbeat
            else if (IdleState.WRITER_IDLE.equals(state)) {
                int seq = seqGenerator.next();
                if (log.isDebugEnabled()) {
                    log.debug("[{}] [{}] WRITER_IDLE: send heartbeat: [{}]", connId, link, seq);
                }
                ctx.writeAndFlush(SocketPackage.genHeartbeat(seq));
            }
            // NOT IMPLEMENT
            else if (IdleState.ALL_IDLE.equals(state)) {
                if (log.isDebugEnabled()) {
                    log.debug("[{}] [{}] ALL_IDLE", connId, link);
                }
            }
        }

    }

    /**
     * The exception is logged and not passed on; closing the channel triggers channelInactive,
     * which unregisters the connection and schedules a reconnect.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Connection info
        Channel channel = ctx.channel();
        String connId = NettyConnection.parseConnId(channel);
        String link = Connection.parseClientLink(Connection.parseIpPort(channel.localAddress()),
                Connection.parseIpPort(channel.remoteAddress()));
        // log
        log.error("[{}] [{}] exceptionCaught: [{}]", connId, link, cause.getMessage(), cause);
        // 会自动做ChannelInactive
        ctx.close();
    }

}
