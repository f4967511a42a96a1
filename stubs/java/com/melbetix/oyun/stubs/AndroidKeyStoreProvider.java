/*
 * Stand-in for the device keystore ("AndroidKeyStore"), which Robolectric lacks. A JCA provider
 * with KeyStore.AndroidKeyStore, whose entries live in memory for the life of the process, and
 * KeyPairGenerator.EC, which takes a KeyGenParameterSpec, makes the pair with BouncyCastle and
 * stores it under the spec's alias with a one-certificate chain. That certificate holds the public
 * key and carries the spec's attestation challenge in the key attestation extension, at software
 * security level. Like a device without StrongBox it refuses StrongBox-backed keys. What
 * MelbetixKanit does not call refuses with UnsupportedOperationException.
 */
package com.melbetix.oyun.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider
{
    static final String NAME = "AndroidKeyStore";
    private static final ASN1ObjectIdentifier KEY_ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider()
    {
        super(NAME, "1.0", "stand-in for the device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /**
     * Adds the provider once; later calls do nothing.
     */
    public static synchronized void install()
    {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi
    {
        /**
         * Any stream and password are accepted and ignored here, unlike Android's keystore, which
         * rejects a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) { }

        @Override
        public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

        @Override
        public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }

        @Override
        public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }

        @Override
        public int engineSize() { return ENTRIES.size(); }

        @Override
        public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }

        @Override
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyPairGeneratorSpi
    {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec)params;
        }

        @Override
        public KeyPair generateKeyPair()
        {
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException();
            try
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                // The stored private key is an ordinary BouncyCastle key that enforces none of the
                // spec's purposes, digests or user authentication, unlike an Android keystore key.
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                    new Certificate[]{certificate(pair, spec.getAttestationChallenge())}));
                return pair;
            }
            catch (Exception e)
            {
                throw new java.security.ProviderException(e);
            }
        }

        // KeyDescription: attestation and keymaster version and security level (0, software), the
        // challenge, an empty unique id and empty software and TEE authorisation lists.
        private static Certificate certificate(KeyPair pair, byte[] challenge) throws Exception
        {
            // Subject, serial number and validity are fixed here and the spec's certificate
            // subject, serial and dates are ignored, unlike Android, which takes them from the
            // KeyGenParameterSpec.
            X500Name name = new X500Name("CN=Android Keystore Key");
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(253402300799000L), name, pair.getPublic());
            // A null challenge still gets the extension, with an empty challenge, unlike Android,
            // which gives a key generated without a challenge a self-signed certificate with no
            // attestation extension.
            builder.addExtension(KEY_ATTESTATION, false, new DERSequence(new ASN1Encodable[]{
                new ASN1Integer(3), new ASN1Enumerated(0), new ASN1Integer(4), new ASN1Enumerated(0),
                new DEROctetString(challenge == null ? new byte[0] : challenge),
                new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()}));
            return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        }
    }
}
