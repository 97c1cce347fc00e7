/*
 * Serves web view requests from the CDN service. Plugin start clears the service, and each request
 * whose URL the service matches is answered with the stream the service opens, so the web view
 * loads that content instead of fetching it.
 */
package fox.core.plugins.cdn;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.core.cdn.CDNService;
import fox.ninetales.FXPlugin;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNPlugin extends FXPlugin {

	private static Logger logger = LoggerFactory.getLogger(CDNPlugin.class);

	protected void pluginInitialize() {
		CDNService cdnService = CDNService.getInstance();
		cdnService.clear();
	}

	/**
	 * Returning null lets the web view load the URL itself, both for URLs the service does not
	 * match and when opening the stream throws.
	 */
	public WebResourceResponse shouldInterceptRequest(final WebResourceRequest request) {
		final String url = request.getUrl().toString();

		final CDNService cdnService = CDNService.getInstance();
        if (cdnService.match(url)) {
        	try {
	            final InputStream inputStream = cdnService.openURL(url);
	            // Each intercepted resource is labelled with the type of its extension, text/html
	            // when the extension is unknown, in UTF-8.
	            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
	            return new WebResourceResponse(mimeType == null ? "text/html" : mimeType, "UTF-8", inputStream);
        	} catch (Exception e) {
        		logger.error(e.getMessage(), e);
        	}
        }
        return null;
	}
}
