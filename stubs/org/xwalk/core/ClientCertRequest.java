/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core), which renders pages and is not rebuilt
 * here: only the members the app calls, with no rendering.
 */
package org.xwalk.core;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/** A server's request for a client certificate. */
public interface ClientCertRequest {
    String[] getKeyTypes();

    Principal[] getPrincipals();

    String getHost();

    int getPort();

    void proceed(PrivateKey privateKey, List<X509Certificate> chain);

    void ignore();

    void cancel();
}
