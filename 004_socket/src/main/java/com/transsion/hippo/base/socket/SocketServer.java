/*
 * Declares what the server end can do toward a connection named by connId and its remote address:
 * answer handshakes, kick, respond, push, send requests and acknowledge a sequence number. Only
 * request offers the Callback and the timeout-bounded blocking forms.
 */
package com.transsion.hippo.base.socket;

import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.socket.handler.Callback;

public interface SocketServer {

    String VERSION = "v1.0.0 (20170315)";

    void handshake(String connId, String remoteIpPort, SocketPackage socketPackage);

    void kick(String connId, String remoteIpPort, SocketPackage socketPackage);

    void response(String connId, String remoteIpPort, SocketPackage socketPackage);

    void push(String connId, String remoteIpPort, SocketPackage socketPackage);

    void request(String connId, String remoteIpPort, SocketPackage socketPackage);

    void requestCallback(String connId, String remoteIpPort, SocketPackage socketPackage, Callback handler);

    SocketPackage requestSync(String connId, String remoteIpPort, SocketPackage socketPackage, long timeout);

    void ack(String connId, String remoteIpPort, int seq);
}
