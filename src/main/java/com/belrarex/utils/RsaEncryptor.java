/*
 * Encrypts a small byte array with the RSA public key of an X.509 certificate bundled in the app's
 * assets, reading the certificate on every call.
 */
package com.belrarex.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class RsaEncryptor {

    public static byte[] encryptWithPublicKey(byte[] bytesToEncrypt, Context context) {
        try {
            AssetManager assetManager = context.getAssets();

            InputStream fis = assetManager.open("Panda.Identity.Signature.cer");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
            fis.close();
            RSAPublicKey rsaPublicKey = (RSAPublicKey) cert.getPublicKey();

            // OAEP with SHA-1 limits input to the key size in bytes minus 42, for example 214
            // bytes with a 2048-bit key. Longer input makes doFinal throw, and that is rethrown
            // unchecked like every other failure here.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            return cipher.doFinal(bytesToEncrypt);
            
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
