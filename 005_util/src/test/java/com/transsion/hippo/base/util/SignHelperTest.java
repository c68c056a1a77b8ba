/*
 * Checks the digest and HMAC helpers against fixed hex results, and RSA signing and verifying with
 * a freshly generated key pair.
 */
package com.transsion.hippo.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SignHelperTest {

	private static final String FOX = "The quick brown fox jumps over the lazy dog";

	@Test
	void digestsAndHmacs() {
		// Results are lowercase hex; sha gives 40 digits, which is SHA-1.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SignHelper.md5("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SignHelper.sha("abc"));
		assertEquals("80070713463e7749b90c2dc24911e275", SignHelper.hmacMd5(FOX, "key"));
		assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", SignHelper.hmacSha1(FOX, "key"));
		// An unknown algorithm and a null input both give null.
		assertNull(SignHelper.signString("NO-SUCH-ALGORITHM", "abc"));
		assertNull(SignHelper.md5(null));
	}

	@Test
	void rsaSignaturesVerify() throws Exception {
		// A new 1024-bit pair is made for each run; the keys are passed as Base64 of their
		// standard encoded forms.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String pri = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
		String pub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

		String md5Sign = SignHelper.signMD5WithRSA(FOX, pri);
		assertTrue(SignHelper.verifyMD5WithRSA(FOX, md5Sign, pub));
		// Changed text fails to verify, and an MD5 signature fails under SHA-1 verification.
		assertFalse(SignHelper.verifyMD5WithRSA(FOX + ".", md5Sign, pub));
		String sha1Sign = SignHelper.signSHA1WithRSA(FOX, pri);
		assertTrue(SignHelper.verifySHA1WithRSA(FOX, sha1Sign, pub));
		assertFalse(SignHelper.verifySHA1WithRSA(FOX, md5Sign, pub));
		// Text that is not a key gives null rather than throwing.
		assertNull(SignHelper.signSHA1WithRSA(FOX, "not a key"));

		// main is called only to show that it runs without throwing.
		SignHelper.main(new String[0]);
	}
}
