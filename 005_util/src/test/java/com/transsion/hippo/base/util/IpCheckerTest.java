/*
 * Checks the allow list for IPv4 and IPv6, with and without socket-address decoration, and the
 * cases that allow every address.
 */
package com.transsion.hippo.base.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IpCheckerTest {

	@Test
	void allowListAddsLocalUnlessToldNot() {
		IpChecker checker = new IpChecker("10.0.0.1,10.0.0.2");
		assertTrue(checker.isAllowedIp("10.0.0.2"));
		assertTrue(checker.isAllowedIp("127.0.0.1"));
		assertTrue(checker.isAllowedIp("/10.0.0.1:5555"));
		assertFalse(checker.isAllowedIp("10.0.0.3"));
		assertFalse(checker.isAllowedIp("/10.0.0.3:5555"));

		assertFalse(new IpChecker("10.0.0.1", false).isAllowedIp("127.0.0.1"));

		IpChecker v6 = new IpChecker("0:0:0:0:0:0:0:1");
		// A bracketed IPv6 address with a port is matched by the address inside the brackets.
		assertTrue(v6.isAllowedIp("/[0:0:0:0:0:0:0:1]:5555"));
		assertTrue(v6.isAllowedIp("0:0:0:0:0:0:0:1"));
		assertFalse(v6.isAllowedIp("/[0:0:0:0:0:0:0:2]:5555"));
	}

	@Test
	void blankOrStarAllowsAll() {
		// An empty list, a null list or "*" allows any address.
		assertTrue(new IpChecker("").isAllowedIp("10.9.9.9"));
		assertTrue(new IpChecker(null, false).isAllowedIp("10.9.9.9"));
		assertTrue(new IpChecker("*").isAllowedIp("10.9.9.9"));
	}
}
