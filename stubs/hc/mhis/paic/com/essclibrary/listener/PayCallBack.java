package hc.mhis.paic.com.essclibrary.listener;

/**
 * Stand-in for the ESSC SDK's pay callback: takes the cashier desk address to open.
 */
public interface PayCallBack {

    void onpulldesk(String url);
}
