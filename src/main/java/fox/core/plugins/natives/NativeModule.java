/*
 * Holds the class name, scope and priority of one action's handler.
 */
package fox.core.plugins.natives;

public class NativeModule{

	public String className;
	
	public String scope;
	
	public int priority;
	
}
