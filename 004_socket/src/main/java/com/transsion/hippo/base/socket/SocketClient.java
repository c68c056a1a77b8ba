/*
 * Declares what the client end of a socket link can do toward a connection named by connId and its
 * remote address: send handshakes, requests and notifications, answer with responses, and
 * acknowledge a sequence number. Handshake and request each come in three forms: no reply
 * handling, a Callback, or a blocking call bounded by a timeout that returns a SocketPackage.
 */
package com.transsion.hippo.base.socket;

import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.socket.handler.Callback;

public interface SocketClient {

    String VERSION = "v1.0.0 (20170315)";

    void handshake(String connId, String remoteIpPort, SocketPackage socketPackage);

    void handshakeCallback(String connId, String remoteIpPort, SocketPackage socketPackage, Callback handler);

    SocketPackage handshakeSync(String connId, String remoteIpPort, SocketPackage socketPackage, long timeout);

    void request(String connId, String remoteIpPort, SocketPackage socketPackage);

    void requestCallback(String connId, String remoteIpPort, SocketPackage socketPackage, Callback handler);

    SocketPackage requestSync(String connId, String remoteIpPort, SocketPackage socketPackage, long timeout);

    void notify(String connId, String remoteIpPort, SocketPackage socketPackage);

    void response(String connId, String remoteIpPort, SocketPackage socketPackage);

    /**
     * Unlike the other calls it carries no package, only the sequence number being acknowledged.
     */
    void ack(String connId, String remoteIpPort, int seq);
}
