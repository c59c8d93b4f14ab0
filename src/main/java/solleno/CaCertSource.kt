/*
 * Implementations decide where trusted issuers come from; callers read null as no trusted issuer.
 */
package solleno

import java.security.cert.X509Certificate

/** Finds the trusted certificate that signed a certificate, or null. */
interface CaCertSource {
    fun findTrustedCert(cert: X509Certificate): X509Certificate?
}
