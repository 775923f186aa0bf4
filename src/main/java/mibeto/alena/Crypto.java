/*
 * Encrypts or decrypts a byte array with a raw key through the jPOS JCE adapter. Each call builds
 * a new handler bound to the SunJCE provider and wraps the key bytes in a SecretKeySpec for the
 * named algorithm.
 */
package mibeto.alena;

import javax.crypto.spec.SecretKeySpec;

import org.jpos.security.jceadapter.JCEHandler;
import org.jpos.security.jceadapter.JCEHandlerException;

public class Crypto {


    /**
     * The key bytes are used exactly as given, with no derivation step. Any failure from the
     * handler reaches the caller as JCEHandlerException.
     */
    public static byte[] decrypt(byte[] data, byte[] key, String algorithm) throws JCEHandlerException {
        JCEHandler handler = new JCEHandler("com.sun.crypto.provider.SunJCE");
        SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
        return handler.decryptData(data, secretKey);
    }

    /**
     * This mirrors decrypt, so the same key and algorithm name are needed to reverse the result.
     */
    public static byte[] encrypt(byte[] data, byte[] key, String algorithm) throws JCEHandlerException {

        JCEHandler handler = new JCEHandler("com.sun.crypto.provider.SunJCE");
        SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
        return handler.encryptData(data, secretKey);
    }


}
