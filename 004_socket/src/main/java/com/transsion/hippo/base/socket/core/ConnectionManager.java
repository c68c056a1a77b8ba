/*
 * Keeps track of open connections by id as they open and close, and finds one by id or by remote
 * address.
 */
package com.transsion.hippo.base.socket.core;

import java.util.List;

public interface ConnectionManager {

    public void connectionOpened(Connection conn);

    public void connectionClosed(String connId);

    public Connection findConnection(String connId);

    public Connection selectOneConnection(String remoteIpPort);

    public List<String> getAllConnIds();

    public int getConnCount();

}
