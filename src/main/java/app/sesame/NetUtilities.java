/*
 * Builds TLS contexts from certificates held as raw resources or PKCS12 files, reads a
 * certificate's common name, and tests whether a network connection is up. The loaders produce a
 * KeyStore, and createSslContext and getSslConfig turn it into an SSLContext whose trust managers
 * come from CompositeTrustManager. The certificate and context methods log and return null on
 * failure rather than throwing, so callers must check for null. Instances only carry descriptive
 * certificate fields set by the constructor.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public final class NetUtilities {
    public String alias;
    public String issuer;
    public String serial;
    public String subject;
    public String token;
    public boolean trusted;
    public boolean valid;

    /**
     * Pairs an SSLContext with the trust manager it was initialised with, for clients that need
     * both.
     */
    public static final class SslConfig {
        public SSLContext context;
        public X509TrustManager trustManager;

        public SslConfig(SSLContext context, X509TrustManager trustManager) {
            this.context = context;
            this.trustManager = trustManager;
        }
    }

    /**
     * Parses one X.509 certificate from the raw resource and stores it under alias "ca" in a fresh
     * in-memory key store of the platform default type.
     */
    public static KeyStore loadCertificate(Resources resources, int resId) {
        try {
            CertificateFactory instance = CertificateFactory.getInstance("X.509");
            InputStream openRawResource = resources.openRawResource(resId);
            Certificate generateCertificate;
            try {
                generateCertificate = instance.generateCertificate(openRawResource);
            } finally {
                openRawResource.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", generateCertificate);
            return keyStore;
        } catch (Exception e) {
            Logger.log("NetUtilities", "keyStoreFromFile:" + e.toString());
            return null;
        }
    }

    /**
     * Reads a PKCS12 key store from the file with the given password; a missing file or wrong
     * password is logged and yields null.
     */
    public static KeyStore loadPkcs12Store(File file, char[] password) {
        try {
            InputStream fileInputStream = new FileInputStream(file);
            KeyStore instance = KeyStore.getInstance("PKCS12");
            try {
                instance.load(fileInputStream, password);
            } finally {
                fileInputStream.close();
            }
            return instance;
        } catch (Exception e) {
            Logger.log("NetUtilities", "keyStoreFromFile:" + e.toString());
            return null;
        }
    }

    public static SSLContext getSslContext(Resources resources) {
        try {
            return createSslContext(loadCertificate(resources, R.raw.ca), null);
        } catch (Exception e) {
            Logger.log("NetUtilities", "getSSLContext:" + e.toString());
            return null;
        }
    }

    /**
     * Returns null when the trust store is null. With a client store, key managers are built from
     * it using a null key password; without one, no client certificate is offered.
     */
    public static SSLContext createSslContext(KeyStore keyStore, KeyStore clientKeyStore) {
        if (keyStore == null) {
            return null;
        }
        try {
            SSLContext instance = SSLContext.getInstance("TLS");
            CompositeTrustManager[] trustManagers = CompositeTrustManager.create(keyStore);
            KeyManager[] keyManagerArr = null;
            if (clientKeyStore != null) {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                keyManagerFactory.init(clientKeyStore, null);
                keyManagerArr = keyManagerFactory.getKeyManagers();
            }
            instance.init(keyManagerArr, trustManagers, new SecureRandom());
            return instance;
        } catch (Exception e) {
            Logger.log("NetUtilities", "getSSLContext:" + e.toString());
            return null;
        }
    }

    public static SslConfig getSslConfig(Resources resources) {
        try {
            // Uses a different raw certificate from getSslContext and sets up no client keys.
            KeyStore loadCertificate = loadCertificate(resources, R.raw.android_beta);
            if (loadCertificate == null) {
                return null;
            }
            SSLContext instance = SSLContext.getInstance("TLS");
            CompositeTrustManager[] trustManagers = CompositeTrustManager.create(loadCertificate);
            instance.init(null, trustManagers, new SecureRandom());
            // Index 0 needs CompositeTrustManager.create to return at least one manager; an empty
            // array throws here, is caught, and gives null.
            return new SslConfig(instance, trustManagers[0]);
        } catch (Exception e) {
            Logger.log("NetUtilities", "getSSLConfig:" + e.toString());
            return null;
        }
    }

    /**
     * Returns the CN value from the subject DN of the first certificate, in alias order, that has
     * one, or null. For "CN=node1, O=Lab" the parts are "CN=node1" and "O=Lab", and "node1" is
     * returned.
     */
    public static String commonNameOf(KeyStore keyStore) {
        try {
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                for (String str : ((X509Certificate) keyStore.getCertificate((String) aliases.nextElement())).getSubjectDN().toString().split(",")) {
                    // Only parts that split into exactly two pieces count, so a CN whose value
                    // contains "=" is passed over.
                    String[] split = str.trim().split("=");
                    if (split.length == 2 && split[0].contentEquals("CN")) {
                        return split[1];
                    }
                }
            }
        } catch (Exception e) {
            // A null or unloaded store, or a non-X.509 entry, raises an exception that lands here
            // and yields null.
            Logger.logError("NetUtilities", "commonNameOfCertificate: ", e);
        }
        return null;
    }

    /**
     * Returns true only when the caller holds the network-state permission, an active network
     * exists, its type is 0, 1 or 9, and it reports connected; every other path returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return false;
            }
            switch (activeNetworkInfo.getType()) {
                case 0:
                case 1:
                case 9:
                    return activeNetworkInfo.isConnected();
                default:
                    return false;
            }
        }
        Logger.log("NetUtilities", "Network permission is not granted!");
        return false;
    }

    public NetUtilities(String subject, String issuer, String serial, boolean valid, String alias, boolean trusted, String token) {
        this.subject = subject;
        this.issuer = issuer;
        this.serial = serial;
        this.valid = valid;
        this.alias = alias;
        this.trusted = trusted;
        this.token = token;
    }

    public NetUtilities() {
    }
}
