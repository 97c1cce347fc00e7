/*
 * Stand-in for the CMB one-net payment SDK (billing, not rebuilt here): receives the answers.
 */
package cmbapi;

public interface CMBEventHandler {
    void onResp(CMBResponse response);
}
