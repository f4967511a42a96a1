/*
 * Signs caller-supplied hex data with an EC P-256 key kept in Android Keystore under a fixed
 * alias, and returns the signature with the key's certificate chain. If the key is missing, it is
 * created through uret with the decoded kokHex bytes as the attestation challenge, so the
 * attestation certificate in the chain carries them. StrongBox is tried first when the device
 * reports it. Every outcome comes back as a string, with '!' marking errors, and the synchronized
 * entry point stops concurrent callers from racing on key creation or deletion.
 */
package com.melbetix.oyun;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 Android Keystore'daki doğrulanabilir EC anahtarıyla veri imzalar.
 */
public final class MelbetixKanit
{
    /**
     * Alias shared by key creation, lookup and deletion.
     */
    static final String ANAHTAR = "melbetix-kanit-1";

    private MelbetixKanit() { }

    // İmzayı ve sertifika zincirini '|' ile ayrılmış Base64 olarak döndürür; hata durumunda '!' ile başlayan bir kod.
    public static synchronized String kanit(final Context context, String kokHex, String dataHex, boolean sifirla)
    {
        try
        {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before use.
            store.load(null);

            if (sifirla)
                store.deleteEntry(ANAHTAR);

            if (!store.containsAlias(ANAHTAR))
            {
                byte[] kok = hex(kokHex);
                // A challenge is needed only when creating a key; while a key exists, kokHex is
                // ignored and may be empty.
                if (kok.length == 0) return "!kayit-yok";
                uret(context, kok);
            }

            Certificate[] zincir = store.getCertificateChain(ANAHTAR);
            // Keystore keys have no password, hence the null.
            PrivateKey anahtar = (PrivateKey)store.getKey(ANAHTAR, null);
            if (zincir == null || zincir.length == 0 || anahtar == null)
            {
                // Eksik kayıt silinir; sonraki çağrı anahtarı baştan üretir.
                store.deleteEntry(ANAHTAR);
                return "!anahtar-yok";
            }

            Signature imza = Signature.getInstance("SHA256withECDSA");
            imza.initSign(anahtar);
            // A null dataHex becomes an empty array, so empty input is signed.
            imza.update(hex(dataHex));

            // Result looks like "SIG|CERT0|CERT1|…", with the chain in keystore order (leaf
            // certificate first).
            StringBuilder out = new StringBuilder(Base64.encodeToString(imza.sign(), Base64.NO_WRAP));
            for (Certificate cert : zincir)
            {
                out.append('|');
                out.append(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
            }
            return out.toString();
        }
        catch (Throwable e)
        {
            // Any error, including a malformed hex string, becomes for example
            // "!s:NumberFormatException".
            return "!s:" + e.getClass().getSimpleName();
        }
    }

    // Varsa önce StrongBox denenir, olmazsa olağan Keystore kullanılır.
    private static void uret(Context context, byte[] kok) throws Exception
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE))
        {
            try
            {
                uret(kok, true);
                return;
            }
            catch (ProviderException e)
            {
                // StrongBox anahtarı üretemedi; olağan Keystore ile devam edilir.
            }
        }
        uret(kok, false);
    }

    private static void uret(byte[] kok, boolean strongBox) throws Exception
    {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
            ANAHTAR, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(kok);
        // The SDK check repeats the caller's check, because setIsStrongBoxBacked exists only from
        // API 28.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) spec.setIsStrongBoxBacked(true);

        KeyPairGenerator generator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(spec.build());
        // The pair is stored in the keystore under ANAHTAR; kanit reads it back from there, so the
        // return value is not kept.
        generator.generateKeyPair();
    }

    private static byte[] hex(String text)
    {
        if (text == null) return new byte[0];

        // Two characters make one byte. For example, "0a1b" gives {0x0a, 0x1b}, and with "0a1" the
        // trailing character is dropped; non-hex characters throw NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; ++i)
            bytes[i] = (byte)Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
