/*
 * A base view for pluggable web engines. create looks up an implementation class name in a
 * WebViewExtension by name, loads that class with the context's class loader, and calls its public
 * constructor that takes a Context.
 */
package fox.ninetales.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fox.ninetales.extension.WebViewExtension;

import java.lang.reflect.Constructor;

public abstract class FXWebView extends FrameLayout implements FXWebViewEngine {

    private static WebViewExtension register;

    /**
     * The extension is built once, from the first context passed in, and the method is
     * synchronized so only one extension is made. Lookup and reflection errors propagate to the
     * caller.
     */
    public static synchronized final FXWebView create(String name, Context context) throws Exception{
        if(register == null){
            register = new WebViewExtension(context);
        }
        String className = register.get(name);
        ClassLoader classLoader = context.getClassLoader();
        Class<?> clazz = classLoader.loadClass(className);
        Constructor<?> constructor = clazz.getConstructor(Context.class);
        return (FXWebView) constructor.newInstance(context);
    }

    public static FXWebView create(Context context) throws Exception{
        return FXWebView.create(null, context);
    }

    public FXWebView(Context context) {
        this(context, null);
    }

    public FXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
