/*
 * Stand-in for the CMB one-net payment SDK (billing, not rebuilt here): a payment request.
 */
package cmbapi;

public class CMBRequest {
    public String requestData;
    public String CMBJumpAppUrl;
    public String CMBH5Url;
    public String method;
}
