/*
 * Describes one socket link: its id, a link label, whether it is open, three ways to send a
 * package (plain, with a callback run on a given executor, and blocking with a timeout), its local
 * and remote addresses, and close. Static helpers turn socket addresses into "ip:port" text, test
 * and split that text, and build link labels and request ids.
 */
package com.transsion.hippo.base.socket.core;

import com.transsion.hippo.base.socket.handler.Callback;

import java.net.SocketAddress;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;

public interface Connection {

    public String getId();

    public String getLink();

    public boolean isOpen();

    public void write(SocketPackage pkg);

    public void writeCallback(SocketPackage pkg, String tag, Callback callback, ThreadPoolExecutor executor);

    public SocketPackage writeSync(SocketPackage pkg, long timeout);

    public SocketAddress getLocalAddress();

    public SocketAddress getRemoteAddress();

    public String getLocalIpPort();

    public String getRemoteIpPort();

    public String getClientIp();

    public void close();

    public static String parseIpPort(SocketAddress socketAddress) {
        String ipPort = socketAddress.toString();
        int p = ipPort.indexOf("/");
        if (p >= 0) {
            ipPort = ipPort.substring(p + 1);
        }
        return ipPort;
    }

    /**
     * An IPv6 address has a port only in the bracketed form "[ip]:port"; a bare IPv6 address is an
     * ip.
     */
    public static boolean isIpPort(String ipPort) {
        return ipPort.contains("]:") || (ipPort.contains(":") && ipPort.indexOf(":") == ipPort.lastIndexOf(":"));
    }

    /**
     * The ip before the last colon, so "[0:0:0:0:0:0:0:1]:5000" gives "0:0:0:0:0:0:0:1".
     */
    public static String parseIp(String ipPort) {
        int p = ipPort.lastIndexOf(":");
        if (p >= 0) {
            return StringUtils.strip(ipPort.substring(0, p), "[]");
        }
        return ipPort;
    }

    /**
     * The arrow points from the remote side to the local side, so a server link reads
     * "local<-remote".
     */
    public static String parseServerLink(String localIpPort, String remoteIpPort) {
        return localIpPort + "<-" + remoteIpPort;
    }

    /**
     * The arrow points outward, so a client link reads "local->remote".
     */
    public static String parseClientLink(String localIpPort, String remoteIpPort) {
        return localIpPort + "->" + remoteIpPort;
    }

    /**
     * Joins the connection id and the package sequence, so connection "c1" with seq 7 gives
     * "c1:7".
     */
    public static String parseRequestId(String connId, SocketPackage pkg) {
        return connId + ":" + pkg.getSeq();
    }

}
