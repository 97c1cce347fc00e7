/*
 * Routes action names to native handler classes that are declared as configuration elements under
 * one extension point. The first call to init loads a map from each action to the module that wins
 * on priority, using the main activity as the loader context. Later calls skip loading until reset
 * clears the flag. call runs init, looks up the module, gets an INative instance from
 * ObjectFactory in singleton or prototype scope and hands the action over to it. Lookup failures
 * and thrown exceptions go back through the caller's callback as ERROR.
 */
package fox.core.plugins.natives;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.core.ICallback;
import fox.ninetales.FXPlatform;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeManager {

	private static Logger logger = LoggerFactory.getLogger(NativeManager.class);
	
	private static NativeManager instance = new NativeManager();
	
	private String NATIVE_POINT = "fox.extension.native";
	
	/**
	 * Maps each action to its winning module. It is replaced as a whole on each load and never
	 * changed in place.
	 */
	private Map<String, NativeModule> nativeMap = new HashMap<String, NativeModule>();
	
	private boolean initialized = false;
	
	public static NativeManager getInstance(){
		return instance;
	}
	
	/**
	 * init
	 */
	public synchronized void init(){
		if(initialized){
			return;
		}
		Context context = FXPlatform.getInstance().getMainActivity();
		// If loading fails partway, the entries built so far are kept and the flag is still set,
		// so the load is not retried until reset runs.
		this.nativeMap = loadNativeExtension(context);
		initialized = true;
	}
	
	public synchronized void reset(){
		// The old map stays in place and keeps serving lookups until the next init rebuilds it.
		this.initialized = false;
	}
	
	/**
	 * load native extension
	 * @param context
	 * @return
	 */
	private Map<String, NativeModule> loadNativeExtension(Context context){
		Map<String, NativeModule> map = new HashMap<String, NativeModule>();
		try{
			IExtensionPoint point = ExtensionLoader.getInstance(context).getExtensionPoint(NATIVE_POINT);
			IExtension[] extensions = point.getExtensions();
			for(IExtension e : extensions){
				IConfigElement[] nodes = e.getConfigElements();
				for(IConfigElement node : nodes){
					String action = node.getAttribute("action");
					String className = node.getAttribute("class");
					String scope = node.getAttribute("scope");
					// A missing or non-numeric priority falls back to 0.
					int priority = 0;
					String priorityValue = node.getAttribute("priority");
					if(priorityValue != null){
						try{
							priority = Integer.parseInt(priorityValue);
						}catch(Exception err){
							
						}
					}
					// For a repeated action, the entry with the higher priority wins and a tie
					// keeps the one seen first. For example, "a" at priority 0 is replaced by "a"
					// at priority 5, but a second "a" at priority 5 does not replace the first.
					NativeModule preNativeModule = map.get(action);
					if(preNativeModule == null || preNativeModule.priority < priority){
						NativeModule nativeModule = new NativeModule();
						nativeModule.className = className;
						nativeModule.scope = scope;
						nativeModule.priority = priority;
						map.put(action, nativeModule);
					}
				}
			}
		}catch(Exception error){
			logger.error(error.getMessage(), error);
		}
		return map;
	}
	
	/**
	 * wrap json result
	 * @param code
	 * @param message
	 * @param data
	 * @return
	 */
	private JSONObject createJsonResult(int code, String message, Object data){
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("code", code);
			jsonObj.put("message", message == null ? "" : message);
			jsonObj.put("data", data != null ? data.toString() : "");
			return jsonObj;
		} catch (Exception error) {
			logger.error(error.getMessage(), error);
		}
		return new JSONObject();
	}
	
	/**
	 * native method call
	 * @param action
	 * @param param
	 * @param callbackContext
	 */
	public void call(String action, String param, ICallback callbackContext){
		// init is synchronized, so concurrent first calls load the map only once.
		init();
		NativeModule module = nativeMap.get(action);
		if(module == null){
			callbackContext.callback(ICallback.ERROR, "unknown action");
			return;
		}
		Scope scope = Scope.prototype;
		// A scope of "singleton" selects singleton scope, and any other value, including null,
		// keeps prototype scope.
		if("singleton".equals(module.scope)){
			scope = Scope.singleton;
		}
		try {
			// If the configured class does not implement INative, the ClassCastException is caught
			// below and reported as an error.
			INative nativeInterface = (INative) ObjectFactory.getInstance().get(module.className, scope);
			nativeInterface.call(action, param, callbackContext);
		} catch (Exception error) {
			String errorMsg = error.getMessage();
			logger.error(errorMsg, error);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}
	
}
