/*
 * Resolves an interface to an implementation. The delegate extension maps the interface name to a
 * class name, and ObjectFactory supplies an object of that class in prototype scope.
 */
package fox.ninetales.delegate;

import android.content.Context;

import fox.ninetales.FXPlatform;
import fox.ninetales.extension.DelegateEntry;
import fox.ninetales.extension.DelegateExtension;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

public class DelegateManager {
    /**
     * Created when the class loads, so FXPlatform must already hold its context by then.
     */
    private static DelegateManager instance = new DelegateManager();
    private DelegateExtension delegateExtension;

    public static DelegateManager getInstance(){
        return instance;
    }

    public DelegateManager(){
        Context context = FXPlatform.getInstance().getContext();
        this.delegateExtension = new DelegateExtension(context);
    }

    /**
     * Looks up the binary name from Class.getName, for example a.b.Outer$Inner for a nested type.
     * A null type gives null, and the cast to T is unchecked.
     */
    public <T> T getDelegate(Class<T> interfaceType) throws Exception{
        if(interfaceType == null){
            return null;
        }
        String interfaceName = interfaceType.getName();
        DelegateEntry entry = delegateExtension.get(interfaceName);
        String className = entry.getClassName();
        return (T) ObjectFactory.getInstance().get(className, Scope.prototype);
    }

    public Object getDelegate(String interfaceName) throws Exception{
        if(interfaceName == null){
            return null;
        }
        DelegateEntry entry = delegateExtension.get(interfaceName);
        String className = entry.getClassName();
        return ObjectFactory.getInstance().get(className, Scope.prototype);
    }
}
