/*
 * The wrappers and both databases are configured through setters, must be started with init before
 * use, and are each closed before the next part runs.
 */
package com.transsion.hippo.base.example;

import com.transsion.hippo.base.ip2location.Ip2locationDatabase;
import com.transsion.hippo.base.ip2location.Location;
import com.transsion.hippo.base.ipb.IpbDatabase;
import com.transsion.hippo.base.ipb.Region;
import com.transsion.hippo.base.socket.SocketClientWrapper;
import com.transsion.hippo.base.socket.SocketServerWrapper;
import com.transsion.hippo.base.socket.core.SocketPackage;
import com.transsion.hippo.base.util.SignHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Uses the library as a caller does: an upper-casing request server and its client on 127.0.0.1,
 * both IP lookups and the blacklist over the small files beside this class, and an MD5 digest.
 * Arguments: a text (default "hello") and an IP address (default "192.0.2.1").
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "hello";
        String ip = args.length > 1 ? args[1] : "192.0.2.1";

        // Binding port 0 on loopback picks a free port, which is released so the server can bind
        // it.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        SocketServerWrapper server = new SocketServerWrapper();
        server.setHost("127.0.0.1");
        server.setPort(port);
        // The response keeps the request's seq, which is how requestSync matches it to the
        // request.
        server.setRequestHandler((ctx, pkg) -> server.response(ctx.getConnId(), null,
                new SocketPackage(SocketPackage.TYPE__RESPONSE, pkg.getSeq(), body(pkg).toUpperCase().getBytes(StandardCharsets.UTF_8))));
        server.init();

        SocketClientWrapper client = new SocketClientWrapper();
        client.setServers("127.0.0.1:" + port);
        client.init();
        // Waits up to about five seconds, 100 × 50 ms, for the client to connect, and goes on
        // either way.
        for (int i = 0; i < 100 && client.getConnCount() == 0; i++) {
            Thread.sleep(50);
        }
        SocketPackage reply = client.requestSync(null, null,
                new SocketPackage(SocketPackage.TYPE__REQUEST, client.nextSeq(), text.getBytes(StandardCharsets.UTF_8)), 3000);
        // A null reply, for example after the 3000 ms timeout, prints as "reply: null".
        System.out.println("reply: " + (reply == null ? null : body(reply)));
        client.close();
        server.close();

        Ip2locationDatabase ip2location = new Ip2locationDatabase();
        ip2location.setIpCountryRegionCityIsp(data("ip2location-isp.csv"));
        ip2location.init();
        // An IP that is not found gives null, printed as is.
        Location location = ip2location.find(ip);
        System.out.println("ip2location: " + (location == null ? null : String.join(", ", location.getCountryCode(),
                location.getCountryName(), location.getRegion(), location.getCity(), location.getIspName())));
        ip2location.close();

        IpbDatabase ipb = new IpbDatabase();
        ipb.setBase(data("ipb-base.txt"));
        ipb.setRegion(data("ipb-region.txt"));
        ipb.setBlack(data("ipb-black.txt"));
        ipb.init();
        Region region = ipb.find(ip);
        System.out.println("ipb: " + (region == null ? null : String.join(", ", region.getCountry(),
                region.getProvinceCode(), region.getProvinceName(), "type " + region.getType())));
        System.out.println("in black: " + ipb.inBlack(ip));
        ipb.close();

        System.out.println("md5: " + SignHelper.md5(text));
    }

    private static String body(SocketPackage pkg) {
        return pkg.getBody() == null ? "" : pkg.getBody().toString(StandardCharsets.UTF_8);
    }

    /**
     * The database setters take file paths, so the classpath resource is turned into a path; this
     * needs the resource to be a file on disk, since Paths.get cannot open a URI inside a jar.
     */
    private static String data(String name) throws Exception {
        return Paths.get(Example.class.getResource("/" + name).toURI()).toString();
    }
}
