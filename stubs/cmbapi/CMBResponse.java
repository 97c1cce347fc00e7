/*
 * Stand-in for the CMB one-net payment SDK (billing, not rebuilt here): the answer to a request.
 */
package cmbapi;

public class CMBResponse {
    public int respCode;
    public String respMsg;
}
