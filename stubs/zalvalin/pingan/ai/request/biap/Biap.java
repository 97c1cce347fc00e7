package zalvalin.pingan.ai.request.biap;

/**
 * Stand-in for the ESSC SDK's service settings: keeps the service address the SDK is set up with;
 * the cashier desk is served there.
 */
public class Biap {

    private static final Biap INSTANCE = new Biap();

    private String url;

    public static Biap getInstance() {
        return INSTANCE;
    }

    public void setConfig(String url) {
        this.url = url;
    }

    public String getPayDesk() {
        return url;
    }
}
