/*
 * Builds a certificate cleaner that trims a server's chain with OkHttp's
 * BasicCertificateChainCleaner. Issuers are looked up among a trust manager's accepted issuers.
 * One shared instance hands the builder out.
 */
package j8

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.BasicCertificateChainCleaner
import okhttp3.internal.tls.TrustRootIndex
import solleno.CaCertLookup
import solleno.CertificateCleaner

/** Certificate settings: a trust manager's accepted issuers are the roots that a cleaned chain must end at. */
class PinningConfig private constructor() {

    fun buildCertificateCleaner(trustManager: X509TrustManager): CertificateCleaner {
        val roots = CaCertLookup(*trustManager.acceptedIssuers)
        val cleaner = BasicCertificateChainCleaner(object : TrustRootIndex {
            // The chain cleaner asks this index for the trusted certificate that issued cert;
            // roots answers only from the accepted issuers.
            override fun findByIssuerAndSignature(cert: X509Certificate) = roots.findTrustedCert(cert)
        })
        return object : CertificateCleaner() {
            // clean throws SSLPeerUnverifiedException when the chain cannot be linked to one of
            // those roots.
            override fun cleanChain(chain: List<Certificate>, hostname: String) = cleaner.clean(chain, hostname)
        }
    }

    companion object {
        private val config = PinningConfig()

        fun get(): PinningConfig = config
    }
}
