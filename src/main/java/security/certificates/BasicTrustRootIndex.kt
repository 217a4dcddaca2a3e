package security.certificates

import java.security.cert.X509Certificate

import javax.security.auth.x500.X500Principal

/**
 * An index of trust root certificates, keyed by their subject, so that the trust root of a
 * certificate can be looked up by its [X509Certificate.getIssuerX500Principal].
 *
 * @param caCerts array of trust root certificate.
 */
class BasicTrustRootIndex(vararg caCerts: X509Certificate) : TrustRootIndex {
    /**
     * Keyed by subject and looked up by issuer. Several roots can share a subject, so each key
     * holds a set.
     */
    private val certificatesByIssuer: Map<X500Principal, Set<X509Certificate>>

    init {
        val map = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()

        for (caCert in caCerts) {
            map.getOrPut(caCert.subjectX500Principal) { mutableSetOf() }.add(caCert)
        }

        certificatesByIssuer = map
    }

    override fun findTrustRoot(cert: X509Certificate): X509Certificate? {
        val issuer = cert.issuerX500Principal
        // No root whose subject equals the issuer means there is no trust root.
        val trustRoots = certificatesByIssuer[issuer] ?: return null

        // The first candidate whose key verifies the certificate's signature is its trust root.
        for (trustRoot in trustRoots) {
            // Any verification failure just moves on to the next candidate. Null is returned when
            // none verifies.
            try {
                cert.verify(trustRoot.publicKey)
                return trustRoot
            } catch (ignored: Exception) {
            }
        }

        return null
    }

    override fun equals(other: Any?) = when {
        other === this -> true
        // Two indexes are equal when they hold the same roots per subject.
        other is BasicTrustRootIndex -> other.certificatesByIssuer == certificatesByIssuer
        else -> false
    }

    override fun hashCode() = certificatesByIssuer.hashCode()
}
