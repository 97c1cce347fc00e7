/*
 * Serves files whose URLs start with a configured alias, trying an in-memory cache first, then a
 * local file whose MD5 matches a remote stamp, then a download into that file. The single instance
 * reads the CDN preferences and resource strings when the class loads. openURL turns the URL into
 * a relative path and puts the remote and local roots in front of it. clear empties only the
 * memory cache.
 */
package fox.core.cdn;

import android.app.Activity;
import android.content.res.Resources;

import fox.core.R;
import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.MD5Util;
import fox.core.version.VersionAddress;
import fox.ninetales.FXPlatform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNService {
    private static String FILE_SERVICE = "publicity/fileService";
    /**
     * Built eagerly, so the main activity must already exist when this class is first touched.
     */
    private static CDNService instance = new CDNService();
    private Logger logger = LoggerFactory.getLogger(CDNService.class);
    /**
     * Keyed by the full requested URL; entries stay until clear is called.
     */
    private Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();
    private String alias;
    private String cachePath;
    private String url;
    private int timeout;

    private String cdnRemotePath;
    private String cdnLocalPath;

    private CDNService() {
        ConfigPreference pref = ConfigPreference.getInstance();
        this.alias = pref.getString("CDN", "alias", "https://cdn.jsdelivr.net");
        this.cachePath = pref.getString("CDN", "cache", "workspace/cdn");
        this.url = pref.getString("CDN", "url", "");
        // -1 is passed unchanged to every HttpRequester call when no timeout is configured.
        this.timeout = pref.getInt("CDN", "timeout", -1);

        Activity activity = FXPlatform.getInstance().getMainActivity();
        Resources resources = activity.getResources();
        this.cdnRemotePath = resources.getString(R.string.fox_core_version_cnd_remote);
        this.cdnLocalPath = resources.getString(R.string.fox_core_version_cnd_local);

        FileAccessor fileAccessor = FileAccessor.getInstance();
        // cachePath is formatted once here, so parserCachePath can join onto it directly.
        this.cachePath = fileAccessor.formatPath(this.cachePath);
    }

    public static CDNService getInstance() {
        return instance;
    }

    public boolean match(String url) {
        // This is a case-sensitive prefix test against the alias.
        return url.startsWith(alias);
    }

    /**
     * Cuts off as many characters as the alias has, so callers should check match first; the rest
     * is formatted and appended to cachePath after a slash.
     */
    private String parserCachePath(String url) {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        int index = this.alias.length();
        String path = url.substring(index);
        path = fileAccessor.formatPath(path);
        return this.cachePath +"/"+path;
    }

    private String getLocalCDNPath(String path) {
        return this.cdnLocalPath +"/"+path;
    }

    private String getRemoteCDNPath(String path) {
        return this.cdnRemotePath +"/"+path;
    }

    public InputStream openURL(String url) throws Exception {
        // A hit skips the network entirely, so later remote changes go unseen until clear.
        byte[] bytes = cache.get(url);
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }

        // The same relative path is placed under both the remote and the local root, so the two
        // copies line up one to one.
        String path = parserCachePath(url);
        String remotePath = getRemoteCDNPath(path);
        String localPath = getLocalCDNPath(path);
        String requestURL = this.url;
        // An empty configured url means the version server, for the stamp and the download alike.
        if (requestURL==null || requestURL.length()==0) {
            requestURL = VersionAddress.getInstance().checkAndGet();
        }
        // Fetched on every cache miss, even when a local file already exists.
        String remoteMD5 = HttpRequester.getRemoteFileStamp(requestURL, FILE_SERVICE, remotePath, this.timeout);

        FileAccessor fileAccessor = FileAccessor.getInstance();
        File file = fileAccessor.getFile(localPath);

        // Reuse the local copy when its digest matches the remote stamp
        if (file.isFile()) {
            byte[] localBytes = fileAccessor.getRawContentAsBytes(file);
            String localMD5 = MD5Util.digestMD5(localBytes);
            if (remoteMD5.equals(localMD5)) {
                cache.put(url, localBytes);
                return new ByteArrayInputStream(localBytes);
            }
        }

        // Reached when the local file is missing or its digest differs; the downloaded file is
        // read back so the cache and the returned stream hold the saved bytes.
        HttpRequester.download(requestURL, FILE_SERVICE, remotePath, file, this.timeout, false);
        byte[] localBytes = fileAccessor.getRawContentAsBytes(file);
        cache.put(url, localBytes);
        return new ByteArrayInputStream(localBytes);
    }

    public void clear() {
        cache.clear();
    }
}
