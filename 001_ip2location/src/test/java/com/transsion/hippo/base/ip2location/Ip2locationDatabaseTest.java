/*
 * Exercises Ip2locationDatabase through CSV files written to a temporary directory. Each test sets
 * file paths and flags, calls init, checks find, then calls close. Several tests reuse one
 * instance and change settings between close and a new init. Together they pin down which file is
 * read, which lines are skipped, the IPv6 switch, the caches, and the static address conversions.
 */
package com.transsion.hippo.base.ip2location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ip2locationDatabaseTest
{
	private static final String ISP = "\"16777216\",\"16777471\",\"US\",\"United States\",\"California\",\"Los Angeles\",\"Isp A\"\n";
	/**
	 * Covers the same range in six fields, the city layout with no ISP column.
	 */
	private static final String CITY = "\"16777216\",\"16777471\",\"JP\",\"Japan\",\"Tokyo\",\"Tokyo\"\n";
	/**
	 * The start is 2001:db8::, as conversionsAndClose asserts, and the end is 65535 above it,
	 * 2001:db8::ffff. So 2001:db8::1 falls inside the range and 2001:db9::1 falls outside it.
	 */
	private static final String V6_ISP = "\"42540766411282592856903984951653826560\",\"42540766411282592856903984951653892095\",\"DE\",\"Germany\",\"Hessen\",\"Frankfurt\",\"Isp Six\"\n";

	@TempDir
	Path dir;

	private String file(String name, String content) throws IOException
	{
		return Files.writeString(dir.resolve(name), content).toString();
	}

	private static void assertLocation(Location location, String... values)
	{
		assertNotNull(location);
		assertEquals(values[0], location.getCountryCode());
		assertEquals(values[1], location.getCountryName());
		assertEquals(values[2], location.getRegion());
		assertEquals(values[3], location.getCity());
		assertEquals(values[4], location.getIspName());
	}

	@Test
	void ispFileGivesAllFiveValues() throws IOException
	{
		Ip2locationDatabase db = new Ip2locationDatabase();
		db.setIpCountryRegionCityIsp(file("isp.csv", ISP));
		db.init();
		assertLocation(db.find("1.0.0.7"), "US", "United States", "California", "Los Angeles", "Isp A");
		db.close();
	}

	@Test
	void cityFileIsReadOnlyWhenIspPathIsBlank() throws IOException
	{
		Ip2locationDatabase db = new Ip2locationDatabase();
		db.setIpCountryRegionCity(file("city.csv", CITY));
		db.init();
		assertLocation(db.find("1.0.0.7"), "JP", "Japan", "Tokyo", "Tokyo", "");
		db.close();

		// The city path is still set, yet the answer is US. When both paths are set the ISP file
		// is read, and a closed database can be initialised again.
		db.setIpCountryRegionCityIsp(file("isp.csv", ISP));
		db.init();
		assertEquals("US", db.find("1.0.0.7").getCountryCode());
		db.close();
	}

	@Test
	void linesOfAnotherFieldCountAreSkipped() throws IOException
	{
		Ip2locationDatabase db = new Ip2locationDatabase();
		// An ISP file holding a two-field header and a six-field row skips both lines. The skipped
		// row's range, 1.0.1.x, therefore finds nothing.
		db.setIpCountryRegionCityIsp(file("isp.csv", "\"ip_from\",\"ip_to\"\n"
				+ "\"16777472\",\"16777727\",\"JP\",\"Japan\",\"Tokyo\",\"Tokyo\"\n" + ISP));
		db.init();
		assertEquals("US", db.find("1.0.0.1").getCountryCode());
		assertNull(db.find("1.0.1.1"));
		db.close();

		// reversed or unparsable bounds skip only their own line, and the caches are still built
		db.setEnableIpV6(true);
		db.setEnableLocationCache(true);
		db.setEnableLocationV6Cache(true);
		db.setIpCountryRegionCityIsp(file("isp.csv", ISP.replace("\"16777216\",\"16777471\"", "\"16777727\",\"16777472\"") + ISP));
		db.setIpV6CountryRegionCityIsp(file("isp6.csv", V6_ISP.replace("\"42540766411282592856903984951653826560\"", "\"x\"") + V6_ISP));
		db.init();
		assertEquals("US", db.find("1.0.0.1").getCountryCode());
		assertEquals("DE", db.find("2001:db8::1").getCountryCode());
		db.close();
	}

	@Test
	void addressOutsideEveryRangeOrNotAnAddressGivesNull() throws IOException
	{
		Ip2locationDatabase db = new Ip2locationDatabase();
		db.setIpCountryRegionCityIsp(file("isp.csv", ISP));
		db.init();
		assertNull(db.find("8.8.8.8"));
		assertNull(db.find("not-an-ip"));
		db.close();
	}

	@Test
	void ipV6IsLookedUpOnlyWithEnableIpV6() throws IOException
	{
		Ip2locationDatabase db = new Ip2locationDatabase();
		db.setIpCountryRegionCityIsp(file("isp.csv", ISP));
		db.setIpV6CountryRegionCityIsp(file("isp6.csv", V6_ISP));
		db.init();
		// The IPv6 file is set but enableIpV6 is false, so a v6 address finds nothing.
		assertNull(db.find("2001:db8::1"));
		db.close();

		db.setEnableIpV6(true);
		db.init();
		assertLocation(db.find("2001:db8::1"), "DE", "Germany", "Hessen", "Frankfurt", "Isp Six");
		assertNull(db.find("2001:db9::1"));
		assertEquals("US", db.find("1.0.0.7").getCountryCode());
		db.close();

		// With the v6 ISP path cleared, init reads the v6 city file, whose rows give an empty ISP
		// name.
		db.setIpV6CountryRegionCityIsp(null);
		db.setIpV6CountryRegionCity(file("city6.csv", V6_ISP.replace(",\"Isp Six\"", "")));
		db.init();
		assertLocation(db.find("2001:db8::1"), "DE", "Germany", "Hessen", "Frankfurt", "");
		db.close();
	}

	@Test
	void cachesGiveTheSameAnswers() throws IOException
	{
		Ip2locationDatabase db = new Ip2locationDatabase();
		db.setEnableIpV6(true);
		db.setEnableLocationCache(true);
		db.setEnableLocationV6Cache(true);
		db.setIpCountryRegionCityIsp(file("isp.csv", ISP));
		db.setIpV6CountryRegionCityIsp(file("isp6.csv", V6_ISP));
		db.init();
		// The second pass repeats every lookup, misses included, so answers that can come from the
		// caches are checked against the same expectations.
		for (int i = 0; i < 2; i++)
		{
			assertLocation(db.find("1.0.0.7"), "US", "United States", "California", "Los Angeles", "Isp A");
			assertLocation(db.find("2001:db8::1"), "DE", "Germany", "Hessen", "Frankfurt", "Isp Six");
			assertNull(db.find("8.8.8.8"));
			assertNull(db.find("2001:db9::1"));
		}
		db.close();
	}

	@Test
	void conversionsAndClose() throws IOException
	{
		assertEquals(16777217L, Ip2locationDatabase.inetAton("1.0.0.1"));
		assertEquals("255.1.0.1", Ip2locationDatabase.inetNtoa(Ip2locationDatabase.inetAton("255.1.0.1")));
		BigInteger v6 = Ip2locationDatabase.inetAtonV6("2001:db8::");
		assertEquals(new BigInteger("42540766411282592856903984951653826560"), v6);
		assertEquals("2001:db8:0:0:0:0:0:0", Ip2locationDatabase.inetNtoaV6(v6));
		assertTrue(Ip2locationDatabase.isIpV6("::1"));
		assertFalse(Ip2locationDatabase.isIpV6("1.0.0.1"));

		Ip2locationDatabase db = new Ip2locationDatabase();
		db.setIpCountryRegionCityIsp(file("isp.csv", ISP));
		db.init();
		db.close();
		// After close, find returns null instead of throwing.
		assertNull(db.find("1.0.0.7"));
	}
}
