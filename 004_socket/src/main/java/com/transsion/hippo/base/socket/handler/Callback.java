/*
 * Contract that receives a socket package together with the id of its connection.
 */
package com.transsion.hippo.base.socket.handler;

import com.transsion.hippo.base.socket.core.SocketPackage;

public interface Callback {

    void callback(String connId, SocketPackage socketPackage);

}
