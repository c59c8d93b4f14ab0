/*
 * Builds a root CA, an intermediate it signs, a leaf signed by that intermediate and an unrelated
 * self-signed CA, then trusts only the root. It checks that cleanChain orders a chain up to that
 * root and refuses one that never reaches it.
 */
package solleno;

import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CertificateCleanerTest {
    @Test
    public void chainIsCleanedToATrustedRootAndRefusedWithoutOne() {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(1).build();
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).signedBy(root).build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(ca).build();
        HeldCertificate stranger = new HeldCertificate.Builder().certificateAuthority(0).build();
        X509TrustManager trust = new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate()).build().trustManager();
        CertificateCleaner cleaner = CertificateCleaner.Factory.build(trust);

        // The stranger is dropped, and the trusted root, absent from the input, is appended after
        // the intermediate.
        assertEquals(Arrays.asList(leaf.certificate(), ca.certificate(), root.certificate()), cleaner.cleanChain(
                Arrays.asList(leaf.certificate(), stranger.certificate(), ca.certificate()), "game.test"));
        try {
            cleaner.cleanChain(Arrays.asList(new HeldCertificate.Builder().signedBy(stranger).build().certificate(),
                    stranger.certificate()), "game.test");
            // fail throws an AssertionError, which catch (Exception) does not catch, so a missing
            // refusal still fails the test.
            fail("a chain with no trusted root must be refused");
        } catch (Exception expected) {
            assertTrue(expected instanceof SSLPeerUnverifiedException);
        }
    }
}
