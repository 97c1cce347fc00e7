/*
 * Loads every extension declaration file once per process into a shared ExtensionRegistry, which
 * the extension classes query by point name through getExtensionPoint. The first getInstance call
 * reads the metadata directory and text encoding from string resources and feeds each matching
 * asset file to the registry.
 */
package fox.ninetales.extension.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import fox.base.ExtensionRegistry;
import fox.base.IExtensionPoint;
import fox.base.IllegalFormatException;
import fox.ninetales.R;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class ExtensionLoader {
    private static ExtensionLoader instance;
    private static String PLUGIN_PREFIX = "fox_extension";

    private ExtensionRegistry extensionRegistry = new ExtensionRegistry();
    private ExtensionLoader(Context context)throws Exception{
        String metadataDir = context.getResources().getString(R.string.fox_ninetales_metadata_dir);
        String encoding = context.getResources().getString(R.string.fox_ninetales_encoding);
        load(context,metadataDir,extensionRegistry,encoding);
    }

    /**
     * Synchronized so that concurrent first calls build only one loader.
     */
    public static synchronized ExtensionLoader getInstance(Context context)throws Exception{
        // Later calls reuse the instance and ignore their context; if construction throws,
        // instance stays null and the next call tries again.
        if(instance == null) instance = new ExtensionLoader(context);
        return instance;
    }

    private void load(Context context,String metadataDir,ExtensionRegistry extensionRegistry,String encoding)throws IOException,
        XmlPullParserException, IllegalFormatException{
        InputStream in;
        Resources res = context.getResources();
        AssetManager assetManager = res.getAssets();
        String[] srcFileNames = assetManager.list(metadataDir);
        String fileName = null;
        for(int i = 0; i < srcFileNames.length;i++){
            // Only assets whose names start with the prefix are loaded; the other files in the
            // directory are skipped.
            if(!srcFileNames[i].startsWith(PLUGIN_PREFIX)) continue;
            fileName = metadataDir + "/" + srcFileNames[i];
            String logMsg = String.format("加载扩展点注册文件[%s]", fileName);
            Log.i("fox", logMsg);
            in = assetManager.open(fileName);

            extensionRegistry.load(in,encoding);
        }
    }

    public IExtensionPoint getExtensionPoint(String name){
        return extensionRegistry.getExtensionPoint(name);
    }

}
