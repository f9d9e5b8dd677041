/*
 * Builds TLS settings for HTTP clients: an SSLContext socket factory paired with the X509 trust
 * manager it was initialised with. Trust comes from the X.509 certificate streams passed in, which
 * are loaded into an in-memory key store. When no streams are given or loading fails, the platform
 * default trust manager is used instead. The helper methods return null rather than throwing when
 * material cannot be loaded, and the builder uses that null to choose the fallback.
 */
package app.ssl;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {


    /**
     * Holds the socket factory together with its trust manager; callers that need both should take
     * them from the same instance so they match.
     */
    public static class SslConfig {

        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    // 未提供证书时使用系统默认的信任管理器
    public static X509TrustManager defaultTrustManager = createDefaultTrustManager();

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trusted
     * certificates. The first X509TrustManager is returned, or null when none exists or setup
     * throws.
     */
    private static X509TrustManager createDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            LoggerProxy.e(e, "prepareTrustManager err");
        }
        return null;
    }

    public static SslConfig buildSslConfig(X509TrustManager trustManager, InputStream bks,
            String password, InputStream... cers) {
        SslConfig sslConfig = new SslConfig();
        try {
            // createKeyManagers returns null whenever either argument is null, so here kManagers
            // is null.
            KeyManager[] kManagers = createKeyManagers(null, null);
            TrustManager[] tManagers = createTrustManagers(cers);
            trustManager = null;
            // tManagers is null when no certificate stream was passed or loading one failed; only
            // then is the default manager used.
            if (tManagers != null) {
                // let's pick the first TrustManager (not the most thrilling strategy)
                for (TrustManager tm : tManagers) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } else {
                trustManager = defaultTrustManager;
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only the chosen manager is installed, and the same object is returned in sslConfig
            // so a client verifies with exactly what the context trusts.
            sslContext.init(kManagers, new TrustManager[] { trustManager }, null);

            sslConfig.socketFactory = sslContext.getSocketFactory();
            sslConfig.trustManager = trustManager;
            return sslConfig;

        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions become AssertionError, an unchecked Error, so callers handle
            // no checked exception but a missing TLS algorithm still stops the call.
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Loads a BKS client key store and unlocks both the store and its keys with the same password.
     * Returns null if either input is null or if any step throws, after logging.
     */
    public static KeyManager[] createKeyManagers(InputStream bks, String password) {
        KeyManager[] kManagers = null;
        if (bks != null && password != null) {
            try {
                KeyStore clientKeyStore = KeyStore.getInstance("BKS");

                clientKeyStore.load(bks, password.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientKeyStore, password.toCharArray());
                kManagers = kmf.getKeyManagers();
            } catch (Exception e) {
                LoggerProxy.e(e, "prepareKeyManager err");
            }
        }

        return kManagers;
    }

    /**
     * Returns null, never an empty array, when no streams are given or any step fails, which tells
     * buildSslConfig to fall back to the default manager.
     */
    public static TrustManager[] createTrustManagers(InputStream... certificates) {
        TrustManager[] tManagers = null;
        if (certificates != null && certificates.length > 0) {
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null) initialises an empty key store so entries can be added.
                trustStore.load(null);
                int index = 0;
                for (InputStream certificate : certificates) {
                    // Aliases are the running index as text: three streams become entries 0, 1 and
                    // 2.
                    trustStore
                        .setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificate));
                    // Each stream is closed here after its certificate is read, so callers must
                    // not reuse them.
                    if (certificate != null) {
                        try {
                            certificate.close();
                        } catch (IOException e) {
                            LoggerProxy.e(e, "prepareTrustManager err");
                        }
                    }
                }
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                tManagers = trustManagerFactory.getTrustManagers();
            } catch (Exception e) {
                LoggerProxy.e(e, "prepareTrustManager err");
            }
        }
        return tManagers;
    }

}
