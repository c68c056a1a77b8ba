/*
 * Builds and owns a client stack from plain settings, then forwards every SocketClient call to it.
 * init() creates one CachedData of SyncFuture entries and one SocketClientImpl holding the
 * handlers and business queue settings. It then starts a NettyClient for each server address,
 * connectionPerServer times over, and hands every one the same impl, sequence generator and cache.
 * The setters only store values that init() reads once, so they must run before init() to take
 * effect. Every delegating method dereferences socketClientImpl, so calling one before init() or
 * after close() throws NullPointerException.
 */
package com.transsion.hippo.base.socket;

import com.transsion.hippo.base.socket.core.SocketClientImpl;
import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.socket.core.SyncFuture;
import com.transsion.hippo.base.socket.handler.AckHandler;
import com.transsion.hippo.base.socket.handler.Callback;
import com.transsion.hippo.base.socket.handler.ConnectionHandler;
import com.transsion.hippo.base.socket.handler.HandshakeHandler;
import com.transsion.hippo.base.socket.handler.KickHandler;
import com.transsion.hippo.base.socket.handler.PushHandler;
import com.transsion.hippo.base.socket.handler.RequestHandler;
import com.transsion.hippo.base.socket.handler.ResponseHandler;
import com.transsion.hippo.base.socket.netty.NettyClient;
import com.transsion.hippo.base.socket.util.CachedData;
import com.transsion.hippo.base.socket.util.SeqGenerator;

import io.netty.util.ResourceLeakDetector;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SocketClientWrapper implements SocketClient {

    private String tag = "";
    /**
     * Comma-separated host:port list that init() splits; each entry yields connectionPerServer
     * NettyClients.
     */
    private String servers = "127.0.0.1:0";
    /**
     * 32 * 1024 = 32768, and maxLength below is 65536; both go unchanged to each NettyClient.
     */
    private int bufLength = 32 * 1024;
    private int maxLength = 64 * 1024;
    /**
     * Defaults of 300 and 180 seconds, passed per NettyClient.
     */
    private int readerIdleTimeSeconds = 5 * 60;
    private int writerIdleTimeSeconds = 3 * 60;
    private int connectTimeout = 1000;
    private boolean autoReconnect = true;
    private int autoReconnectInterval = 1000;
    /**
     * Multiplies the connection count: 3 servers with a value of 2 give 6 NettyClients.
     */
    private int connectionPerServer = 1;
    private int bizQueueThreads = 4;
    private int bizQueueSize = 10000;
    private int bizQueueMaxWait = 30000;
    private ConnectionHandler connectionHandler;
    private HandshakeHandler handshakeHandler;
    private KickHandler kickHandler;
    private ResponseHandler responseHandler;
    private PushHandler pushHandler;
    private RequestHandler requestHandler;
    private AckHandler ackHandler;
    /**
     * Copied into every NettyClient, not into the impl.
     */
    private boolean autoAck = false;
    private int cachedDataExpireSeconds = 10;
    private int cachedDataMaxSize = 100000;

    /**
     * socketClientImpl, nettyClients and cachedData stay null until init() and are reset to null
     * by close().
     */
    private SocketClientImpl socketClientImpl;
    private List<NettyClient> nettyClients;
    /**
     * Created with the wrapper, not in init(), so nextSeq() works at any time and the same
     * generator survives close() and a later init().
     */
    private SeqGenerator seqGenerator = new SeqGenerator();
    private CachedData<SyncFuture> cachedData;

    public void init() {
        if (StringUtils.isBlank(servers)) {
            throw new IllegalArgumentException("servers is null");
        }

        // Built before the NettyClients because each one is given this same instance.
        cachedData = new CachedData<>();
        cachedData.setTag(tag);
        cachedData.setExpireSeconds(cachedDataExpireSeconds);
        cachedData.setMaxSize(cachedDataMaxSize);
        cachedData.init();

        // The impl is configured and initialised before any NettyClient starts, since each client
        // gets it as both connection manager and package processor.
        socketClientImpl = new SocketClientImpl();
        socketClientImpl.setTag(tag);
        socketClientImpl.setBizQueueThreads(bizQueueThreads);
        socketClientImpl.setBizQueueSize(bizQueueSize);
        socketClientImpl.setBizQueueMaxWait(bizQueueMaxWait);
        socketClientImpl.setConnectionHandler(connectionHandler);
        socketClientImpl.setHandshakeHandler(handshakeHandler);
        socketClientImpl.setKickHandler(kickHandler);
        socketClientImpl.setResponseHandler(responseHandler);
        socketClientImpl.setPushHandler(pushHandler);
        socketClientImpl.setRequestHandler(requestHandler);
        socketClientImpl.setAckHandler(ackHandler);
        socketClientImpl.init();

        // No trimming: "a:1, b:2" gives the entry " b:2", whose host keeps the leading space.
        String[] ipPorts = servers.split(",");
        // Only a capacity hint: with "a:1,b:2" and 2 per server it is 4, but skipped entries leave
        // the list shorter.
        int count = ipPorts.length * connectionPerServer;
        nettyClients = new ArrayList<>(count);

        for (String ipPort : ipPorts) {
            String[] split = ipPort.split(":");
            // An entry with no colon or more than one, such as "host" or an IPv6 literal, is
            // skipped without error.
            if (split.length == 2) {
                String host = split[0];
                // NumberUtils.toInt returns 0 for text that is not a number, so "host:abc" yields
                // port 0 instead of failing.
                int port = NumberUtils.toInt(split[1]);

                // A connectionPerServer of zero or less creates no client for this address.
                for (int i = 0; i < connectionPerServer; i++) {
                    NettyClient nettyClient = new NettyClient();
                    nettyClient.setTag(tag);
                    nettyClient.setHost(host);
                    nettyClient.setPort(port);
                    nettyClient.setBufLength(bufLength);
                    nettyClient.setMaxLength(maxLength);
                    nettyClient.setReaderIdleTimeSeconds(readerIdleTimeSeconds);
                    nettyClient.setWriterIdleTimeSeconds(writerIdleTimeSeconds);
                    nettyClient.setConnectTimeout(connectTimeout);
                    nettyClient.setAutoReconnect(autoReconnect);
                    nettyClient.setAutoReconnectInterval(autoReconnectInterval);
                    nettyClient.setConnectionManager(socketClientImpl);
                    nettyClient.setPackageProcessor(socketClientImpl);
                    nettyClient.setAutoAck(autoAck);
                    nettyClient.setSeqGenerator(seqGenerator);
                    nettyClient.setCachedData(cachedData);
                    // A client joins the list only after start() returns; clients started before
                    // an exception stay in nettyClients, which close() still walks.
                    nettyClient.start();

                    nettyClients.add(nettyClient);
                }
            }
        }
    }

    /**
     * Safe to call again or before init(): each part is checked for null and then cleared. Order
     * is transports, then the impl they feed, then the cache they share.
     */
    public void close() {
        if (nettyClients != null) {
            for (NettyClient nettyClient : nettyClients) {
                if (nettyClient != null) {
                    nettyClient.stop();
                }
            }
            nettyClients.clear();
            nettyClients = null;
        }

        if (socketClientImpl != null) {
            socketClientImpl.close();
            socketClientImpl = null;
        }

        if (cachedData != null) {
            cachedData.close();
            cachedData = null;
        }
    }

    @Override
    public void handshake(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketClientImpl.handshake(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void handshakeCallback(String connId, String remoteIpPort, SocketPackage socketPackage, Callback handler) {
        socketClientImpl.handshakeCallback(connId, remoteIpPort, socketPackage, handler);
    }

    @Override
    public SocketPackage handshakeSync(String connId, String remoteIpPort, SocketPackage socketPackage, long timeout) {
        return socketClientImpl.handshakeSync(connId, remoteIpPort, socketPackage, timeout);
    }

    @Override
    public void request(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketClientImpl.request(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void requestCallback(String connId, String remoteIpPort, SocketPackage socketPackage, Callback handler) {
        socketClientImpl.requestCallback(connId, remoteIpPort, socketPackage, handler);
    }

    @Override
    public SocketPackage requestSync(String connId, String remoteIpPort, SocketPackage socketPackage, long timeout) {
        return socketClientImpl.requestSync(connId, remoteIpPort, socketPackage, timeout);
    }

    @Override
    public void notify(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketClientImpl.notify(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void response(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketClientImpl.response(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void ack(String connId, String remoteIpPort, int seq) {
        socketClientImpl.ack(connId, remoteIpPort, seq);
    }

    /**
     * Both connection queries delegate to the impl, so they need init() first.
     */
    public List<String> getAllConnIds() {
        return socketClientImpl.getAllConnIds();
    }

    public int getConnCount() {
        return socketClientImpl.getConnCount();
    }

    /**
     * Draws from the same generator handed to every NettyClient, so values taken here and there
     * come from one source.
     */
    public int nextSeq() {
        return seqGenerator.next();
    }

    /**
     * ResourceLeakDetector.setLevel is a static Netty setting, so this changes leak detection for
     * the whole JVM, not only this wrapper, and it works with or without init().
     */
    public void setResourceLeakDetectorLevel(ResourceLeakDetector.Level level) {
        ResourceLeakDetector.setLevel(level);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setServers(String servers) {
        this.servers = servers;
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

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setAutoReconnectInterval(int autoReconnectInterval) {
        this.autoReconnectInterval = autoReconnectInterval;
    }

    /**
     * Read only inside init(); see the multiplication on the count there.
     */
    public void setConnectionPerServer(int connectionPerServer) {
        this.connectionPerServer = connectionPerServer;
    }

    public void setBizQueueThreads(int bizQueueThreads) {
        this.bizQueueThreads = bizQueueThreads;
    }

    public void setBizQueueSize(int bizQueueSize) {
        this.bizQueueSize = bizQueueSize;
    }

    public void setBizQueueMaxWait(int bizQueueMaxWait) {
        this.bizQueueMaxWait = bizQueueMaxWait;
    }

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

    /**
     * Reaches each NettyClient at init(); changing it afterwards has no effect on running clients.
     */
    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    /**
     * These two size the shared CachedData of pending sync futures when init() builds it.
     */
    public void setCachedDataExpireSeconds(int cachedDataExpireSeconds) {
        this.cachedDataExpireSeconds = cachedDataExpireSeconds;
    }

    public void setCachedDataMaxSize(int cachedDataMaxSize) {
        this.cachedDataMaxSize = cachedDataMaxSize;
    }
}
