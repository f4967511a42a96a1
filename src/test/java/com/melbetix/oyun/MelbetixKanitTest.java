/*
 * Checks MelbetixKanit.kanit, which signs hex-given data with a keystore key. It returns the
 * Base64 signature and the Base64 certificate of that key, joined by a bar. Failures come back as
 * text starting with an exclamation mark.
 */
package com.melbetix.oyun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelbetixKanitTest
{
    private MelbetixActivity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(MelbetixActivity.class).setup().get();
    }

    private static X509Certificate certificate(String base64) throws Exception
    {
        return (X509Certificate)CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP)));
    }

    @Test
    public void signsWithAnAttestedKeyAndReusesIt() throws Exception
    {
        String[] parts = MelbetixKanit.kanit(activity, "a1b2c3", "cafe", true).split("\\|");
        assertEquals(2, parts.length);
        X509Certificate leaf = certificate(parts[1]);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(leaf.getPublicKey());
        // The signed data is the second argument decoded from hex: cafe gives 0xca 0xfe, verified
        // with SHA256withECDSA under the certificate's key.
        signature.update(new byte[]{(byte)0xca, (byte)0xfe});
        assertTrue(signature.verify(Base64.decode(parts[0], Base64.NO_WRAP)));
        // The extension under this OID holds an ASN.1 sequence whose element at index 4 must be
        // the first argument's bytes, so a1b2c3 gives 0xa1 0xb2 0xc3.
        ASN1Sequence description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(
            leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets());
        assertArrayEquals(new byte[]{(byte)0xa1, (byte)0xb2, (byte)0xc3},
            ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets());

        // With false and an empty first argument, the same certificate comes back, so the key made
        // before is used again.
        assertEquals(parts[1], MelbetixKanit.kanit(activity, "", "00", false).split("\\|")[1]);
    }

    @Test
    public void errorsComeBackMarked()
    {
        // An empty first argument with true gives !kayit-yok. Hex that does not parse, such as zz,
        // gives !s: followed by the exception's simple name.
        assertEquals("!kayit-yok", MelbetixKanit.kanit(activity, "", "cafe", true));
        assertEquals("!s:NumberFormatException", MelbetixKanit.kanit(activity, "a1", "zz", false));
    }

    @Test
    public void strongBoxRefusalFallsBackToTheKeystore()
    {
        // Reporting the StrongBox feature must not turn the result into an error.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
        assertFalse(MelbetixKanit.kanit(activity, "a1", "cafe", true).startsWith("!"));
    }
}
