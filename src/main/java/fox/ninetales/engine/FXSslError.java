/*
 * An engine-neutral view of a certificate error: its primary error code, certificate and set of
 * errors.
 */
package fox.ninetales.engine;

import android.net.http.SslCertificate;

public interface FXSslError {
    int getPrimaryError();
    SslCertificate getCertificate();
    boolean hasError(int error);
    boolean addError(int error);
}
