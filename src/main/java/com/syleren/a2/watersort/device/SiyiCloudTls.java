/*
 * Builds the TLS socket factory for the cloud endpoint. With no file named it returns the platform
 * default. Otherwise it trusts only the certificates read from one file inside the given
 * directory. Each certificate must be currently valid and marked as a CA, or the whole file is
 * refused.
 */
package com.syleren.a2.watersort.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SiyiCloudTls {
    private SiyiCloudTls() {}

    public static SSLSocketFactory fromPrivateCa(File parent, String fileName)
            throws IOException, GeneralSecurityException {
        if (fileName == null) return HttpsURLConnection.getDefaultSSLSocketFactory();
        if (fileName.trim().isEmpty()) throw new CertificateException("LAN_NOT_CONFIGURED");
        File requested = new File(fileName);
        if (!requested.isAbsolute()) requested = new File(parent, fileName);
        // Canonicalizing resolves ".." and symbolic links before the prefix check, so
        // "../other.pem" or a link pointing out of the directory is refused.
        requested = requested.getCanonicalFile();
        if (!requested.toPath().startsWith(parent.getCanonicalFile().toPath())
                || !requested.isFile()) {
            throw new IOException("LAN_NOT_CONFIGURED");
        }
        Collection<? extends Certificate> certificates;
        try (InputStream in = new FileInputStream(requested)) {
            certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        if (certificates.isEmpty()) throw new CertificateException("LAN_NOT_CONFIGURED");
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, so only the file's certificates are trusted.
        trustStore.load(null, null);
        int index = 0;
        for (Certificate certificate : certificates) {
            X509Certificate x509 = (X509Certificate) certificate;
            x509.checkValidity();
            // A negative value means the certificate is not a CA, so a server leaf certificate in
            // the file rejects it.
            if (x509.getBasicConstraints() < 0) {
                throw new CertificateException("LAN_NOT_CONFIGURED");
            }
            // Aliases run siyi-ca-0, siyi-ca-1 and on, keeping each entry distinct.
            trustStore.setCertificateEntry("siyi-ca-" + index++, x509);
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered.
        context.init(null, trustManagers.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
