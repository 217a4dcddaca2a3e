/*
 * Abstract step that maps a peer certificate chain and hostname to a list of certificates or fails
 * with SSLPeerUnverifiedException; companion factories build concrete implementations.
 */
package security.certificates

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

import okhttp3.internal.platform.Platform

abstract class CertificateChainCleaner {
    @Throws(SSLPeerUnverifiedException::class)
    abstract fun clean(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun forTrustManager(trustManager: X509TrustManager): CertificateChainCleaner =
            Platform.get().buildCertificateChainCleaner(trustManager)

        // Roots are indexed by subject, so certificates sharing a subject land in one lookup
        // bucket.
        fun forCertificates(vararg caCerts: X509Certificate): CertificateChainCleaner =
            TrustRootChainCleaner(BasicTrustRootIndex(*caCerts))
    }
}
