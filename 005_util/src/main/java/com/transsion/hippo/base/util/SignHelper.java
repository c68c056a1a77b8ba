/*
 * Computes message digests, HMACs and RSA signatures over strings and returns the results as text.
 * The digest calls run from md5 and sha through the charset overload of signString into sign,
 * which runs MessageDigest and passes the bytes to ByteHelper.bytes2HexString. The HMAC methods
 * key a Mac with the UTF-8 bytes of the key. The RSA methods rebuild keys from Base64 PKCS#8
 * (private) or X.509 (public) encodings and exchange signatures as Base64. Most methods report
 * failure as null or false instead of throwing, and the static initializer registers the
 * BouncyCastle provider once, when the class loads.
 */
package com.transsion.hippo.base.util;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SignHelper {
    /**
     * Charset used to turn strings into bytes wherever the caller does not pass one; a signer and
     * a verifier must encode the same text the same way, or digests and signatures will not match.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Names passed to MessageDigest.getInstance; in the standard JDK providers "SHA" resolves to
     * SHA-1.
     */
    public static final String ALGORITHM__MD5 = "MD5";
    public static final String ALGORITHM__SHA = "SHA";

    /**
     * The same name is given to both SecretKeySpec and Mac.getInstance, so the key and the Mac
     * agree on the algorithm.
     */
    public static final String ALGORITHM__HMAC_MD5 = "HmacMD5";

    public static final String ALGORITHM__HMAC_SHA1 = "HmacSHA1";

    /**
     * Kept private, so callers reach these names only through the paired sign and verify methods.
     */
    private static final String ALGORITHM__MD5withRSA = "MD5withRSA";

    private static final String ALGORITHM__SHA1WithRSA = "SHA1WithRSA";

    /**
     * One KeyFactory algorithm rebuilds both private and public keys.
     */
    private static final String ALGORITHM__RSA = "RSA";

    /**
     * Only static members exist, so instances are not needed.
     */
    private SignHelper() {

    }

    static {
        // addProvider appends at the lowest priority and does nothing if a provider of that name
        // is already installed, so JDK implementations are still chosen first where both exist.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Returns the raw digest, or null when b is null or getInstance rejects signType; a new
     * MessageDigest per call keeps calls on different threads apart.
     */
    public static byte[] sign(String signType, byte[] b) {
        byte[] mdByte = null;
        if (b != null) {
            try {
                MessageDigest md = MessageDigest.getInstance(signType);
                mdByte = md.digest(b);
            } catch (Exception e) {
            }
        }
        return mdByte;
    }

    public static String signString(String signType, byte[] b) {
        // A null from sign is handed to bytes2HexString unchanged.
        byte[] mdByte = SignHelper.sign(signType, b);
        return ByteHelper.bytes2HexString(mdByte);
    }

    public static String signString(String signType, String str) {
        // Example: md5("abc") leads to signString("MD5", "abc", "UTF-8"), then to the UTF-8 bytes,
        // the digest and the hex text.
        return signString(signType, str, DEFAULT_CHARSET);
    }

    /**
     * Returns null for a null str or for a charset name that getBytes rejects.
     */
    public static String signString(String signType, String str, String charset) {
        if (str != null) {
            try {
                return signString(signType, str.getBytes(charset));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return null;
    }

    public static String md5(String str) {
        return signString(ALGORITHM__MD5, str);
    }

    public static String sha(String str) {
        return signString(ALGORITHM__SHA, str);
    }

    /**
     * Both strings are encoded as UTF-8; any failure, including a null src or key, is caught and
     * gives null.
     */
    public static String hmacMd5(String src, String key) {
        try {
            SecretKey secretKey = new SecretKeySpec(key.getBytes(DEFAULT_CHARSET), ALGORITHM__HMAC_MD5);
            Mac mac = Mac.getInstance(ALGORITHM__HMAC_MD5);
            mac.init(secretKey);
            byte[] digest = mac.doFinal(src.getBytes(DEFAULT_CHARSET));
            return ByteHelper.bytes2HexString(digest);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same steps as hmacMd5, but the Mac is HmacSHA1, whose output is 20 bytes before hex
     * conversion.
     */
    public static String hmacSha1(String src, String key) {
        try {
            SecretKey secretKey = new SecretKeySpec(key.getBytes(DEFAULT_CHARSET), ALGORITHM__HMAC_SHA1);
            Mac mac = Mac.getInstance(ALGORITHM__HMAC_SHA1);
            mac.init(secretKey);
            byte[] digest = mac.doFinal(src.getBytes(DEFAULT_CHARSET));
            return ByteHelper.bytes2HexString(digest);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes priKeyBase64 as a PKCS#8 key, signs the UTF-8 bytes of message and returns the
     * signature in Base64, or null on any failure.
     */
    public static String signMD5WithRSA(String message, String priKeyBase64) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decodeBase64(priKeyBase64));
            KeyFactory keyf = KeyFactory.getInstance(ALGORITHM__RSA);
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature = Signature.getInstance(ALGORITHM__MD5withRSA);
            signature.initSign(priKey);
            signature.update(message.getBytes(DEFAULT_CHARSET));

            return Base64.encodeBase64String(signature.sign());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false both for a signature that does not match and for an unreadable key or
     * signature, so a caller cannot tell the two cases apart.
     */
    public static boolean verifyMD5WithRSA(String message, String signBase64, String pubKeyBase64) {
        try {
            X509EncodedKeySpec pubX509 = new X509EncodedKeySpec(Base64.decodeBase64(pubKeyBase64));
            KeyFactory keyf = KeyFactory.getInstance(ALGORITHM__RSA);
            PublicKey pubKey = keyf.generatePublic(pubX509);

            Signature signature = Signature.getInstance(ALGORITHM__MD5withRSA);
            signature.initVerify(pubKey);
            signature.update(message.getBytes(DEFAULT_CHARSET));
            // verify gives false on a mismatch; malformed signature bytes can throw
            // SignatureException instead, which the catch below turns into false.
            return signature.verify(Base64.decodeBase64(signBase64));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same flow as signMD5WithRSA, with SHA-1 as the digest inside the signature.
     */
    public static String signSHA1WithRSA(String message, String priKeyBase64) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decodeBase64(priKeyBase64));
            KeyFactory keyf = KeyFactory.getInstance(ALGORITHM__RSA);
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature = Signature.getInstance(ALGORITHM__SHA1WithRSA);
            signature.initSign(priKey);
            signature.update(message.getBytes(DEFAULT_CHARSET));
            return Base64.encodeBase64String(signature.sign());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Must be paired with signSHA1WithRSA; a signature made with the MD5 variant fails here.
     */
    public static boolean verifySHA1WithRSA(String message, String signBase64, String pubKeyBase64) {
        try {
            X509EncodedKeySpec pubX509 = new X509EncodedKeySpec(Base64.decodeBase64(pubKeyBase64));
            KeyFactory keyf = KeyFactory.getInstance(ALGORITHM__RSA);
            PublicKey pubKey = keyf.generatePublic(pubX509);

            Signature signature = Signature.getInstance(ALGORITHM__SHA1WithRSA);
            signature.initVerify(pubKey);
            signature.update(message.getBytes(DEFAULT_CHARSET));
            return signature.verify(Base64.decodeBase64(signBase64));
        } catch (Exception e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {

        // Checks one fixed message, signature and public key with verifyMD5WithRSA and prints the
        // boolean result.
        System.out.println(SignHelper.verifyMD5WithRSA("REP_B2CPAYMENTV4.1.2.1.1utf-8affec11e-33a6-4a61-a55f-30b8fc50656aSFT20150408104401CMB0120150408104203784555640.96201504081042332599180.9601PT00120150408104233495887RSA",
                "HduQv4nXaGMBR4YNPXKH/0reM9iRgYP/e+kCJIc04LzrKmU2L84011LXCImHFNCAqI6jdHZEFZT5SeQvmo8kJ79uUULIzCrTaoiqtT5CwFEg/rOhN58Wm9WTezrteyAKHBWH0guY++zVyxN1nWdxD9rlV1eSK4inkAfFAXsOp/o=",
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC69veKW1X9GETEFr49gu9PN8w7H6alWec8wmF8SoP3tqQLAflZp8g83UZPX2UWhClnm53P5ZwesaeSTHkXkSI0iSjwd27N07bc8puNgB5BAGhJ80KYqTv3Zovl04C8AepVmxy9iFniJutJSYYtsRcnHYyUNoJai4VXhJsp5ZRMqwIDAQAB"));

    }

}
