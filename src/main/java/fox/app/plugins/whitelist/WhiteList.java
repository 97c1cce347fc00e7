/*
 * Holds compiled URL patterns in insertion order, and match tries them in turn, stopping at the
 * first one that fits the whole URL.
 */
package fox.app.plugins.whitelist;

import java.util.ArrayList;
import java.util.List;

public class WhiteList {
	/**
	 * Filled only through add, which compiles each entry as it arrives.
	 */
	List<URLPattern> urlPatterns = new ArrayList<URLPattern>();

	public void add(String url) {
		URLPattern urlPattern = new URLPattern(url);
		this.urlPatterns.add(urlPattern);
	}

	/**
	 * 若白名单中设置了匹配项，则按匹配项进行处理，若没有设置任何匹配项则默认允许任何URL
	 */
	public boolean match(String url) {
		int size = urlPatterns.size();
		if (size == 0) {
			return true;
		} else {
			for (int i = 0; i < size; i++) {
				URLPattern pattern = urlPatterns.get(i);
				if (pattern.match(url)) {
					return true;
				}
			}
			return false;
		}
	}
}
