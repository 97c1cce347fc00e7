/*
 * Forwards activity lifecycle calls one to one to the plugin manager, which is held only weakly so
 * this handler does not keep it alive. Each method reads the manager from the weak reference and
 * calls it directly, so the manager must still be reachable whenever a handler method runs.
 */
package fox.ninetales.app.handler;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import fox.ninetales.FXPluginManager;

import java.lang.ref.WeakReference;

public class ActivityHandler {
    /**
     * Weak, so get() returns null once nothing else holds the plugin manager.
     */
    private WeakReference<FXPluginManager> weakPluginManager;

    public ActivityHandler(FXPluginManager pluginManager){
        this.weakPluginManager = new WeakReference<>(pluginManager);
    }

    private FXPluginManager getPluginManager(){
        return weakPluginManager.get();
    }

    public void handleStart(){
        FXPluginManager pluginManager = getPluginManager();
        pluginManager.onStart();
    }

    public void handleResume(boolean multitasking){
        FXPluginManager pluginManager = getPluginManager();
        pluginManager.onResume(multitasking);
    }

    public void handlePause(boolean multitasking){
        FXPluginManager pluginManager = getPluginManager();
        pluginManager.onPause(multitasking);
    }

    public void handleStop(){
        FXPluginManager pluginManager = getPluginManager();
        pluginManager.onStop();
    }

    public void handleDestroy(){
        FXPluginManager pluginManager = getPluginManager();
        pluginManager.onDestroy();
    }

    public void handleNewIntent(Intent intent){
        FXPluginManager pluginManager = getPluginManager();
        pluginManager.onNewIntent(intent);
    }

    public void handleSaveInstanceState(Bundle outState){
        FXPluginManager pluginManager = getPluginManager();
        // The plugin manager's saved state goes under the key plugin, so any code that restores it
        // must read that same key.
        outState.putBundle("plugin", pluginManager.onSaveInstanceState());
    }

    public void handleConfigurationChanged(Configuration newConfig){
        FXPluginManager pluginManager = getPluginManager();
        pluginManager.onConfigurationChanged(newConfig);
    }
}
