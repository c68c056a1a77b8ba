/*
 * Tests IpbDatabase with temporary files: a base file mapping IPv4 ranges to a code, a base6 file
 * for IPv6, a region file keyed by that code, and a blacklist. database() writes all four. Each
 * test then calls init, queries, and closes. Several tests change settings and call init again on
 * the same instance.
 */
package com.transsion.hippo.base.ipb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IpbDatabaseTest {

    /**
     * Each row covers the 256 addresses of 1.0.N.x and carries one code, so 1.0.N.1 selects row N.
     * The leading BOM checks that the first line still parses.
     */
    private static final String BASE = "\uFEFF1.0.0.0,1.0.0.255,GD\n"
            + "1.0.1.0,1.0.1.255,XJ\n"
            + "1.0.2.0,1.0.2.255,CN\n"
            + "1.0.3.0,1.0.3.255,CNM\n"
            + "1.0.4.0,1.0.4.255,WW\n"
            + "1.0.5.0,1.0.5.255,UN\n"
            + "1.0.6.0,1.0.6.255,BJ\n"
            + "1.0.7.0,1.0.7.255,ZZ\n";
    /**
     * Holds a row for every code in BASE except ZZ. The names decide the types asserted in
     * regionTypeFollowsTheNameSuffix.
     */
    private static final String REGION = "\uFEFFGD,440000,广东省\n"
            + "XJ,650000,新疆维吾尔自治区\n"
            + "CN,100000,中国\n"
            + "CNM,100000,中国大陆\n"
            + "WW,000000,全球\n"
            + "UN,000000,NULL\n"
            + "BJ,110000,北京市\n";

    @TempDir
    Path dir;

    private String file(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    private IpbDatabase database() throws IOException {
        IpbDatabase db = new IpbDatabase();
        db.setBase(file("base.txt", BASE));
        db.setBaseV6(file("base6.txt", "2001:db8::,2001:db8::ffff,GD\n"));
        db.setRegion(file("region.txt", REGION));
        // Puts a BOM before the first entry and a leading space before the second;
        // blacklistMatchesWholeLinesOnly relies on both.
        db.setBlack(file("black.txt", "\uFEFF6.6.6.6\n 7.7.7.7\n"));
        return db;
    }

    @Test
    void findJoinsBaseAndRegion() throws IOException {
        IpbDatabase db = database();
        db.init();
        Region region = db.find("1.0.0.9");
        assertEquals("GD", region.getCountry());
        assertEquals("440000", region.getProvinceCode());
        assertEquals("广东省", region.getProvinceName());
        assertEquals(3, region.getType());
        assertNull(db.find("9.9.9.9"));
        assertNull(db.find("not-an-ip"));
        db.close();

        // a malformed address or a reversed range skips only its own line
        db.setEnableIpV6(true);
        db.setBase(file("base.txt", "1.0.0,1.0.0.255,GD\n1.0.9.255,1.0.9.0,GD\n" + BASE.substring(1)));
        db.setBaseV6(file("base6.txt", "2001:db8::zz,2001:db8::ffff,GD\n2001:db8::,2001:db8::ffff,GD\n"));
        db.init();
        assertEquals("GD", db.find("1.0.0.9").getCountry());
        assertEquals("GD", db.find("2001:db8::1").getCountry());
        assertTrue(db.inBlack("6.6.6.6"));
        db.close();
    }

    @Test
    void regionTypeFollowsTheNameSuffix() throws IOException {
        IpbDatabase db = database();
        db.init();
        assertEquals(3, db.find("1.0.1.1").getType());
        assertEquals(2, db.find("1.0.2.1").getType());
        assertEquals(2, db.find("1.0.3.1").getType());
        assertEquals(1, db.find("1.0.4.1").getType());
        assertEquals(0, db.find("1.0.5.1").getType());
        // The BJ row, named 北京市 with neither suffix, and the ZZ code, absent from the region file,
        // both give null.
        assertNull(db.find("1.0.6.1"));
        assertNull(db.find("1.0.7.1"));
        db.close();
    }

    @Test
    void ipV6IsFoundOnlyWithEnableIpV6() throws IOException {
        IpbDatabase db = database();
        db.init();
        assertNull(db.find("2001:db8::1"));
        db.close();

        db.setEnableIpV6(true);
        db.init();
        assertEquals("广东省", db.find("2001:db8::1").getProvinceName());
        assertNull(db.find("2001:db9::1"));
        db.close();
    }

    @Test
    void blacklistMatchesWholeLinesOnly() throws IOException {
        IpbDatabase db = database();
        db.init();
        assertTrue(db.inBlack("6.6.6.6"));
        assertTrue(db.inBlack(" 7.7.7.7"));
        assertFalse(db.inBlack("7.7.7.7"));
        assertFalse(db.inBlack("6.6.6.66"));
        db.close();
    }

    @Test
    void cachesGiveTheSameAnswersAndStats() throws IOException {
        IpbDatabase db = database();
        db.setEnableIpV6(true);
        db.init();
        // With both caches off, both stats accessors return null.
        assertNull(db.baseCacheStats());
        assertNull(db.baseV6CacheStats());
        db.close();

        db.setEnableBaseCache(true);
        db.setEnableBaseV6Cache(true);
        db.init();
        // Every lookup runs twice so the second pass can come from the caches. The stats must then
        // contain hitCount=1 for each cache, and the assertion message prints the full stats.
        for (int i = 0; i < 2; i++) {
            assertEquals("广东省", db.find("1.0.0.1").getProvinceName());
            assertEquals("广东省", db.find("2001:db8::1").getProvinceName());
            assertNull(db.find("1.0.7.1"));
        }
        assertNotNull(db.baseCacheStats());
        assertTrue(db.baseCacheStats().contains("hitCount=1"), db.baseCacheStats());
        assertTrue(db.baseV6CacheStats().contains("hitCount=1"), db.baseV6CacheStats());
        db.close();
    }

    @Test
    void conversionsAndClose() throws IOException {
        assertEquals(16777217L, IpbDatabase.inetAton("1.0.0.1"));
        assertEquals("255.1.0.1", IpbDatabase.inetNtoa(IpbDatabase.inetAton("255.1.0.1")));
        BigInteger v6 = IpbDatabase.inetAtonV6("2001:db8::1");
        assertEquals("2001:db8:0:0:0:0:0:1", IpbDatabase.inetNtoaV6(v6));
        assertTrue(IpbDatabase.isIpV6("::1"));
        assertFalse(IpbDatabase.isIpV6("1.0.0.1"));

        IpbDatabase db = database();
        db.init();
        db.close();
        // After close, find returns null.
        assertNull(db.find("1.0.0.1"));
    }
}
