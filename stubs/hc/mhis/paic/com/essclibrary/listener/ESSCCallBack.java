package hc.mhis.paic.com.essclibrary.listener;

/**
 * Stand-in for the ESSC SDK's screen callback: answers with the page the SDK's main screen was
 * on when it closed.
 */
public interface ESSCCallBack {

    void onResult(String result);
}
