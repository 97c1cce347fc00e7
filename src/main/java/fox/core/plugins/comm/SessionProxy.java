/*
 * Lets script code read and set the id of the current session held by SessionManager, through two
 * methods exposed to the web view.
 */
package fox.core.plugins.comm;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

public class SessionProxy extends FXProxy {

	@JavascriptInterface
	public void setId(final String id) {
		final Session session = SessionManager.getInstance().get();
		session.setId(id);
	}
	
	@JavascriptInterface
	public String getId() {
		final Session session = SessionManager.getInstance().get();
		return session.getId();
	}
}
