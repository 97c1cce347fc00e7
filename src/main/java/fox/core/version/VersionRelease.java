/*
 * Unpacks a bundled archive from the app's "version" asset folder into the default file root, at
 * most once per installed app version. isVersionModified compares a mark built from the package's
 * versionCode and versionName with the mark stored in the "fox.core.version" shared preferences.
 * release wipes the output directory, copies the chosen asset into the cache root, unzips it there
 * and deletes the copy. release stores the current mark only after all of that succeeds, so
 * isVersionModified keeps returning true until a release completes. One eager instance is shared
 * through getInstance.
 */
package fox.core.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import fox.core.resource.FileAccessor;
import fox.core.util.GZIPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionRelease {

    private static Logger logger = LoggerFactory.getLogger(VersionRelease.class);
    private static VersionRelease instance = new VersionRelease();
    
    public static VersionRelease getInstance(){
        return instance;
    }
    
    private VersionRelease(){

    }
    
    /**
     * Returns false only when the stored mark equals the current one; a first run (stored default
     * "") or any exception gives true.
     */
    public boolean isVersionModified(Context context){
        try{
            String versionMark = this.getAppVersionMark(context);
            
            SharedPreferences preferences = context.getSharedPreferences("fox.core.version", Context.MODE_PRIVATE);
            String curVersionMark = preferences.getString("version", "");
            
            if( versionMark.equals(curVersionMark) ){
                return false;
            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
        
        return true;
    }
    
    public boolean release(Context context){
        try{
            Resources res = context.getResources();
            
            AssetManager assetManager = res.getAssets();
            // Names come back relative to the "version" folder, so the folder prefix has to be
            // added again when the asset is opened.
            String[] srcFileNames = assetManager.list("version");//资源文件列表
            
            if( srcFileNames == null || srcFileNames.length == 0){//没有相关的资源文件
                return false;
            }
            
            String packageName = context.getPackageName();
            // Picks the shortest name that starts with the package name, e.g. for package
            // "com.a.b", "com.a.b.zip" (11 chars) beats "com.a.b.full.zip" (16); the strict <
            // keeps the first of equal lengths.
            int index = -1;
            int prefixLen = Integer.MAX_VALUE;
            for(int i = 0 ; i < srcFileNames.length ; i ++){
                if( srcFileNames[i].startsWith(packageName) ){
                    int size = srcFileNames[i].length();
                    if( size < prefixLen ){
                        index = i;
                        prefixLen = size;
                    }            
                }
            }
            // Fallback when no name matches the package: the loop has no break, so the last name
            // starting with "version" wins.
            if( index == -1 ){
                for(int i = 0 ; i < srcFileNames.length ; i ++){
                    if( srcFileNames[i].startsWith("version") ){
                        index = i;
                    }
                }
            }
            
            if( index != -1 ){
                FileAccessor fileAccessor = FileAccessor.getInstance();
                File outDir = new File( fileAccessor.getDefaultRoot() );
                File cacheDir = new File( fileAccessor.getLocalCacheRoot() );
                
                // Everything already in the output root is deleted first, so no files from an
                // earlier release stay mixed with the new ones.
                File[] files = outDir.listFiles();
                if( files != null && files.length > 0 ){
                    for(int i = 0 ; i < files.length ; i ++){
                        fileAccessor.deleteFile(files[i]);
                    }
                }
                
                String fileName = srcFileNames[index];
                String msg = "解压初始版本文件:" + fileName;
                logger.info(msg);
                
                StringBuilder sb = new StringBuilder();
                sb.append("version/");
                sb.append(fileName);
                
                String srcFilePath = sb.toString();
                
                // The asset is copied to a real file in the cache root because the unzip call
                // works on a File, not on an asset stream.
                File targetFile = new File(cacheDir, fileName );
                this.copy(srcFilePath, targetFile , assetManager);
                
                // Entry names are first decoded as GBK and, on any exception, retried as UTF-8; a
                // second failure goes to the outer catch, returns false and skips deleting the
                // copy and storing the mark.
                try{
                    GZIPUtil.unzipFile(targetFile, outDir, "GBK" );
                }catch(Exception e){
                    GZIPUtil.unzipFile(targetFile, outDir, "UTF-8" );
                }
                
                fileAccessor.deleteFile(targetFile);
                
                String versionMark = this.getAppVersionMark(context);
                this.setAppVersionMark(context, versionMark);
                
                return true;
            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
        
        return false;
    }
    
    /**
     * apply() commits the edit in the background, so the call returns before the value is written
     * to disk.
     */
    public void setAppVersionMark(Context context,String versionMark){
        SharedPreferences preferences = context.getSharedPreferences("fox.core.version", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("version", versionMark);
        editor.apply();
    }
    
    /**
     * Builds "versionCode-versionName", e.g. 12 and "1.2.0" give "12-1.2.0"; if the package lookup
     * fails the result is "".
     */
    public String getAppVersionMark(Context context){
        String versionMark = "";
        
        try{
            PackageManager packageManager = context.getPackageManager();
            String mainPkgName = context.getPackageName();
            PackageInfo mainPkgInfo = packageManager.getPackageInfo( mainPkgName , 0 );
            versionMark = mainPkgInfo.versionCode + "-" + mainPkgInfo.versionName;
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
        
        return versionMark;
    }
    
    /*
     * 拷贝asset文件 到文件系统中
     * */
    private boolean copy(String srcFilePath,File targetFile,AssetManager assetManager) throws Exception{
        // Missing parent directories of the target are created before the output stream is opened.
        File parentFile = targetFile.getParentFile();
        if (parentFile.isDirectory() == false)
            parentFile.mkdirs();
        
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new BufferedInputStream(assetManager.open(srcFilePath));
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks; any read or write error propagates to the caller, and
            // errors on close are ignored so both streams are always closed.
            while ((len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
            out.flush();
        }
        finally
        {
            if (in != null) try { in.close(); } catch (Exception e) {}
            if (out != null) try { out.close(); } catch (Exception e) {}
        }
        return true;
    }
}
