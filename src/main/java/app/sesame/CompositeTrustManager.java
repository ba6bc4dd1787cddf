/*
 * Builds an X509TrustManager that accepts a certificate chain when either the platform's default
 * trust store or a caller-supplied KeyStore accepts it. The constructor creates one delegate per
 * source. The check methods try the delegates in order and stop at the first success, and
 * getAcceptedIssuers merges their issuer lists. create wraps the single instance in the array
 * shape that SSLContext.init takes.
 */
package app.sesame;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CompositeTrustManager implements X509TrustManager {
  private final List<X509TrustManager> trustManagers;

  private CompositeTrustManager(KeyStore keyStore) {
    // Order matters for the checks: the default store (null KeyStore) is consulted first and the
    // custom store second.
    this.trustManagers =
        Arrays.asList(
            createTrustManager(TrustManagerFactory.getDefaultAlgorithm(), null),
            createTrustManager(TrustManagerFactory.getDefaultAlgorithm(), keyStore));
  }

  @Override // javax.net.ssl.X509TrustManager
  public final void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    for (X509TrustManager tm : this.trustManagers) {
      // Only CertificateException is swallowed so that the next delegate can try; any other
      // exception propagates at once.
      try {
        tm.checkClientTrusted(chain, authType);
        return;
      } catch (CertificateException ce) {
      }
    }
    // Reached only when every delegate rejected the chain.
    throw new CertificateException("None of the TrustManagers trust this certificate chain");
  }

  @Override // javax.net.ssl.X509TrustManager
  public final void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    for (X509TrustManager tm : this.trustManagers) {
      try {
        tm.checkServerTrusted(chain, authType);
        return;
      } catch (CertificateException ce) {
      }
    }
    throw new CertificateException("None of the TrustManagers trust this certificate chain");
  }

  @Override // javax.net.ssl.X509TrustManager
  public final X509Certificate[] getAcceptedIssuers() {
    ArrayList<X509Certificate> allIssuers = new ArrayList<>();
    for (X509TrustManager tm : this.trustManagers) {
      // Issuers are concatenated in delegate order with no de-duplication, so a CA present in both
      // stores appears twice.
      for (X509Certificate cert : tm.getAcceptedIssuers()) {
        allIssuers.add(cert);
      }
    }
    return (X509Certificate[]) allIssuers.toArray(new X509Certificate[0]);
  }

  public static CompositeTrustManager[] create(KeyStore custom) {
    return new CompositeTrustManager[] {new CompositeTrustManager(custom)};
  }

  private static X509TrustManager createTrustManager(String algorithm, KeyStore keyStore) {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
      // A null KeyStore makes the factory use the platform default trust store.
      tmf.init(keyStore);
      // The first X509TrustManager the factory returns is used; null results when there is none or
      // when the algorithm or store fails.
      for (TrustManager trustManager : tmf.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          return (X509TrustManager) trustManager;
        }
      }
      return null;
    } catch (NoSuchAlgorithmException | KeyStoreException e) {
      e.printStackTrace();
      return null;
    }
  }
}
