// A small replacement of the jPOS JCE handler: only what mibeto.alena.Crypto calls, done with javax.crypto.
package org.jpos.security.jceadapter;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;

public class JCEHandler {

    private Provider provider;

    // Uses the installed provider of that class if there is one, else the default providers.
    public JCEHandler(String jceProviderClassName) {
        for (Provider p : Security.getProviders()) {
            if (p.getClass().getName().equals(jceProviderClassName)) provider = p;
        }
    }

    public byte[] encryptData(byte[] data, Key key) throws JCEHandlerException {
        return doCrypt(data, key, Cipher.ENCRYPT_MODE);
    }

    public byte[] decryptData(byte[] data, Key key) throws JCEHandlerException {
        return doCrypt(data, key, Cipher.DECRYPT_MODE);
    }

    private byte[] doCrypt(byte[] data, Key key, int mode) throws JCEHandlerException {
        try {
            Cipher cipher = provider == null ? Cipher.getInstance(key.getAlgorithm())
                    : Cipher.getInstance(key.getAlgorithm(), provider);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new JCEHandlerException(e);
        }
    }
}
