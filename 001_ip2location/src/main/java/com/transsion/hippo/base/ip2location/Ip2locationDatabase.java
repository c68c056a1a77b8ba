/*
 * Loads quoted CSV files that map numeric IP address ranges to country, region, city and
 * optionally ISP into Guava range maps, one keyed by long for IPv4 and one keyed by BigInteger for
 * IPv6, and answers lookups from them. The setters supply file paths, cache sizes, expiry times
 * and switches, and init reads them, so they must be called before init. find picks the IPv6 or
 * IPv4 path and goes through a Caffeine loading cache when that cache is enabled, otherwise
 * calling internalFind or internalFindV6 directly. Both convert the address to a number, look up
 * the range holding it and decode the stored protobuf message into a Location. close clears the
 * maps and caches.
 */
package com.transsion.hippo.base.ip2location;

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
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ip2locationDatabase
{
	private static final Logger LOG = LoggerFactory.getLogger(Ip2locationDatabase.class);

	private static final char COMMA = ',';
	private static final char DOT = '.';
	private static final String QUOTATION = "\"";
	private static final String EMPTY = "";

	/**
	 * Reader buffer of 10 MiB characters (10 * 1024 * 1024), used for each file init opens; it is
	 * not final, but nothing shown changes it.
	 */
	private static int BUFFERED_READER_SIZE_DEFAULT = 10 * 1024 * 1024;

	/**
	 * Default entry limits for the two caches; they matter only when the matching cache is
	 * enabled.
	 */
	private static final int MAXSIZE_LOCATION_DEFAULT = 1_000_000;
	private static final int MAXSIZE_LOCATION_V6_DEFAULT = 1_000_000;

	/**
	 * Default expiry for cache entries, counted from the last access: 3600 s is one hour.
	 */
	private static final int EXPIRE_SECONDS_LOCATION_DEFAULT = 3600;
	private static final int EXPIRE_SECONDS_LOCATION_V6_DEFAULT = 3600;
	
	private int maxSizeLocation = MAXSIZE_LOCATION_DEFAULT;
	private int maxSizeLocationV6 = MAXSIZE_LOCATION_V6_DEFAULT;

	private int expireSecondsLocation = EXPIRE_SECONDS_LOCATION_DEFAULT;
	private int expireSecondsLocationV6 = EXPIRE_SECONDS_LOCATION_V6_DEFAULT;
	
	/**
	 * find and close read these on every call, so they must keep the values they had when init
	 * built or skipped the caches.
	 */
	private boolean enableLocationCache = false;
	private boolean enableLocationV6Cache = false;
	
	/**
	 * When false, init loads no IPv6 file and find sends every address, IPv6 text included, down
	 * the IPv4 path.
	 */
	private boolean enableIpV6 = false;

	/**
	 * Paths of the IPv4 files; when both are non-blank only the ISP file is loaded, and when both
	 * are blank the IPv4 map stays empty.
	 */
	private String ipCountryRegionCityIsp;
	private String ipCountryRegionCity;

	/**
	 * Paths of the IPv6 files, with the same preference for the ISP file.
	 */
	private String ipV6CountryRegionCityIsp;
	private String ipV6CountryRegionCity;
	
	/**
	 * Maps closed, inclusive numeric ranges to stored locations; each init call replaces them with
	 * new, empty maps before loading.
	 */
	private RangeMap<Long, com.transsion.hippo.base.ip2location.proto.Location> locationMap;
	private RangeMap<BigInteger, com.transsion.hippo.base.ip2location.proto.Location> locationV6Map;

	private LoadingCache<String, Location> locationCache;
	private LoadingCache<String, Location> locationV6Cache;

	private volatile boolean inited = false;

	/**
	 * Loads at most one IPv4 file and, when IPv6 is on, at most one IPv6 file, then builds the
	 * enabled caches. Every line is parsed, the first included, and errors are logged rather than
	 * thrown.
	 */
	public void init()
	{
		BufferedReader br = null;
		try
		{
			final long st = System.currentTimeMillis();
			long counter = 0L;
			long counter6 = 0L;

			locationMap = TreeRangeMap.create();
			if (StringUtils.isNotBlank(ipCountryRegionCityIsp))
			{
				br = new BufferedReader(
						new InputStreamReader(new FileInputStream(ipCountryRegionCityIsp), "UTF-8"), BUFFERED_READER_SIZE_DEFAULT);
				String line = br.readLine();
				if (line != null)
				{
					do
					{
						// splitting on quotes leaves the field values at the even indices
						String[] split = StringUtils.split(line, QUOTATION);
						// Seven quoted fields give 13 tokens, values at 0 to 12 stepping by two
						// with "," separators between them. An empty quoted field merges its
						// neighbouring separators and changes the count, so such a line is
						// skipped.
						if (split != null && split.length == 13)
						{
							com.transsion.hippo.base.ip2location.proto.Location.Builder locationBuilder = com.transsion.hippo.base.ip2location.proto.Location.newBuilder();
							locationBuilder.setCountryCode(split[4]);
							locationBuilder.setCountryName(split[6]);
							locationBuilder.setRegion(split[8]);
							locationBuilder.setCity(split[10]);
							locationBuilder.setIspName(split[12]);

							// TreeRangeMap.put overwrites whatever part of earlier ranges the new
							// range overlaps, so on overlap the later line wins. An unparsable
							// bound becomes -1. Range.closed rejects a lower bound above the
							// upper, and that line alone is skipped.
							try
							{
								locationMap.put(Range.closed(toLong(split[0], -1L), toLong(split[2], -1L)), locationBuilder.build());
							}
							catch (IllegalArgumentException e)
							{
								// reversed bounds: the line is skipped, like a line of another field count
							}
						}
						// Counts every line read, including those skipped for a wrong token count,
						// so the logged total is not the number of ranges stored.
						counter++;
					}
					while ((line = br.readLine()) != null);
				}
				br.close();
				br = null;
			}
			else if (StringUtils.isNotBlank(ipCountryRegionCity))
			{
				br = new BufferedReader(
						new InputStreamReader(new FileInputStream(ipCountryRegionCity), "UTF-8"), BUFFERED_READER_SIZE_DEFAULT);
				String line = br.readLine();
				if (line != null)
				{
					do
					{
						String[] split = StringUtils.split(line, QUOTATION);
						// Six quoted fields give 11 tokens, the same layout without the ISP name,
						// so the ISP field is left unset in the builder.
						if (split != null && split.length == 11)
						{
							com.transsion.hippo.base.ip2location.proto.Location.Builder locationBuilder = com.transsion.hippo.base.ip2location.proto.Location.newBuilder();
							locationBuilder.setCountryCode(split[4]);
							locationBuilder.setCountryName(split[6]);
							locationBuilder.setRegion(split[8]);
							locationBuilder.setCity(split[10]);

							try
							{
								locationMap.put(Range.closed(toLong(split[0], -1L), toLong(split[2], -1L)), locationBuilder.build());
							}
							catch (IllegalArgumentException e)
							{
								// reversed bounds: the line is skipped, like a line of another field count
							}
						}
						counter++;
					}
					while ((line = br.readLine()) != null);
				}
				br.close();
				br = null;
			}

			if (enableLocationCache)
			{
				// The loader is internalFind, so a cache miss runs the range lookup; Caffeine does
				// not store a null result, so an address with no location is looked up again on
				// every call.
				locationCache = Caffeine.newBuilder()
						.maximumSize(maxSizeLocation)
						.expireAfterAccess(expireSecondsLocation, TimeUnit.SECONDS)
						.recordStats()
						.build(key -> internalFind(key));
			}

			if (enableIpV6)
			{
				locationV6Map = TreeRangeMap.create();
				if (StringUtils.isNotBlank(ipV6CountryRegionCityIsp))
				{
					br = new BufferedReader(
							new InputStreamReader(new FileInputStream(ipV6CountryRegionCityIsp), "UTF-8"), BUFFERED_READER_SIZE_DEFAULT);
					String line = br.readLine();
					if (line != null)
					{
						do
						{
							String[] split = StringUtils.split(line, QUOTATION);
							// Same 13-token layout as the IPv4 ISP file, with the bounds parsed as
							// BigInteger because IPv6 values exceed 64 bits.
							if (split != null && split.length == 13)
							{
								com.transsion.hippo.base.ip2location.proto.Location.Builder locationBuilder = com.transsion.hippo.base.ip2location.proto.Location.newBuilder();
								locationBuilder.setCountryCode(split[4]);
								locationBuilder.setCountryName(split[6]);
								locationBuilder.setRegion(split[8]);
								locationBuilder.setCity(split[10]);
								locationBuilder.setIspName(split[12]);

								// Unlike toLong there is no default here. An unparsable bound
								// throws, and that line alone is skipped.
								try
								{
									locationV6Map.put(Range.closed(toBigInteger(split[0]), toBigInteger(split[2])),
											locationBuilder.build());
								}
								catch (IllegalArgumentException e)
								{
									// reversed or unparsable bounds: the line is skipped
								}
							}
							counter6++;
						}
						while ((line = br.readLine()) != null);
					}
					br.close();
					br = null;
				}
				else if (StringUtils.isNotBlank(ipV6CountryRegionCity))
				{
					br = new BufferedReader(
							new InputStreamReader(new FileInputStream(ipV6CountryRegionCity), "UTF-8"), BUFFERED_READER_SIZE_DEFAULT);
					String line = br.readLine();
					if (line != null)
					{
						do
						{
							String[] split = StringUtils.split(line, QUOTATION);
							// Same 11-token layout as the IPv4 city file.
							if (split != null && split.length == 11)
							{
								com.transsion.hippo.base.ip2location.proto.Location.Builder locationBuilder = com.transsion.hippo.base.ip2location.proto.Location.newBuilder();
								locationBuilder.setCountryCode(split[4]);
								locationBuilder.setCountryName(split[6]);
								locationBuilder.setRegion(split[8]);
								locationBuilder.setCity(split[10]);

								try
								{
									locationV6Map.put(Range.closed(toBigInteger(split[0]), toBigInteger(split[2])),
											locationBuilder.build());
								}
								catch (IllegalArgumentException e)
								{
									// reversed or unparsable bounds: the line is skipped
								}
							}
							counter6++;
						}
						while ((line = br.readLine()) != null);
					}
					br.close();
					br = null;
				}

				if (enableLocationV6Cache)
				{
					// Same settings as the IPv4 cache, with internalFindV6 as the loader.
					locationV6Cache = Caffeine.newBuilder()
							.maximumSize(maxSizeLocationV6)
							.expireAfterAccess(expireSecondsLocationV6, TimeUnit.SECONDS)
							.recordStats()
							.build(key -> internalFindV6(key));
				}
			}
			
			// Reached only when every file has loaded. Any exception above, such as a file that
			// cannot be read, leaves this false and the maps partly filled.
			inited = true;

			final long en = System.currentTimeMillis();
			if (LOG.isInfoEnabled())
			{
				LOG.info("Ip2location Database inited [{},{}][{}ms]!", counter, counter6, en - st);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so init returns normally even when a file
			// failed to load.
			LOG.error("Ip2location Database init error: [{}]", e.getMessage(), e);
		}
		finally
		{
			// A reader is still open here only when an exception broke off a read; a failure to
			// close it is ignored.
			if (br != null)
			{
				try
				{
					br.close();
					br = null;
				}
				catch (IOException e)
				{
					br = null;
				}
			}
		}
	}

	/**
	 * Empties and drops both caches and maps but leaves the flags and paths as set, so init can be
	 * called again to reload.
	 */
	public void close()
	{
		if (enableIpV6)
		{
			if (enableLocationV6Cache)
			{
				if (locationV6Cache != null)
				{
					locationV6Cache.invalidateAll();
					locationV6Cache = null;
				}
			}
			if (locationV6Map != null)
			{
				locationV6Map.clear();
				locationV6Map = null;
			}
		}

		if (enableLocationCache)
		{
			if (locationCache != null)
			{
				locationCache.invalidateAll();
				locationCache = null;
			}
		}
		if (locationMap != null)
		{
			locationMap.clear();
			locationMap = null;
		}

		inited = false;

		if (LOG.isInfoEnabled())
		{
			LOG.info("Ip2location Database closed!");
		}
	}

	/**
	 * A malformed address throws in inetAton, and an address outside every range makes decode
	 * receive null and throw. Both are caught and logged, so both give null.
	 */
	private Location internalFind(String ip)
	{
		try
		{
			return decode(locationMap.get(inetAton(ip)));
		}
		catch (Exception e)
		{
			LOG.error("Ip2location Database find error: [{}] - [{}]", ip, e.getMessage());
		}
		return null;
	}

	/**
	 * Same as internalFind for IPv6 text, which the IPAddress library turns into a 128-bit value.
	 */
	private Location internalFindV6(String ipV6)
	{
		try
		{
			return decode(locationV6Map.get(inetAtonV6(ipV6)));
		}
		catch (Exception e)
		{
			LOG.error("Ip2location Database findV6 error: [{}] - [{}]", ipV6, e.getMessage());
		}
		return null;
	}

	/**
	 * Example: with IPv6 enabled, "2001:db8::1" takes the IPv6 path. With it disabled, the same
	 * text goes to internalFind, where Long.parseLong fails and the result is null. Text that
	 * parses as neither family is not IPv6, so it also takes the IPv4 path.
	 */
	public Location find(String ip)
	{
		if (enableIpV6 && isIpV6(ip))
		{
			if (enableLocationV6Cache)
			{
				return locationV6Cache.get(ip);
			}
			else
			{
				return internalFindV6(ip);
			}
		}
		else
		{
			if (enableLocationCache)
			{
				return locationCache.get(ip);
			}
			else
			{
				return internalFind(ip);
			}
		}
	}

	/**
	 * Returns defaultValue when str is null or not a valid long.
	 */
	public static long toLong(String str, long defaultValue)
	{
		return NumberUtils.toLong(str, defaultValue);
	}

	/**
	 * Unlike toLong this has no fallback: text that is not a number throws NumberFormatException,
	 * an IllegalArgumentException, which the loader's catch handles.
	 */
	public static BigInteger toBigInteger(String str)
	{
		return NumberUtils.createBigInteger(str);
	}

	public static long inetAton(String add)
	{
		String[] segments = StringUtils.split(add, DOT);
		return Long.parseLong(segments[0]) * 16777216L
				+ Long.parseLong(segments[1]) * 65536L
				+ Long.parseLong(segments[2]) * 256L
				+ Long.parseLong(segments[3]);
	}

	/**
	 * Reverses inetAton: 16909060 gives 1, 2, 3 and 4. The first part keeps every bit above bit
	 * 23, so only values from 0 to 4294967295 map back to four parts of 0 to 255.
	 */
	public static String inetNtoa(long add)
	{
		return new StringBuilder()
				.append((add & ~0x00FFFFFFL) >> 24).append(DOT)
				.append((add & 0x00FF0000L) >> 16).append(DOT)
				.append((add & 0x0000FF00L) >> 8).append(DOT)
				.append(add & 0x000000FFL)
				.toString();
	}

	/**
	 * Text the library cannot parse as an address makes this throw, which internalFindV6 catches.
	 */
	public static BigInteger inetAtonV6(String add)
	{
		return new IPAddressString(add).getAddress().getValue();
	}

	/**
	 * Gives the normalized text of a 128-bit value, turning the output of inetAtonV6 for IPv6 text
	 * back into an address.
	 */
	public static String inetNtoaV6(BigInteger add)
	{
		return new IPv6Address(add).toNormalizedString();
	}
	
	public static boolean isIpV6(String ip)
	{
		return new IPAddressString(ip).isIPv6();
	}

	/**
	 * Copies the five text fields of the stored message into a new Location. A null argument
	 * throws NullPointerException, which is how a lookup miss reaches the callers' catch blocks.
	 */
	private static Location decode(com.transsion.hippo.base.ip2location.proto.Location locationProto)
	{
		Location location = new Location();
		location.setCountryCode(locationProto.getCountryCode());
		location.setCountryName(locationProto.getCountryName());
		location.setRegion(locationProto.getRegion());
		location.setCity(locationProto.getCity());
		location.setIspName(locationProto.getIspName());

		return location;
	}

	public int getMaxSizeLocation()
	{
		return maxSizeLocation;
	}

	/**
	 * Like the other setters, this takes effect only at the next init call, which is when the
	 * files are read and the caches built.
	 */
	public void setMaxSizeLocation(int maxSizeLocation)
	{
		this.maxSizeLocation = maxSizeLocation;
	}

	public int getMaxSizeLocationV6()
	{
		return maxSizeLocationV6;
	}

	public void setMaxSizeLocationV6(int maxSizeLocationV6)
	{
		this.maxSizeLocationV6 = maxSizeLocationV6;
	}

	public int getExpireSecondsLocation()
	{
		return expireSecondsLocation;
	}

	public void setExpireSecondsLocation(int expireSecondsLocation)
	{
		this.expireSecondsLocation = expireSecondsLocation;
	}

	public int getExpireSecondsLocationV6()
	{
		return expireSecondsLocationV6;
	}

	public void setExpireSecondsLocationV6(int expireSecondsLocationV6)
	{
		this.expireSecondsLocationV6 = expireSecondsLocationV6;
	}

	public boolean isEnableLocationCache()
	{
		return enableLocationCache;
	}

	public void setEnableLocationCache(boolean enableLocationCache)
	{
		this.enableLocationCache = enableLocationCache;
	}

	public boolean isEnableLocationV6Cache()
	{
		return enableLocationV6Cache;
	}

	public void setEnableLocationV6Cache(boolean enableLocationV6Cache)
	{
		this.enableLocationV6Cache = enableLocationV6Cache;
	}

	public boolean isEnableIpV6()
	{
		return enableIpV6;
	}

	public void setEnableIpV6(boolean enableIpV6)
	{
		this.enableIpV6 = enableIpV6;
	}

	public String getIpCountryRegionCityIsp()
	{
		return ipCountryRegionCityIsp;
	}

	public void setIpCountryRegionCityIsp(String ipCountryRegionCityIsp)
	{
		this.ipCountryRegionCityIsp = ipCountryRegionCityIsp;
	}

	public String getIpCountryRegionCity()
	{
		return ipCountryRegionCity;
	}

	public void setIpCountryRegionCity(String ipCountryRegionCity)
	{
		this.ipCountryRegionCity = ipCountryRegionCity;
	}

	public String getIpV6CountryRegionCityIsp()
	{
		return ipV6CountryRegionCityIsp;
	}

	public void setIpV6CountryRegionCityIsp(String ipV6CountryRegionCityIsp)
	{
		this.ipV6CountryRegionCityIsp = ipV6CountryRegionCityIsp;
	}

	public String getIpV6CountryRegionCity()
	{
		return ipV6CountryRegionCity;
	}

	public void setIpV6CountryRegionCity(String ipV6CountryRegionCity)
	{
		this.ipV6CountryRegionCity = ipV6CountryRegionCity;
	}

}
