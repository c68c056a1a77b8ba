/*
 * Builds and owns a server stack from plain settings, then forwards every SocketServer call to it.
 * init() creates one CachedData of SyncFuture entries, one SocketServerImpl with the handlers and
 * business queue settings, and a single NettyServer bound to host and port that uses the impl as
 * both connection manager and package processor. The sequence generator and cache are shared with
 * that NettyServer. Setters only store values read once by init(), so they must be called first.
 * The delegating methods dereference socketServerImpl and throw NullPointerException before init()
 * or after close().
 */
package com.transsion.hippo.base.socket;

import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.socket.core.SocketServerImpl;
import com.transsion.hippo.base.socket.core.SyncFuture;
import com.transsion.hippo.base.socket.handler.AckHandler;
import com.transsion.hippo.base.socket.handler.Callback;
import com.transsion.hippo.base.socket.handler.ConnectionHandler;
import com.transsion.hippo.base.socket.handler.HandshakeHandler;
import com.transsion.hippo.base.socket.handler.NotifyHandler;
import com.transsion.hippo.base.socket.handler.RequestHandler;
import com.transsion.hippo.base.socket.handler.ResponseHandler;
import com.transsion.hippo.base.socket.netty.NettyServer;
import com.transsion.hippo.base.socket.util.CachedData;
import com.transsion.hippo.base.socket.util.SeqGenerator;

import io.netty.util.ResourceLeakDetector;

import java.util.List;

public class SocketServerWrapper implements SocketServer {

    private String tag = "";
    /**
     * Default host "*" and port 0 are passed to NettyServer as they are; init() does not check
     * either.
     */
    private String host = "*";
    private int port = 0;
    /**
     * 32768 and 65536 bytes by default, copied into the NettyServer.
     */
    private int bufLength = 32 * 1024;
    private int maxLength = 64 * 1024;
    /**
     * Defaults of 300 and 180 seconds.
     */
    private int readerIdleTimeSeconds = 5 * 60;
    private int writerIdleTimeSeconds = 3 * 60;
    private int bizQueueThreads = 4;
    private int bizQueueSize = 10000;
    private int bizQueueMaxWait = 30000;
    private ConnectionHandler connectionHandler;
    private HandshakeHandler handshakeHandler;
    private RequestHandler requestHandler;
    /**
     * This side takes a NotifyHandler, where the client wrapper takes kick and push handlers
     * instead.
     */
    private NotifyHandler notifyHandler;
    private ResponseHandler responseHandler;
    private AckHandler ackHandler;
    /**
     * Given to the NettyServer only, not to the impl.
     */
    private boolean autoAck = false;
    private int cachedDataExpireSeconds = 10;
    private int cachedDataMaxSize = 100000;

    /**
     * These three stay null until init() and are set back to null by close().
     */
    private SocketServerImpl socketServerImpl;
    private NettyServer nettyServer;
    /**
     * Created with the wrapper, so nextSeq() works before init() and the same generator is reused
     * after close() and a second init().
     */
    private SeqGenerator seqGenerator = new SeqGenerator();
    private CachedData<SyncFuture> cachedData;

    /**
     * Unlike the client wrapper, no setting is validated before the stack is built.
     */
    public void init() {
        // Built first because the NettyServer is handed this same cache.
        cachedData = new CachedData<>();
        cachedData.setTag(tag);
        cachedData.setExpireSeconds(cachedDataExpireSeconds);
        cachedData.setMaxSize(cachedDataMaxSize);
        cachedData.init();

        // Configured and initialised before the NettyServer exists, because the server receives it
        // as connection manager and package processor and starts at the end of init().
        socketServerImpl = new SocketServerImpl();
        socketServerImpl.setTag(tag);
        socketServerImpl.setBizQueueThreads(bizQueueThreads);
        socketServerImpl.setBizQueueSize(bizQueueSize);
        socketServerImpl.setBizQueueMaxWait(bizQueueMaxWait);
        socketServerImpl.setConnectionHandler(connectionHandler);
        socketServerImpl.setHandshakeHandler(handshakeHandler);
        socketServerImpl.setRequestHandler(requestHandler);
        socketServerImpl.setNotifyHandler(notifyHandler);
        socketServerImpl.setResponseHandler(responseHandler);
        socketServerImpl.setAckHandler(ackHandler);
        socketServerImpl.init();

        nettyServer = new NettyServer();
        nettyServer.setTag(tag);
        nettyServer.setHost(host);
        nettyServer.setPort(port);
        nettyServer.setBufLength(bufLength);
        nettyServer.setMaxLength(maxLength);
        nettyServer.setReaderIdleTimeSeconds(readerIdleTimeSeconds);
        nettyServer.setWriterIdleTimeSeconds(writerIdleTimeSeconds);
        nettyServer.setConnectionManager(socketServerImpl);
        nettyServer.setPackageProcessor(socketServerImpl);
        nettyServer.setAutoAck(autoAck);
        nettyServer.setSeqGenerator(seqGenerator);
        nettyServer.setCachedData(cachedData);
        // Last step, after every dependency has been set.
        nettyServer.start();
    }

    /**
     * Can be called more than once or before init(), since each part is checked for null and then
     * cleared. Order is the transport, then the impl, then the cache.
     */
    public void close() {
        if (nettyServer != null) {
            nettyServer.stop();
            nettyServer = null;
        }

        if (socketServerImpl != null) {
            socketServerImpl.close();
            socketServerImpl = null;
        }

        if (cachedData != null) {
            cachedData.close();
            cachedData = null;
        }
    }

    @Override
    public void handshake(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketServerImpl.handshake(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void kick(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketServerImpl.kick(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void response(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketServerImpl.response(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void push(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketServerImpl.push(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void request(String connId, String remoteIpPort, SocketPackage socketPackage) {
        socketServerImpl.request(connId, remoteIpPort, socketPackage);
    }

    @Override
    public void requestCallback(String connId, String remoteIpPort, SocketPackage socketPackage, Callback handler) {
        socketServerImpl.requestCallback(connId, remoteIpPort, socketPackage, handler);
    }

    @Override
    public SocketPackage requestSync(String connId, String remoteIpPort, SocketPackage socketPackage, long timeout) {
        return socketServerImpl.requestSync(connId, remoteIpPort, socketPackage, timeout);
    }

    @Override
    public void ack(String connId, String remoteIpPort, int seq) {
        socketServerImpl.ack(connId, remoteIpPort, seq);
    }

    /**
     * Both connection queries go to the impl and need init() first.
     */
    public List<String> getAllConnIds() {
        return socketServerImpl.getAllConnIds();
    }

    public int getConnCount() {
        return socketServerImpl.getConnCount();
    }

    /**
     * Same generator the NettyServer was given, so both draw from one sequence.
     */
    public int nextSeq() {
        return seqGenerator.next();
    }

    /**
     * Netty's ResourceLeakDetector level is static, so this sets it for every Netty user in the
     * JVM and does not depend on init().
     */
    public void setResourceLeakDetectorLevel(ResourceLeakDetector.Level level) {
        ResourceLeakDetector.setLevel(level);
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

    /**
     * Read only when init() configures the NettyServer.
     */
    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    /**
     * These two size the CachedData of pending sync futures built in init().
     */
    public void setCachedDataExpireSeconds(int cachedDataExpireSeconds) {
        this.cachedDataExpireSeconds = cachedDataExpireSeconds;
    }

    public void setCachedDataMaxSize(int cachedDataMaxSize) {
        this.cachedDataMaxSize = cachedDataMaxSize;
    }
}
