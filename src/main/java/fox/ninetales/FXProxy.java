/*
 * Turns a plugin subclass into a reflective dispatcher. initialize records each method declared on
 * the runtime class whose annotation type name ends with "JavascriptInterface", and execute looks
 * the action up by method name, converts the arguments to strings and invokes the method on a
 * clone that carries the call's callback context. Failures come back as a JSON object with the
 * ERROR code and a message instead of being thrown. The callback, success, error, process and
 * fireEvent helpers forward to that per-call context.
 */
package fox.ninetales;

import android.util.Log;

import fox.ninetales.engine.FXWebView;
import fox.ninetales.prototype.MethodInvoker;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FXProxy extends FXPlugin implements Cloneable
{
    private FXInterface fxInterface;
    private Map<String, Method> methodMap = new HashMap<String, Method>();
    private FXCallbackContext callbackContext;
    
    /**
     * Matching by name suffix accepts any annotation type named this way, whatever its package.
     */
    private boolean isJavascriptInterface(Annotation[] annotations)
    {
        if(annotations == null)
        {
            return false;
        }
        for(int i = 0; i < annotations.length; i++)
        {
            if(annotations[i].annotationType().getCanonicalName().endsWith("JavascriptInterface"))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void initialize(FXInterface fxInterface, FXWebView rootWebView)
    {
        this.fxInterface = fxInterface;
        Class clazz = this.getClass();
        // getDeclaredMethods sees only methods declared on the concrete subclass, not inherited
        // ones, and overloads share one name key, so only one of them is kept.
        Method[] methods = clazz.getDeclaredMethods();
        for(int i = 0; i < methods.length; i++)
        {
            Annotation[] annotations = methods[i].getAnnotations();
            if(isJavascriptInterface(annotations))
            {
                String methodName = methods[i].getName();
                methodMap.put(methodName, methods[i]);
            }
        }
    }
    
    public FXInterface getFxInterface()
    {
        return this.fxInterface;
    }

    @Override
    public final Object execute(String action, String rawArgs, FXCallbackContext callbackContext) throws JSONException
    {
        // Malformed text throws JSONException to the caller before any method lookup happens.
        JSONArray args = new JSONArray(rawArgs);
        return execute(action, args, callbackContext);
    }
    
    @Override
    public final Object execute(String action, JSONArray args, FXCallbackContext callbackContext)
    {
        FXArgs fxArgs = new FXArgs(args);
        return execute(action, fxArgs, callbackContext);
    }
    
    /**
     * 回调JS函数
     * @param keepCallback 是否持续回调js
     * @param status 回调状态
     * @param args 回调消息体
     */
    public void callback(boolean keepCallback, FXPluginResult.Status status, Object args)
    {
        callbackContext.callback(keepCallback, status, args);
    }
    
    /**
     * 回调JS函数
     * @param status 回调状态
     * @param args 回调消息体
     */
    public void callback(FXPluginResult.Status status, Object args)
    {
        callbackContext.callback(false, status, args);
    }
    
    
    /**
     * 回调JS函数
     * @param status 回调状态
     * @param jsonObject 回调消息体
     */
    public void callback(FXPluginResult.Status status, JSONObject jsonObject)
    {
        // Sends the object's string form. success and error pass their Object argument through
        // callback(Status, Object), so a JSONObject given to them takes that overload instead.
        callbackContext.callback(false, status, jsonObject.toString());
    }
    
    /**
     * 回调JS函数(快捷方法)
     * code为FXPluginResult.Status.SUCCESS.value()
     * @param data 回调数据
     */
    public void success(Object data)
    {
        callback(FXPluginResult.Status.SUCCESS, data);
    }
    
    /**
     * 回调JS函数(快捷方法)
     * code为FXPluginResult.Status.ERROR.value()
     * @param data 回调数据
     */
    public void error(Object data)
    {
        callback(FXPluginResult.Status.ERROR, data);
    }
    
    /**
     * 回调JS函数(快捷方法)
     * @param data 回调数据
     */
    public void process(Object data)
    {
        callbackContext.process(data);
    }
    
    /**
     * 触发JS事件
     * @param eventType 事件类型
     * @param eventData 事件数据
     */
    public void fireEvent(String eventType, String eventData)
    {
        callbackContext.fireEvent(eventType, eventData);
    }

    /**
     * 触发JS事件
     * @param eventType 事件类型
     */
    public void fireEvent(String eventType)
    {
        callbackContext.fireEvent(eventType);
    }
    
    /**
     * Reads the per-call context, so it is meaningful only on the clone that execute sets up.
     */
    public boolean isAsync()
    {
        return callbackContext.isAsync();
    }
    
    @Override
    public final Object execute(String action, FXArgs args, FXCallbackContext callbackContext)
    {
        // An unknown action returns the error JSON directly; the empty object is returned only if
        // building that JSON fails.
        Method method = methodMap.get(action);
        if(method == null)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put("code", FXPluginResult.Status.ERROR.value());
                json.put("data", "not such method");
                return json;
            }
            catch(Exception e)
            {
                Log.e("fox", e.getMessage());
            }
            return new JSONObject();
        }
        int size = args.length();
        String[] params = new String[size];
        for(int i = 0; i < size; i++)
        {
            // Every argument becomes a string through optString, so numbers, booleans and nested
            // JSON reach the method in text form.
            params[i] = args.optString(i);
        }
        try
        {
            // Each call works on its own clone, so concurrent calls don't overwrite each other's
            // callbackContext, and the helpers above read that field from the clone.
            FXProxy target = (FXProxy)this.clone();
            target.callbackContext = callbackContext;
            return MethodInvoker.invoke(target, method, params);
        }
        catch(Exception e)
        {
            Throwable throwable = e;
            // Reflection wraps exceptions thrown by the invoked method, so this unwraps them to
            // report the method's own message rather than the wrapper's.
            if(e instanceof InvocationTargetException)
            {
                InvocationTargetException ex = (InvocationTargetException)e;
                throwable = ex.getTargetException();
            }
            String errorMsg = throwable.getMessage();
            Log.e("fox", errorMsg, throwable);
            try
            {
                JSONObject json = new JSONObject();
                json.put("code", FXPluginResult.Status.ERROR.value());
                json.put("data", errorMsg);
                return json;
            }
            catch (Exception e1)
            {
                Log.e("fox", e1.getMessage());
            }
            return new JSONObject();
        }
    }
}
