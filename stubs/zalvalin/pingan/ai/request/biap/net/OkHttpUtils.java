package zalvalin.pingan.ai.request.biap.net;

/**
 * Stand-in for the ESSC SDK's HTTP client setup. The stand-in SDK makes no HTTP calls of its own
 * (its screens load pages in a web view), so there is no client to set up.
 */
public class OkHttpUtils {

    public static void init() {
    }
}
