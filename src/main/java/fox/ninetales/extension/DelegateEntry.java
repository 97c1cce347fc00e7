/*
 * Holds one delegate declaration from the delegate extension point: interface name, implementation
 * class name and priority, set once by the constructor and only read afterwards.
 */
package fox.ninetales.extension;

/*
 * <extension point="fox.extension.delegate">
 *     <delegate interface="fox.dom.IDOMService"
 *               class="example.dom.DomService"
 *               priority="1000"/>
 * </extension>
 *
 *
 *----------说明-------------
 *     interface 服务声明的接口名全称
 *     class     服务的实现类名全称
 *     priority  优先级，当存在重复时选择优先级大的
 */
public class DelegateEntry{
    private String interfaceName;
    private String className;
    /**
     * Is 0 when the declaration gives none or an unparsable value; DelegateExtension keeps the
     * larger one per interface.
     */
    private int priority;
    public DelegateEntry(String interfaceName,String className,int priority){
        this.interfaceName = interfaceName;
        this.className = className;
        this.priority = priority;
    }

    public String getInterfaceName(){
        return this.interfaceName;
    }

    public String getClassName(){
        return this.className;
    }

    public int getPriority(){
        return this.priority;
    }
}
