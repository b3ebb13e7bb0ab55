/*
 * Single-method contract that maps one X.509 certificate to another.
 */
package app.security;

import java.security.cert.X509Certificate;

public interface CertificateTransformer {

    X509Certificate transform(X509Certificate x509);
}
