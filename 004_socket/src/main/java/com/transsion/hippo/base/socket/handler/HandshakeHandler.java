/*
 * Contract for handling a handshake package, given the package and the context it arrived on.
 */
package com.transsion.hippo.base.socket.handler;

import com.transsion.hippo.base.socket.core.Context;
import com.transsion.hippo.base.socket.core.SocketPackage;

public interface HandshakeHandler {

    void handlerHandshake(Context context, SocketPackage socketPackage);

}
