/*
 * Contract notified when a connection opens, with the connection itself, and when one closes, with
 * only its id.
 */
package com.transsion.hippo.base.socket.handler;

import com.transsion.hippo.base.socket.core.Connection;

public interface ConnectionHandler {

    void connectionOpened(Connection connection);

    void connectionClosed(String connId);

}
