/*
 * Keeps one bridge per web view in a shared registry keyed by the view's hashCode. It creates
 * bridges on install and lets them find each other by app name. init must run before the first
 * install, because new bridges take the plugin manager from the weak reference that init sets.
 */
package fox.ninetales.engine;

import fox.ninetales.FXInterface;
import fox.ninetales.FXPluginManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FXBridgeSet {

    /**
     * Created eagerly and shared, though the public constructor still allows separate sets.
     */
    private static FXBridgeSet instance = new FXBridgeSet();

    public static FXBridgeSet getInstance(){
        return FXBridgeSet.instance;
    }

    private WeakReference<FXInterface> weakFxInterface;
    private WeakReference<FXPluginManager> weakPluginManager;
    /**
     * A ConcurrentHashMap, so single reads and writes need no outside lock.
     */
    private Map<Integer,FXBridge> bridgeMap;

    public FXBridgeSet(){
        bridgeMap = new ConcurrentHashMap<>();
    }

    public void init(FXInterface fxInterface, FXPluginManager fxPluginManager){
        this.weakFxInterface = new WeakReference<FXInterface>(fxInterface);
        this.weakPluginManager = new WeakReference<FXPluginManager>(fxPluginManager);
    }

    private FXInterface getInterface() {
        return this.weakFxInterface.get();
    }

    private FXPluginManager getPluginManager() {
        return this.weakPluginManager.get();
    }

    public boolean install(String appName, FXAppType appScope, FXWebView webView, String url){
        return this.install(appName, appScope, webView, url, null);
    }

    /**
     * A view that is already installed keeps its first bridge, so a new appName or appScope is
     * ignored, and the listener is replaced only when it is non-null. The URL is then loaded
     * through the bridge, and true is returned in each case.
     */
    public boolean install(String appName, FXAppType appScope, FXWebView webView, String url, FXWebStateListener webStateListener){
        FXBridge bridge;
        if(this.has(webView)){
            bridge  = this.get(webView);
        }else{
            bridge = new FXBridge(appName, appScope, webView, this.getPluginManager(), this);
            int code = webView.hashCode();
            this.bridgeMap.put(code, bridge);
        }
        if(webStateListener != null){
            bridge.setWebStateListener(webStateListener);
        }
        bridge.loadURL(url);
        return true;
    }

    public FXBridge get(FXWebView webView){
        int code = webView.hashCode();
        return this.bridgeMap.get(code);
    }

    public List<FXBridge> getByName(String appName){
        // Filters a copied snapshot, so the list it returns is new and not tied to the registry;
        // an unknown name gives an empty list.
        Map<Integer, FXBridge> map = new HashMap<>();
        synchronized (bridgeMap) {
            map.putAll(this.bridgeMap);
        }
        List<FXBridge> list = new ArrayList<>();
        for(Map.Entry<Integer,FXBridge> entry: map.entrySet()){
            FXBridge bridge = entry.getValue();
            if(appName.equals(bridge.getAppName())){
                list.add(bridge);
            }
        }
        return list;
    }

    public boolean has(FXWebView webView){
        int code = webView.hashCode();
        return this.bridgeMap.containsKey(code);
    }

    public void unInstall(FXWebView webView){
        int code = webView.hashCode();
        // Only the entry is removed; the settings and clients that the bridge put on the view stay
        // in place.
        this.bridgeMap.remove(code);
    }
}
