package fox.base;

/**
 * All the extensions declared under one point name.
 */
public interface IExtensionPoint {
	/**
	 * Returns every extension registered under this point name.
	 */
	public IExtension[] getExtensions();
}
