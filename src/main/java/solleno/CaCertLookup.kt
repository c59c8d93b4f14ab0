package solleno

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * A CaCertSource implementation that looks up a trusted certificate from a
 * supplied list of trusted certificates. Only certificates in the given
 * certificate list can be returned from this class.
 */
class CaCertLookup(vararg caCerts: X509Certificate) : CaCertSource {

    /**
     * Returns the first same-subject certificate whose public key verifies the signature on cert.
     * Returns null if none does.
     */
    override fun findTrustedCert(cert: X509Certificate): X509Certificate? {
        val issuerPrincipal = cert.issuerX500Principal
        val potentialIssuerCerts = certsBySubject[issuerPrincipal] ?: return null

        var foundIssuerCert: X509Certificate? = null
        for (potentialCert in potentialIssuerCerts) {
            try {
                cert.verify(potentialCert.publicKey)
                foundIssuerCert = potentialCert
                break
            } catch (e: Exception) {
                // A failed verify only rules out this candidate, so the next one with the same
                // subject is tried.
                continue
            }
        }

        return foundIssuerCert
    }

    override fun equals(other: Any?): Boolean {
        // Equality depends only on the grouped certificates, not on the order the constructor
        // received them.
        return other === this || other is CaCertLookup && other.certsBySubject == certsBySubject
    }

    override fun hashCode(): Int {
        return certsBySubject.hashCode()
    }

    /**
     * This must stay declared above init, because Kotlin runs initializers in order. The set drops
     * duplicate certificates.
     */
    private val certsBySubject = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()


    init {
        for (caCert in caCerts) {
            val principal = caCert.subjectX500Principal
            val certs = certsBySubject.getOrPut(principal) { mutableSetOf() }
            certs.add(caCert)
        }
    }
}
