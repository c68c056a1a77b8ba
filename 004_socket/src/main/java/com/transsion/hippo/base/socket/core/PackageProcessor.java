/*
 * Takes each incoming package together with the id of the connection it arrived on.
 */
package com.transsion.hippo.base.socket.core;

public interface PackageProcessor {

    public void process(String connId, SocketPackage pkg);

}
