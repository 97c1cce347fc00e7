/*
 * Exposes a shared Bus store to script calls: initialize creates the Bus, and syncExecute copies
 * the call arguments into an array and routes put, get, remove or clear to it by action name.
 */
package fox.core.plugins.bus;

import fox.ninetales.FXArgs;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlugin;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.storage.Bus;

public class ShareBus extends FXPlugin {

	private Bus bus;
	
	public void initialize(final FXInterface fxInterface, final FXWebView rootWebView) {
		this.bus = new Bus();
	}
	
	/**
	 * Action names match case-insensitively; an unknown action returns false, and clear returns
	 * true.
	 */
	public Object syncExecute(final String action, final FXArgs args) {
		final int argsLen = args.length();
		final Object[] params = new Object[argsLen];
		for (int i = 0; i < argsLen; i++) {
			params[i] = args.opt(i);
		}
		
		if ("put".equalsIgnoreCase(action)) {
			return bus.put(params);			
		}
		if ("get".equalsIgnoreCase(action)) {
			return bus.get(params);
		}
		if ("remove".equalsIgnoreCase(action)) {
			return bus.remove(params);
		}
		if ("clear".equalsIgnoreCase(action)) {
			bus.clear();
			return true;
		}
		
		return false;
	}
}
