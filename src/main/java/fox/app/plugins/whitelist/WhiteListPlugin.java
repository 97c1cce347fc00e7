/*
 * Reads the whiteListUrls preference once, at plugin initialization, into a WhiteList. Request
 * checks and navigation checks are both answered from that list, so the two always agree. SSL
 * errors are answered by cancelling the load.
 */
package fox.app.plugins.whitelist;

import fox.ninetales.FXPlugin;
import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXSslErrorHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 白名单插件
 * 
 * <pre>
 * 白名单是应用属性whiteListUrls的取值一个列表，其中的内容为用正则表达式表示的URL模式。
 * 当为空时表示无限制，即允许任何URL。
 * 
 * <pre>
 */
public class WhiteListPlugin extends FXPlugin {
	private WhiteList whiteList;

	@Override
	protected void pluginInitialize() {
		whiteList = new WhiteList();
		// A missing preference yields an empty list, which lets every URL through.
		List<String> list = preferences.getList("whiteListUrls", new ArrayList<String>());
		int size = list.size();
		for (int i = 0; i < size; i++) {
			String url = list.get(i);
			whiteList.add(url);
		}
	}

	@Override
	public Boolean shouldAllowRequest(String url) {
		return shouldAllowNavigation(url);
	}

	@Override
	public Boolean shouldAllowNavigation(String url) {
		return whiteList.match(url);
	}

	@Override
	public boolean onReceivedSslError(FXSslErrorHandler handler, FXSslError error) {
		handler.cancel();
		return true;
	}
}
