// Stands in for the daemon's SSLUtil: TLS helpers.
package z9.util;

import java.security.cert.X509Certificate;
import javax.net.ssl.X509TrustManager;

public final class SSLUtil {
    private SSLUtil() {
    }

    /** A trust manager that accepts every certificate; only for a server on this machine. */
    public static X509TrustManager createTrustAllCertsTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }
}
