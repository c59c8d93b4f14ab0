package solleno

import j8.PinningConfig
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

abstract class CertificateCleaner {

    abstract fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object Factory {
        /**
         * Construct a CertificateCleaner for use with the given trust manager.
         *
         * @param trustManager The trustManager whose trust settings dictate
         *   which certs are ultimately trusted.
         * @return A new CertificateCleaner instance
         */
        fun build(trustManager: X509TrustManager): CertificateCleaner {
            // Each call builds a new cleaner from the current PinningConfig. Nothing is cached
            // here.
            return PinningConfig.get().buildCertificateCleaner(trustManager)
        }
    }
}
