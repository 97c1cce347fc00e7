/*
 * Delegates every certificate check to the platform's default X509 trust manager, which it looks
 * up on the first call that needs it and caches in a field for later calls.
 */
package fox.core.util.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {

    /**
     * Stays null until the first successful lookup, so a failed lookup is retried on the next
     * call.
     */
    private X509TrustManager defaultTrustManager;

    // Looks up the platform's default trust manager on first use
    private X509TrustManager getDefaultTrustManager() throws CertificateException {
        if (defaultTrustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the default trust store.
                factory.init((KeyStore) null);
                // The first X509TrustManager the factory returns is the one used, and the loop
                // stops there.
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) trustManager;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Lookup failures are wrapped so callers of the check methods only see
                // CertificateException.
                throw new CertificateException(e);
            }
            if (defaultTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
        }
        return defaultTrustManager;
    }
	
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    	if (chain != null && chain.length > 0) {
    		getDefaultTrustManager().checkClientTrusted(chain, authType);
    	}
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    	if (chain != null && chain.length > 0) {
    		getDefaultTrustManager().checkServerTrusted(chain, authType);
    	}
    }

    /**
     * This method declares no checked exception, so a failed lookup yields an empty issuer array
     * instead of an error.
     */
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return getDefaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[0];
        }
    }
}
