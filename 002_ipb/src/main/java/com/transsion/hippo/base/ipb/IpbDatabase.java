/*
 * Builds an in-memory lookup from IP addresses to regions, plus an IP blacklist, out of four text
 * files. init reads the IPv4 ranges into a range map keyed by numeric address and, if enabled, the
 * IPv6 ranges into a second map. It then reads the region file into a cache keyed by the code that
 * the range maps hold, and the blacklist into a cache of lines. find turns an address into a
 * number, takes the code of the range that contains it and resolves that code through the region
 * cache, optionally behind a loading cache keyed by the raw address string. Configuration must be
 * set before init, and after close lookups need a fresh init.
 */
package com.transsion.hippo.base.ipb;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import inet.ipaddr.IPAddressString;
import inet.ipaddr.ipv6.IPv6Address;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPB数据库
 * <p>
 * 提供IP地址和地理位置的对应关系,提供IP黑名单
 * </p>
 * <p>
 * 查询效率 ：<br>
 * 使用Google Guava RangeMap ,IPV4底库及地区库查询效率为O(log N) ,可启用底库缓存；<br>
 * IPV6底库查询效率为O(log N) ,可启用Caffeine缓存以提高查询速度；<br>
 * 黑名单使用 Caffeine cache ,查询效率为 O(1) ;
 * </p>
 * <p>
 * 数据来源 ：<br>
 * IPV4与IPV6底库数据格式:ip起始,ip结束,国家;<br>
 * 地区库数据格式:国家,省行政编号,省行政名称;<br>
 * 黑名单数据格式:ip1\nip2...;<br>
 * </p>
 *
 */
public class IpbDatabase {

    private static final Logger log = LoggerFactory.getLogger(IpbDatabase.class);

    /** 逗号 */
    private static final char COMMA = ',';
    /** 点号 */
    private static final char DOT = '.';

    //默认值-
    /** 默认的IPV4底库缓存大小 */
    private static final int MAXSIZE_BASE_DEFAULT = 1000000;
    /** 默认的IPV6底库缓存大小 */
    private static final int MAXSIZE_BASE_V6_DEFAULT = 1000000;
    /** 默认的地区库缓存大小 */
    private static final int MAXSIZE_REGION_DEFAULT = 10000;
    /** 默认的黑名单缓存大小 */
    private static final int MAXSIZE_BLACK_DEFAULT = 10000000;

    /** 默认失效时间-IPV4底库缓存 */
    private static final int EXPIRE_SECONDS_BASE_DEFAULT = 3600;
    /** 默认失效时间-IPV6底库缓存 */
    private static final int EXPIRE_SECONDS_BASE_V6_DEFAULT = 3600;

    //可配置项-
    /** 可配-IPV4底库缓存大小 */
    private int maxSizeBase = MAXSIZE_BASE_DEFAULT;
    /** 可配-IPV6底库缓存大小 */
    private int maxSizeBaseV6 = MAXSIZE_BASE_V6_DEFAULT;
    /** 可配-地区库缓存大小 */
    private int maxSizeRegion = MAXSIZE_REGION_DEFAULT;
    /** 可配-黑名单缓存大小 */
    private int maxSizeBlack = MAXSIZE_BLACK_DEFAULT;

    /**  可配-IPV4底库缓存失效时间-秒 */
    private int expireSecondsBase = EXPIRE_SECONDS_BASE_DEFAULT;
    /**  可配-IPV6底库缓存失效时间-秒 */
    private int expireSecondsBaseV6 = EXPIRE_SECONDS_BASE_V6_DEFAULT;
    
    /** 可配-启用IPV4底库缓存 */
    private boolean enableBaseCache = false;
    /** 可配-启用IPV6底库缓存 */
    private boolean enableBaseV6Cache = false;
    /** 可配-启用IPV6功能 */
    private boolean enableIpV6 = false;

    /** 可配-IPV4底库文件路径 */
    private String base;
    /** 可配-IPV6底库文件路径 */
    private String baseV6;
    /** 可配-地区库文件路径 */
    private String region;
    /** 可配-黑名单文件路径 */
    private String black;
    
    //内存数据库相关-
    /** 底库：IPV4底库区间数据结构 */
    private RangeMap<Long, String> baseMap;
    /** 底库：IPV6底库区间数据结构 */
    private RangeMap<BigInteger, String> baseV6Map;
    /** 底库：IPV4底库缓存 */
    private LoadingCache<String, Region> baseCache;
    /** 底库：IPV6底库缓存 */
    private LoadingCache<String, Region> baseV6Cache;
    
    /** 地区库缓存 */
    private Cache<String, Region> regionCache;
    /** 黑名单库缓存 */
    private Cache<String, Boolean> blackCache;

    /** 初始化状态标志 */
    private volatile boolean inited = false;

    /**
     * 初始化地理位置数据库
     */
    public void init() {
        // One reader variable is reused for all four files, so the finally block can close
        // whichever file was open when an exception stopped loading.
        BufferedReader br = null;
        try {
            //IPV4底库数据结构初始化
            baseMap = TreeRangeMap.create();
            //加载IPV4底库至数据结构
            if (StringUtils.isNotBlank(base)) {
                // A blank path skips loading and leaves the map empty. A path that cannot be
                // opened throws, and the outer catch ends the whole init there.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(base), "UTF-8"));

                // Only the first line can carry the UTF-8 byte order mark, so it is stripped once
                // before the loop. An empty file leaves the map empty.
                String line = br.readLine();
                if (line != null) {
                    if (line.startsWith("\uFEFF")) {
                        //有些文本编辑器（utf-8有签名）在utf-8文件首部添加了一个utf-8的签名【\uFEFF】，如果不去除会出现乱码
                        line = line.replace("\uFEFF", "");
                    }
                    do {
                        // StringUtils.split treats runs of commas as one separator and drops empty
                        // fields. So a line with an empty field yields fewer than three parts and
                        // is ignored, as is any line with more than three.
                        String[] split = StringUtils.split(line, COMMA);
                        if (split != null && split.length == 3) {
                            // Range.closed rejects start > end with an exception, and a malformed
                            // address throws in inetAton; either skips this line only. A later
                            // range overlapping an earlier one overwrites only the overlapping part.
                            try {
                                baseMap.put(Range.closed(
                                        inetAton(split[0]),
                                        inetAton(split[1])),
                                        split[2]);
                            } catch (RuntimeException e) {
                                // 格式错误的行跳过
                            }
                        }
                        line = br.readLine();
                    } while (line != null);
                }
                // Clearing the variable after closing keeps the finally block from closing this
                // reader a second time.
                br.close();
                br = null;
            }
            //IPV4底库缓存初始化（加载策略）
            if (enableBaseCache) {
                // On a miss the loader calls internalFind, so each entry holds the Region resolved
                // at that moment. An entry is dropped after expireSecondsBase seconds without a
                // read, or when the size bound is reached. A null result from the loader is not
                // stored, so failed lookups are recomputed on every call.
                baseCache = Caffeine.newBuilder()
                        .maximumSize(maxSizeBase)
                        .expireAfterAccess(expireSecondsBase, TimeUnit.SECONDS)
                        .recordStats()
                        .build(key -> internalFind(key));
            }
            //在启用IPV6时,才加载底库V6
            if (enableIpV6) {
                //IPV6底库数据结构初始化
                baseV6Map = TreeRangeMap.create();
                //加载IPV6底库至数据结构
                if (StringUtils.isNotBlank(baseV6)) {
                    // This block runs only when enableIpV6 is set, and otherwise baseV6Map and
                    // baseV6Cache stay null. find routes to them only while that flag is true. The
                    // file is read like the IPv4 one, with the same byte order mark handling, and
                    // the optional cache that follows mirrors the IPv4 cache but calls
                    // internalFindV6.
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(baseV6), "UTF-8"));

                    String line = br.readLine();
                    if (line != null) {
                        if (line.startsWith("\uFEFF")) {
                            //有些文本编辑器（utf-8有签名）在utf-8文件首部添加了一个utf-8的签名【\uFEFF】，如果不去除会出现乱码
                            line = line.replace("\uFEFF", "");
                        }
                        do {
                            String[] split = StringUtils.split(line, COMMA);
                            // This uses the same three-field filter as the IPv4 file. An
                            // unparsable address makes inetAtonV6 throw and the line is skipped by
                            // the catch. A start above the end is rejected by Range.closed, and an
                            // overlapping range overwrites only the overlapping part.
                            if (split != null && split.length == 3) {
                                try {
                                    baseV6Map.put(Range.closed(
                                            inetAtonV6(split[0]),
                                            inetAtonV6(split[1])),
                                            split[2]);
                                } catch (RuntimeException e) {
                                    // 格式错误的行跳过
                                }
                            }
                            line = br.readLine();
                        } while (line != null);
                    }
                    br.close();
                    br = null;
                }
                //是否开启IPV6缓存（加载策略）
                if (enableBaseV6Cache) {
                    //IPV6底库缓存初始化
                    baseV6Cache = Caffeine.newBuilder()
                            .maximumSize(maxSizeBaseV6)
                            .expireAfterAccess(expireSecondsBaseV6, TimeUnit.SECONDS)
                            .recordStats()
                            .build(key -> internalFindV6(key));
                }
            }

            //地区库缓存初始化
            regionCache = Caffeine.newBuilder()
                    .maximumSize(maxSizeRegion)
                    .recordStats()
                    .build();
            // The region cache has a size bound but no expiry. The lookup methods read it with
            // getIfPresent, so a code whose entry is missing or evicted resolves to null rather
            // than being reloaded.
            if (StringUtils.isNotBlank(region)) {
                // Read as UTF-8 like the two base files, whatever the platform charset.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(region), "UTF-8"));

                String line = br.readLine();
                if (line != null) {
                    if (line.startsWith("\uFEFF")) {
                        //有些文本编辑器（utf-8有签名）在utf-8文件首部添加了一个utf-8的签名【\uFEFF】，如果不去除会出现乱码
                        line = line.replace("\uFEFF", "");
                    }
                    do {
                        String[] split = StringUtils.split(line, COMMA);
                        // The key is the first field, matching the code stored as the third field
                        // of the base files. A repeated code overwrites the earlier entry.
                        if (split != null && split.length == 3) {
                            // 地区类型: 3-省/自治区, 2-中国, 1-全球, 0-未知
                            if (split[2].endsWith("省") || split[2].endsWith("自治区")) {
                                // Types are picked by the suffix of the name in the third field,
                                // tested in this order; for example, a name ending in 省 gets type
                                // 3.
                                regionCache.put(split[0], new Region(split[0], split[1], split[2], 3));
                            } else if (split[2].endsWith("中国") || split[2].endsWith("中国大陆")) {
                                // The two tests are separate because 中国大陆 does not end with 中国.
                                regionCache.put(split[0], new Region(split[0], split[1], split[2], 2));
                            } else if (split[2].endsWith("全球")) {
                                regionCache.put(split[0], new Region(split[0], split[1], split[2], 1));
                            } else if (split[2].endsWith("NULL")) {
                                // Lines whose name ends with none of the listed suffixes are not
                                // stored, so addresses mapped to their code resolve to null.
                                regionCache.put(split[0], new Region(split[0], split[1], split[2], 0));
                            }
                        }
                        line = br.readLine();
                    } while (line != null);
                }
                br.close();
                br = null;
            }

            //黑名单缓存初始化
            blackCache = Caffeine.newBuilder()
                    .maximumSize(maxSizeBlack)
                    .recordStats()
                    .build();
            // Each line, including an empty one, is stored verbatim with no trimming. So inBlack
            // matches only identical text, and surrounding spaces become part of the key.
            if (StringUtils.isNotBlank(black)) {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(black), "UTF-8"));

                String line = br.readLine();
                if (line != null) {
                    if (line.startsWith("\uFEFF")) {
                        //有些文本编辑器（utf-8有签名）在utf-8文件首部添加了一个utf-8的签名【\uFEFF】，如果不去除会出现乱码
                        line = line.replace("\uFEFF", "");
                    }
                    do {
                        blackCache.put(line, true);
                        line = br.readLine();
                    } while (line != null);
                }
                br.close();
                br = null;
            }

            // inited becomes true only when all four stages finish. An exception in any stage
            // skips the remaining stages, is logged below, and leaves inited false with only the
            // structures built so far.
            inited = true;
            if (log.isInfoEnabled()) {
                log.info("Ipb Database inited!");
            }
        } catch (Exception e) {
            log.error("Ipb Database init error: [{}]", e.getMessage(), e);
        } finally {
            // The reader is still open here only when an exception interrupted reading a file. A
            // failure while closing it is ignored.
            if (br != null) {
                try {
                    br.close();
                    br = null;
                } catch (IOException e) {
                    br = null;
                }
            }
        }
    }

    /**
     * 关闭服务
     */
    public void close() {
        // Each structure is emptied and then dropped. The IPv6 structures and the IPv4 cache are
        // guarded by the same flags init used, and the null checks cover an init that stopped
        // partway.
        if (blackCache != null) {
            blackCache.invalidateAll();
            blackCache = null;
        }
        if (regionCache != null) {
            regionCache.invalidateAll();
            regionCache = null;
        }
        if (enableIpV6) {
            if (enableBaseV6Cache && baseV6Cache != null) {
                baseV6Cache.invalidateAll();
                baseV6Cache = null;
            }
            if (baseV6Map != null) {
                baseV6Map.clear();
                baseV6Map = null;
            }
        }
        if (enableBaseCache && baseCache != null) {
            baseCache.invalidateAll();
            baseCache = null;
        }
        if (baseMap != null) {
            baseMap.clear();
            baseMap = null;
        }
        // Every structure has now been dropped, so init must run again before further lookups.
        inited = false;
        if (log.isInfoEnabled()) {
            log.info("Ipb Database closed!");
        }
    }

    /**
     * 获得IP地址所属国家或地区
     * <p>
     * 查询失败返回 null 
     * </p>
     * 
     * @param ip IPV4地址
     */
    private Region internalFind(String ip) {
        try {
            String code = baseMap.get(inetAton(ip));
            if (StringUtils.isBlank(code)) {
                return null;
            }
            
            return regionCache.getIfPresent(code);
        } catch (Exception e) {
            // A malformed address, such as one with fewer than four dotted parts, throws in
            // inetAton and ends up here as a logged null.
            log.error("Ipb Database find error: [{}] - [{}]", ip, e.getMessage());
            return null;
        }
    }

    /**
     * 获得IP地址所属国家或地区
     * <p>
     * 查询失败返回 null 
     * </p>
     * 
     * @param ipV6 IPV6地址
     */
    private Region internalFindV6(String ipV6) {
        try {
            // This is the same two-step lookup as internalFind, keyed by the 128-bit value from
            // inetAtonV6, with the same null results.
            String code = baseV6Map.get(inetAtonV6(ipV6));
            if (StringUtils.isBlank(code)) {
                return null;
            }
            
            return regionCache.getIfPresent(code);
        } catch (Exception e) {
            log.error("Ipb Database findV6 error: [{}] - [{}]", ipV6, e.getMessage());
            return null;
        }
    }

    /**
     * 获得IP地址所属国家或地区
     * <p>
     * IPV4与IPV6均支持Cache
     * </p>
     * 
     * @param ip IP地址
     * @return 查询失败返回 null 
     */
    public Region find(String ip) {
        // A string takes the IPv6 path only when IPv6 is enabled and the string parses as IPv6.
        // Every other string, including invalid ones, is treated as IPv4, where IPv6 text without
        // dots throws in inetAton and yields null.
        if (enableIpV6 && isIpV6(ip)) {
            if (enableBaseV6Cache) {
                // Cache keys are raw strings, so different spellings of one address, such as ::1
                // and 0:0:0:0:0:0:0:1, are loaded and stored separately.
                return baseV6Cache.get(ip);
            } else {
                return internalFindV6(ip);
            }
        } else {
            if (enableBaseCache) {
                return baseCache.get(ip);
            } else {
                return internalFind(ip);
            }
        }
    }

    /**
     * 判断IP是否在黑名单中
     * 
     * @param ip IP地址
     */
    public boolean inBlack(String ip) {
        // The stored value is always true, so presence alone decides the result.
        return blackCache.getIfPresent(ip) != null;
    }
    
    /**
     * 获得底库缓存统计
     */
    public String baseCacheStats() {
        // Returns null when the cache is disabled. Otherwise the counters are filled because the
        // cache was built with recordStats.
        if (enableBaseCache) {
            return baseCache.stats().toString();
        } else {
            return null;
        }
    }
    
    /**
     * 获得IPV6底库缓存统计
     */
    public String baseV6CacheStats() {
        // Both flags are checked because init builds this cache only when IPv6 is also enabled.
        if (enableIpV6 && enableBaseV6Cache) {
            return baseV6Cache.stats().toString();
        } else {
            return null;
        }
    }

    /*ip与long互相转换*/

    /**
     * 将ipV4地址转换为long
     *
     * @param add ip地址
     * @return long
     */
    public static long inetAton(String add) {
        String[] segments = StringUtils.split(add, DOT);
        return Long.parseLong(segments[0]) * 16777216L + Long.parseLong(segments[1]) * 65536L + Long.parseLong(segments[2]) * 256L + Long
                .parseLong(segments[3]);
    }

    /**
     * 将long转换为ipV4地址
     *
     * @param add long值
     * @return ip地址
     */
    public static String inetNtoa(long add) {
        // Each byte is masked out and shifted down. The int masks are sign-extended to long, which
        // leaves the low 32 bits intact, so a value from inetAton between 0 and 4294967295
        // round-trips; for example, 3232235786 gives 192.168.1.10.
        return new StringBuilder().
                append((add & 0xFF000000) >> 24).
                append(DOT).
                append((add & 0x00FF0000) >> 16).
                append(DOT).
                append((add & 0x0000FF00) >> 8).
                append(DOT).
                append(add & 0x000000FF)
                .toString();
    }

    /**
     * 将IpV6地址转换为大整数
     *
     * @param add ip地址
     * @return BigInteger
     */
    public static BigInteger inetAtonV6(String add) {
        // Parsing goes through the IPAddress library, so compressed and full forms of the same
        // address give the same 128-bit number. An unparsable string makes this throw, and the
        // lookup methods catch that.
        return new IPAddressString(add).getAddress().getValue();
    }

    /**
     * 将大整数转为ipV6地址
     *
     * @param add 大整数值
     * @return String
     */
    public static String inetNtoaV6(BigInteger add) {
        return new IPv6Address(add).toNormalizedString();
    }

    /**
     * 判断给定地址是否是IPV6地址
     * @param ip IP地址
     */
    public static boolean isIpV6(String ip) {
        // Returns false for IPv4 and for strings that are not valid addresses, which find then
        // handles as IPv4.
        return new IPAddressString(ip).isIPv6();
    }

    /**
     * The sizes, expiry times, paths and enable flags are read by init, so they must be set before
     * it runs. The enable flags are also read again by find, close and the stats methods.
     */
    public int getMaxSizeBase() {
        return maxSizeBase;
    }
    public void setMaxSizeBase(int maxSizeBase) {
        this.maxSizeBase = maxSizeBase;
    }
    public int getMaxSizeBaseV6() {
        return maxSizeBaseV6;
    }
    public void setMaxSizeBaseV6(int maxSizeBaseV6) {
        this.maxSizeBaseV6 = maxSizeBaseV6;
    }
    public int getMaxSizeRegion() {
        return maxSizeRegion;
    }
    public void setMaxSizeRegion(int maxSizeRegion) {
        this.maxSizeRegion = maxSizeRegion;
    }
    public int getMaxSizeBlack() {
        return maxSizeBlack;
    }
    public void setMaxSizeBlack(int maxSizeBlack) {
        this.maxSizeBlack = maxSizeBlack;
    }
    public int getExpireSecondsBase() {
        return expireSecondsBase;
    }
    public void setExpireSecondsBase(int expireSecondsBase) {
        this.expireSecondsBase = expireSecondsBase;
    }
    public int getExpireSecondsBaseV6() {
        return expireSecondsBaseV6;
    }
    public void setExpireSecondsBaseV6(int expireSecondsBaseV6) {
        this.expireSecondsBaseV6 = expireSecondsBaseV6;
    }
    public boolean isEnableBaseCache() {
        return enableBaseCache;
    }
    public void setEnableBaseCache(boolean enableBaseCache) {
        this.enableBaseCache = enableBaseCache;
    }
    public boolean isEnableBaseV6Cache() {
        return enableBaseV6Cache;
    }
    public void setEnableBaseV6Cache(boolean enableBaseV6Cache) {
        this.enableBaseV6Cache = enableBaseV6Cache;
    }
    public boolean isEnableIpV6() {
        return enableIpV6;
    }
    public void setEnableIpV6(boolean enableIpV6) {
        this.enableIpV6 = enableIpV6;
    }
    public String getBase() {
        return base;
    }
    public void setBase(String base) {
        this.base = base;
    }
    public String getBaseV6() {
        return baseV6;
    }
    public void setBaseV6(String baseV6) {
        this.baseV6 = baseV6;
    }
    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }
    public String getBlack() {
        return black;
    }
    public void setBlack(String black) {
        this.black = black;
    }
}
