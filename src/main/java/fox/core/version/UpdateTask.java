/*
 * Keeps a local directory, or a single local file, in step with a remote resource path served
 * through a file service over HTTP. resolve() asks the server for the real path and its type.
 * check() compares a remote and a local version mark, then compares the server's per-file MD5 and
 * size listing with MD5s computed over the local tree, filling the download set and the removal
 * list. update() fetches what check() queued: large files by breakpoint download, small files
 * alone or in batches. It then deletes the extra local files and writes the new version mark. The
 * three calls share state through fields, so they must run in the order resolve, check, update on
 * the same instance.
 */
package fox.core.version;

import fox.core.IProcess;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTask implements IUpdateTask {
     /**
      * Server-side stamp of one remote file, holding its MD5 text and byte size from the stamp
      * listing; size decides between breakpoint and batch download and feeds getNeedDownloadSize.
      */
     private class Node {
          public String md5;
          public long size;
     }

     private static Logger logger = LoggerFactory.getLogger(UpdateTask.class);
     /**
      * Service path appended to the address in resolve() and passed as the service argument to
      * every HttpRequester call.
      */
     private static String FILE_SERVICE = "publicity/fileService";
     private String address; // 资源服务器地址
     private String requestPath;
     /**
      * Filled by resolve() from the server's "path" field; its length plus one is stripped from
      * each remote path to get the local relative path, e.g. "res/app" (7 chars) turns
      * "res/app/img/a.png" into "img/a.png" via substring(8).
      */
     private String realRequestPath;
     private File saveFile; // 保存文件
     /**
      * Filled by resolve(), falling back to DIRECTORY when the response has no "type"; FILE is
      * matched ignoring case, while the version shortcut in check() matches DIRECTORY exactly.
      */
     private String fileType;
     /**
      * Remote version text captured by check() only when it differs from the local mark;
      * saveVersion() writes nothing while it is null.
      */
     private String version;
     private boolean updatedRestart = false; // 更新后是否需要重启
     private boolean necessary = true; // 是否必须下载
     /**
      * 3 * 60 * 1000 evaluates to 180000 and is passed unchanged to every download call.
      */
     private int timeout = 3 * 60 * 1000; // 超时时间
     /**
      * With the -1 defaults here and on the count below, the test unitCount >= downloadUnitCount
      * is already true after the first small file is queued, so each small file is flushed on its
      * own.
      */
     private long downloadUnitSize = -1; // 下载单元大小
     private int downloadUnitCount = -1; // 每个下载单元文件个数
     /**
      * 5 * 1024 * 1024 = 5242880 bytes; a file whose server size is at or above this threshold is
      * fetched by breakpoint download instead of joining a batch.
      */
     private long largeFileSize = 5 * 1024 * 1024; // 超过5M为大文件
     /**
      * Keyed by the full remote path as listed by the server; check() fills it and update() and
      * getNeedDownloadSize() read node sizes from it.
      */
     private Map<String, Node> serverResourceStamps = new HashMap<String, Node>();
     /**
      * Relative paths of local files with no matching server entry; update() deletes each one
      * under saveFile.
      */
     private List<String> removeFileList = new ArrayList<String>();
     /**
      * Full remote paths to fetch; being a set, a path listed twice is queued once.
      */
     private Set<String> needDownloadSet = new HashSet<String>();
     /**
      * Name of the version mark, looked up under requestPath on the server and directly under
      * saveFile locally.
      */
     private String markFileName = "version.json";

     /**
      * Leaves address, paths and saveFile null, so the setters must fill them before resolve() is
      * called.
      */
     public UpdateTask() {
     }

     /**
      * 构造函数
      * 
      * @param address 地址
      * @param requestPath 请求的路径
      * @param saveFile 本地保存目录
      * @param timeout 超时时间
      * @param downloadUnitSize 下载单元大小(最大值)
      * @param downloadUnitCount 下载单元中文件个数(最大值)
      * @param largeFileSize 大文件定义
      */
     public UpdateTask(String address, String requestPath, File saveFile, int timeout, int downloadUnitCount,
               long downloadUnitSize, long largeFileSize) {
          // Callers pass the unit count before the unit size, the reverse of the order in the
          // parameter list above.
          this.address = address;
          this.requestPath = requestPath;
          this.saveFile = saveFile;
          this.timeout = timeout;
          this.downloadUnitCount = downloadUnitCount;
          this.downloadUnitSize = downloadUnitSize;
          this.largeFileSize = largeFileSize;
     }

     /**
      * 遍历本地保存目录，计算各文件的MD5码
      * 
      * @return 相对路径到MD5码的映射
      */
     private Map<String, String> loadLocalCache() {
          long start = System.currentTimeMillis();
          if (logger.isDebugEnabled()) {
               String absolutePath = saveFile.getAbsolutePath();
               logger.debug("遍历资源保存目录:" + absolutePath);
          }
          Map<String, String> stampCache = new HashMap<String, String>();
          File root = saveFile;
          // The save target is passed as both start and root, so when it is a plain file
          // getFileName returns its bare name and the map holds a single entry, which the
          // single-file check relies on.
          refreshFileList(saveFile, root, stampCache);
          if (logger.isDebugEnabled()) {
               long elapsed = System.currentTimeMillis() - start;
               logger.debug("资源遍历耗时:" + elapsed + "毫秒");
          }
          return stampCache;
     }

     private void refreshFileList(File file, File root, Map<String, String> stampCache) {
          // Zero-length files are left out, so an empty local file counts as missing when the
          // server lists it with a size, and it is not queued for deletion by the size-zero skip
          // in check().
          if (file.isFile() && file.length() > 0) {
               String name = getFileName(file, root);
               String md5;
               try {
                    md5 = MD5Util.digestMD5(file);
               } catch (Exception e) {
                    // An empty MD5 compares unequal to any non-empty server MD5, so an unreadable
                    // file is downloaded again rather than stopping the whole scan.
                    md5 = "";
                    logger.error("文件[" + name + "]计算MD5码出错", e);
               }
               stampCache.put(name, md5);
          } else if (file.isDirectory()) {
               File[] files = file.listFiles();
               // listFiles returns null when the directory cannot be read; that subtree then adds
               // no entries.
               if (files == null) {
                    return;
               }
               for (int i = 0; i < files.length; i++) {
                    refreshFileList(files[i], root, stampCache);
               }
          }
     }

     /**
      * Canonical resolution collapses ".." and symbolic links before the prefix test; for base
      * /data/res, "../x" resolves to /data/x and is rejected, and because Path.startsWith compares
      * whole name elements, /data/resX does not count as inside. The base itself is also rejected,
      * and an IOException makes the entry count as outside.
      */
     private boolean isInsideSaveFile(String relativePath) {
          try {
               File base = saveFile.getCanonicalFile();
               File target = new File(base, relativePath).getCanonicalFile();
               return !target.equals(base) && target.toPath().startsWith(base.toPath());
          } catch (IOException e) {
               logger.error(e.getMessage(), e);
               return false;
          }
     }

     /**
      * Builds the key that check() matches against server paths: the root path and one separator
      * are cut off and backslashes become slashes, e.g. root C:\app\res and file
      * C:\app\res\img\a.png give "img/a.png". The root test is by reference, which holds because
      * loadLocalCache passes the same object twice.
      */
     private String getFileName(File file, File root) {
          try {
               if (file == root) {
                    String name = file.getName();
                    return name;
               }
               String name = file.getAbsolutePath();
               int len = root.getAbsolutePath().length();
               name = name.substring(len + 1);
               name = name.replace("\\", "/");
               return name;
          } catch (Exception e) {
               logger.error(e.getMessage(), e);
          }
          return "";
     }

     @Override
     public String getRemoteVersion() throws Exception {
          // The mark is looked up under the configured requestPath, not under the path returned by
          // resolve().
          String versionFilePath = requestPath + "/" + markFileName;

          // The existence probe lets a missing mark yield null, which check() treats as "no
          // version known" and then falls back to a full MD5 comparison.
          boolean exists = HttpRequester.isRemoteFileExists(address, FILE_SERVICE, versionFilePath, -1);
          if (!exists) {
               return null;
          }

          ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
          HttpRequester.download(address, FILE_SERVICE, versionFilePath, byteOut, timeout, false);
          // The whole body is compared verbatim with the local mark, so any byte difference, a
          // trailing newline included, counts as a new version.
          String version = byteOut.toString("UTF-8");
          return version;
     }

     @Override
     public String getLocalVersion() throws Exception {
          String versionFilePath = saveFile.getAbsolutePath() + "/" + markFileName;
          FileAccessor fileAccessor = FileAccessor.getInstance();
          File localVersionFile = fileAccessor.getFile(versionFilePath);
          // Returning null makes the local mark differ from any remote version, so check() goes on
          // to compare files.
          if (!localVersionFile.exists()) {
               return null;
          }
          InputStream in = null;
          try {
               ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
               in = fileAccessor.openRawInputStream(localVersionFile);
               byte[] buffer = new byte[1024];
               int len = 0;
               // Copies in 1024-byte chunks until end of stream; the text is decoded as UTF-8 only
               // after the whole file is read.
               while ((len = in.read(buffer)) != -1) {
                    byteOut.write(buffer, 0, len);
               }
               String localVersion = byteOut.toString("UTF-8");
               return localVersion;
          } finally {
               // Close errors are ignored so they cannot hide the version already read or an
               // earlier exception.
               if (in != null) {
                    try {
                         in.close();
                    } catch (Exception e) {
                    }
               }
          }
     }

     /**
      * Writes the version captured by check() as UTF-8 into the local mark. It returns false
      * without writing when no version was captured, and on a write error; the callers here do not
      * read the result.
      */
     private boolean saveVersion() {
          if (version == null) {
               return false;
          }

          String versionFilePath = saveFile.getAbsolutePath() + "/" + markFileName;
          FileAccessor fileAccessor = FileAccessor.getInstance();
          File localVersionFile = fileAccessor.getFile(versionFilePath);
          OutputStream out = null;
          try {
               out = fileAccessor.openRawOutputStream(localVersionFile);
               byte[] bytes = version.getBytes("UTF-8");
               out.write(bytes);
               out.flush();
          } catch (Exception e) {
               logger.error(e.getMessage(), e);
               return false;
          } finally {
               if (out != null) {
                    try {
                         out.close();
                    } catch (Exception e) {
                    }
               }
          }
          return true;
     }

     @Override
     public UpdateStatus resolve() {
          if (logger.isDebugEnabled()) {
               logger.debug("解析资源 path:" + requestPath);
          }
          try {
               Map<String, String> header = new HashMap<String, String>();
               // Sent as a form post with app, path and scope fields; the reply is parsed as JSON
               // in the response's own encoding.
               header.put("Content-Type", "application/x-www-form-urlencoded");
               Map<String, Object> data = new HashMap<String, Object>();
               data.put("app", "resolvePath");
               data.put("path", requestPath);
               data.put("scope", VersionScope.get());
               String requestAddress = address + "/" + FILE_SERVICE;
               HttpResponse rsp = HttpRequester.post(requestAddress, header, data, "UTF-8", -1, true);
               int code = rsp.getCode();
               // A non-200 reply maps to NOT_CONNECT, while a thrown exception, including a JSON
               // parse error, maps to UPDATE_FAIL.
               if (code == 200) {
                    byte[] bytes = rsp.getData();
                    String s = new String(bytes, rsp.getEncoding());
                    JSONObject jsonObject = JsonHelper.parser(s);
                    // Defaults to an empty path when the reply has none, which check() and
                    // update() then use as the listing root.
                    realRequestPath = JsonHelper.getValue(jsonObject, "path", "");
                    fileType = JsonHelper.getValue(jsonObject, "type", IUpdateTask.DIRECTORY);
                    UpdateStatus status = new UpdateStatus(UpdateStatus.SUCCESS, "");
                    return status;
               } else {
                    String msg = String.format("resolve path fail code[%d]", code);
                    logger.error(msg);
                    UpdateStatus status = new UpdateStatus(UpdateStatus.NOT_CONNECT, msg);
                    return status;
               }
          } catch (Exception e) {
               logger.error(e.getMessage(), e);
               UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
               return status;
          }
     }

     @Override
     public UpdateStatus check() {
          if (logger.isDebugEnabled()) {
               logger.debug("检查资源,是否需要更新 path:" + realRequestPath);
          }
          // Only directories take the version shortcut; when both marks are equal, no stamps are
          // listed and nothing is compared. With no remote mark, version stays null and the full
          // comparison runs.
          if (IUpdateTask.DIRECTORY.equals(fileType)) {
               try {
                    String remoteVersion = getRemoteVersion();
                    if (remoteVersion != null) {
                         String localVersion = getLocalVersion();
                         if (remoteVersion.equals(localVersion)) {
                              UpdateStatus status = new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "the same version");
                              return status;
                         }
                         // Kept so that saveVersion() records it once the update or the no-change
                         // path completes.
                         version = remoteVersion;
                    }
               } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    logger.error(errorMsg, e);
                    UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, errorMsg);
                    return status;
               }
          }

          String[] lines;
          try {
               // Each line holds a path, an MD5 and a size separated by ITEM_SPLITOR; a failed
               // listing is reported as NOT_CONNECT rather than UPDATE_FAIL.
               lines = HttpRequester.listRemoteFileStamps(address, FILE_SERVICE, realRequestPath, "relative", -1);
          } catch (Exception e) {
               logger.error(e.getMessage(), e);
               UpdateStatus status = new UpdateStatus(UpdateStatus.NOT_CONNECT, e.getMessage());
               return status;
          }
          // An empty listing records the version and reports no update, and no local file is
          // queued for deletion.
          if (lines == null || lines.length == 0) {
               StringBuilder infoSb = new StringBuilder();
               infoSb.append("服务器没有更新资源:");
               infoSb.append(realRequestPath);
               logger.warn(infoSb.toString());
               // 保存版本号
               saveVersion();
               UpdateStatus status = new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, infoSb.toString());
               return status;
          }
          // Only the first listed line is read; its path is the remote file itself.
          if (IUpdateTask.FILE.equalsIgnoreCase(fileType)) {
               // 检查文件更新
               String[] fields = StringUtil.split(lines[0], HttpRequester.ITEM_SPLITOR);
               String path = fields[0];
               String md5 = fields[1];
               long size = Long.parseLong(fields[2]);
               // A zero-size remote file is treated as having nothing to fetch, and the version is
               // not saved on this path.
               if (size == 0L) {
                    StringBuilder infoSb = new StringBuilder();
                    infoSb.append("服务器更新资源大小为0:");
                    infoSb.append(realRequestPath);
                    logger.warn(infoSb.toString());
                    UpdateStatus status = new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, infoSb.toString());
                    return status;
               }
               Node node = new Node();
               node.md5 = md5;
               node.size = size;
               serverResourceStamps.put(path, node);
               if (logger.isDebugEnabled()) {
                    logger.debug("获得服务器缓存:" + serverResourceStamps.size() + "条,缓存内容:" + serverResourceStamps);
               }
               Map<String, String> clientResourceStamps = loadLocalCache();
               if (logger.isDebugEnabled()) {
                    logger.debug("获得本地缓存:" + clientResourceStamps.size() + "条,缓存内容:" + clientResourceStamps);
               }
               needDownloadSet.clear();
               Iterator<Map.Entry<String, String>> it = clientResourceStamps.entrySet().iterator();
               // No local entry means the target is missing or empty, so it is fetched; otherwise
               // the one local MD5 is compared with the server's, ignoring case.
               if (!it.hasNext()) {
                    needDownloadSet.add(path);
               } else {
                    Map.Entry<String, String> entry = it.next();
                    String localMd5 = entry.getValue();
                    if (!node.md5.equalsIgnoreCase(localMd5)) {
                         needDownloadSet.add(path);
                    }
               }
          } else {
               // 检查目录更新
               int requestPathLen = realRequestPath.length();
               for (int i = 0; i < lines.length; i++) {
                    String[] fields = StringUtil.split(lines[i], HttpRequester.ITEM_SPLITOR);
                    String path = fields[0];
                    String md5 = fields[1];
                    long size = Long.parseLong(fields[2]);
                    // Zero-size server entries are skipped entirely, so a non-empty local file
                    // with the same key is left in the local map and later queued for deletion.
                    if (size == 0) {
                         continue;
                    }
                    Node node = new Node();
                    node.md5 = md5;
                    node.size = size;
                    serverResourceStamps.put(path, node);
               }
               if (logger.isDebugEnabled()) {
                    logger.debug("获得服务器缓存:" + serverResourceStamps.size() + "条,缓存内容:" + serverResourceStamps);
               }
               Map<String, String> clientResourceStamps = loadLocalCache();
               if (logger.isDebugEnabled()) {
                    logger.debug("获得本地缓存:" + clientResourceStamps.size() + "条,缓存内容:" + clientResourceStamps);
               }
               needDownloadSet.clear();
               // Assumes every listed path starts with realRequestPath followed by a separator;
               // the remainder is the key built by getFileName.
               int parentPathLen = requestPathLen + 1;
               for (String path : serverResourceStamps.keySet()) {
                    Node serverNode = serverResourceStamps.get(path);
                    String key = path.substring(parentPathLen);
                    // Entries that would resolve outside the save directory are neither downloaded
                    // nor matched against local files.
                    if (!isInsideSaveFile(key)) {
                         logger.warn("文件[" + path + "]不在资源保存目录内,忽略");
                         continue;
                    }
                    // Removing the matched entry means that what is left in the map after the loop
                    // are local files the server no longer lists.
                    String clientMd5 = clientResourceStamps.remove(key);
                    if (clientMd5 == null) {
                         needDownloadSet.add(path);
                         if (logger.isDebugEnabled()) {
                              logger.debug("文件[" + path + "]本地不存在,加入下载列表");
                         }
                         continue;
                    }
                    // The comparison here is case-sensitive, unlike the single-file branch, which
                    // ignores case.
                    if (!clientMd5.equals(serverNode.md5)) {
                         needDownloadSet.add(path);
                         if (logger.isDebugEnabled()) {
                              String md5 = serverNode.md5;
                              logger.debug("MD5比较不一致,文件[" + path + "]本地MD5[" + clientMd5 + "],服务端MD5[" + md5 + "]");
                         }
                    }
               }
               // Appends to the existing list rather than replacing it.
               removeFileList.addAll(clientResourceStamps.keySet());
          }
          int downloadSize = needDownloadSet.size();
          String tipMsg = "检查资源完成，需要更新资源个数 size:" + downloadSize;
          logger.debug(tipMsg);
          // Nothing to fetch or delete: the version is recorded so that the next check can stop at
          // the version shortcut.
          if (removeFileList.size() == 0 && needDownloadSet.size() == 0) {
               // 无更新
               // 保存版本号
               saveVersion();
               UpdateStatus status = new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, tipMsg);
               return status;
          }
          // 需要更新
          UpdateStatus status = new UpdateStatus(UpdateStatus.NEED_UPDATE, tipMsg);
          return status;
     }

     @Override
     public UpdateStatus update(IProcess processContext) {
          // Progress starts at 0.0; later calls pass each step's share of 100.
          processContext.work("开始更新", 0.0);

          int parentPathLen = realRequestPath.length() + 1;
          int downloadCount = this.getNeedDownloadCount();
          // 下载更新文件
          long unitSize = 0;
          int unitCount = 0;
          List<String> downloadFileUnit = new ArrayList<String>();
          // Each queued file is worth 100 / count of the progress, e.g. 4 files give 25.0 each,
          // and a flushed batch of 3 reports 75.0.
          double downloadTaskSize = 100.0;
          if (downloadCount > 0) {
               downloadTaskSize = 100.0 / downloadCount;
               if (downloadTaskSize == 0) {
                    downloadTaskSize = 1;
               }
          }
          int downloadIndex = 0;
          Iterator<String> iterator = needDownloadSet.iterator();
          // In single-file mode the target is saveFile itself and at most one path is queued, so
          // one iteration is enough.
          if (IUpdateTask.FILE.equalsIgnoreCase(fileType)) {
               if (iterator.hasNext()) {
                    String path = iterator.next();
                    Node node = serverResourceStamps.get(path);
                    String remotePath = path;
                    File file = saveFile;
                    downloadIndex++;
                    try {
                         // Large files use breakpoint download and the rest a plain download; a
                         // false result or an exception returns UPDATE_FAIL before any deletion or
                         // version saving.
                         if (node.size >= largeFileSize) {
                              // 断点下载
                              String infoMsg = String.format("下载文件(%d/%d)", downloadIndex, downloadCount);
                              logger.info(infoMsg);
                              processContext.work(infoMsg, downloadTaskSize);
                              boolean res = HttpRequester.breakpointDownload(address, FILE_SERVICE, remotePath, file,
                                        timeout, -1, null);
                              if (!res) {
                                   StringBuilder errorMsg = new StringBuilder();
                                   errorMsg.append("文件下载失败:");
                                   errorMsg.append(remotePath);
                                   logger.error(errorMsg.toString());
                                   UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
                                   return status;
                              }
                         } else {
                              String infoMsg = String.format("下载文件(%d/%d)", downloadIndex, downloadCount);
                              logger.info(infoMsg);
                              processContext.work(infoMsg, downloadTaskSize);
                              boolean res = HttpRequester.download(address, FILE_SERVICE, remotePath, file, timeout,
                                        false);
                              if (!res) {
                                   logger.error("文件下载失败:" + remotePath);
                                   UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
                                   return status;
                              }
                         }
                    } catch (Exception e) {
                         String s = "文件下载失败:" + remotePath;
                         logger.error(s, e);
                         UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
                         return status;
                    }
               }
          } else {
               while (iterator.hasNext()) {
                    String path = iterator.next();
                    Node node = serverResourceStamps.get(path);
                    String remotePath = path;
                    downloadIndex++;
                    // A large file is fetched at once on its own and does not flush the small
                    // files already queued, which wait for the next flush or the tail batch below.
                    if (node.size >= largeFileSize) {
                         // 断点下载
                         String localPath = path.substring(parentPathLen);
                         File file = new File(saveFile, localPath);
                         try {
                              String infoMsg = String.format("下载文件(%d/%d)", downloadIndex, downloadCount);
                              logger.info(infoMsg);
                              processContext.work(infoMsg, downloadTaskSize);
                              boolean res = HttpRequester.breakpointDownload(address, FILE_SERVICE, remotePath, file,
                                        timeout, -1, null);
                              if (!res) {
                                   StringBuilder errorMsg = new StringBuilder();
                                   errorMsg.append("文件下载失败:");
                                   errorMsg.append(remotePath);
                                   logger.error(errorMsg.toString());
                                   UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
                                   return status;
                              }
                         } catch (Exception e) {
                              String s = "文件下载失败:" + remotePath;
                              logger.error(s, e);
                              UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
                              return status;
                         }
                    } else {
                         downloadFileUnit.add(remotePath);
                         unitSize += node.size;
                         unitCount++;
                         // A batch is flushed when its file count or byte total reaches the limit,
                         // or when no path is left; e.g. with a count limit of 3 and a large size
                         // limit, a, b and c go out together when c is added.
                         if (unitCount >= downloadUnitCount || unitSize >= downloadUnitSize || !iterator.hasNext()) {
                              // 批量下载
                              String infoMsg = String.format("下载文件(%d/%d)", downloadIndex, downloadCount);
                              logger.info(infoMsg);
                              // Batches of several files go through batchDownload rooted at
                              // realRequestPath and saveFile; progress is reported only after the
                              // call returns.
                              if (unitCount > 1) {
                                   String[] downloadFilePaths = downloadFileUnit.toArray(new String[0]);
                                   try {
                                        HttpRequester.batchDownload(address, FILE_SERVICE, realRequestPath,
                                                  downloadFilePaths, saveFile, true, timeout);
                                        processContext.work(infoMsg, unitCount * downloadTaskSize);
                                   } catch (Exception e) {
                                        logger.error(e.getMessage(), e);
                                        UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
                                        return status;
                                   }
                              } else {
                                   // With one file in the batch, that file is the path just taken
                                   // from the iterator, so it can be fetched directly.
                                   String localPath = path.substring(parentPathLen);
                                   File file = new File(saveFile, localPath);
                                   try {
                                        processContext.work(infoMsg, downloadTaskSize);
                                        boolean res = HttpRequester.download(address, FILE_SERVICE, remotePath, file,
                                                  timeout, false);
                                        if (!res) {
                                             StringBuilder errorMsg = new StringBuilder();
                                             errorMsg.append("文件下载失败:");
                                             errorMsg.append(remotePath);
                                             logger.error(errorMsg.toString());
                                             UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
                                             return status;
                                        }
                                   } catch (Exception e) {
                                        String s = "文件下载失败:" + remotePath;
                                        logger.error(s, e);
                                        UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
                                        return status;
                                   }
                              }
                              // Reset after each flush so that the next batch starts empty and the
                              // tail check below sees only unsent files.
                              downloadFileUnit.clear();
                              unitSize = 0;
                              unitCount = 0;
                         }
                    }
               }
               // When the last queued path was a large file, the small files still in the batch
               // are sent here.
               if (unitCount > 0) {
                    String infoMsg = String.format("下载文件(%d/%d)", downloadIndex, downloadCount);
                    logger.info(infoMsg);
                    String[] downloadFilePaths = downloadFileUnit.toArray(new String[0]);
                    try {
                         HttpRequester.batchDownload(address, FILE_SERVICE, realRequestPath,
                                   downloadFilePaths, saveFile, true, timeout);
                         processContext.work(infoMsg, unitCount * downloadTaskSize);
                    } catch (Exception e) {
                         logger.error(e.getMessage(), e);
                         UpdateStatus status = new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
                         return status;
                    }
               }
          }
          // 删除多余文件
          int count = 0;
          // Each path is resolved against saveFile; a path whose delete returns false, including
          // one already gone, is not counted.
          int deleteSize = removeFileList.size();
          String msg = "检查资源[" + realRequestPath + "]中的多余文件，需要删除个数:" + deleteSize;
          if (logger.isDebugEnabled()) {
               logger.debug(msg);
          }
          for (int i = 0; i < deleteSize; i++) {
               String path = removeFileList.get(i);
               File file = new File(saveFile, path);
               boolean res = file.delete();
               if (res) {
                    count++;
               }
          }
          if (logger.isDebugEnabled()) {
               msg = String.format("删除多余文件完成,删除文件个数:%d", count);
               logger.debug(msg);
          }
          // Without any downloads no progress was reported yet, so completion is reported here.
          if (downloadCount == 0) {
               processContext.work("更新完成", 100.0);
          }
          // Any failed delete returns DELETE_FAIL before the version is saved, so the next check
          // runs the full comparison again.
          if (count != deleteSize) {
               UpdateStatus status = new UpdateStatus(UpdateStatus.DELETE_FAIL, msg);
               return status;
          }
          UpdateStatus status;
          // A restart is requested only when the flag is set and at least one file was downloaded;
          // deletions alone report plain success.
          if (this.isUpdatedRestart() && downloadCount > 0) {
               status = new UpdateStatus(UpdateStatus.SUCCESS_AND_RESTART, msg);
          } else {
               status = new UpdateStatus(UpdateStatus.SUCCESS, msg);
          }

          // 保存版本号
          saveVersion();

          return status;
     }

     @Override
     public int getNeedDownloadCount() {
          return needDownloadSet.size();
     }

     @Override
     public long getNeedDownloadSize() {
          long sumSize = 0;
          Iterator<String> iterator = needDownloadSet.iterator();
          while (iterator.hasNext()) {
               String key = iterator.next();
               Node node = serverResourceStamps.get(key);
               sumSize += node.size;
          }
          return sumSize;
     }

     @Override
     public String getAddress() {
          return address;
     }

     @Override
     public void setAddress(String address) {
          this.address = address;
     }

     @Override
     public String getRequestPath() {
          return requestPath;
     }

     @Override
     public void setRequestPath(String requestPath) {
          this.requestPath = requestPath;
     }

     @Override
     public File getSaveFile() {
          return saveFile;
     }

     @Override
     public void setSaveFile(File saveFile) {
          this.saveFile = saveFile;
     }

     @Override
     public int getTimeout() {
          return timeout;
     }

     @Override
     public void setTimeout(int timeout) {
          this.timeout = timeout;
     }

     @Override
     public boolean isUpdatedRestart() {
          return updatedRestart;
     }

     @Override
     public void setUpdatedRestart(boolean updatedRestart) {
          this.updatedRestart = updatedRestart;
     }

     @Override
     public boolean getNecessary() {
          return necessary;
     }

     @Override
     public void setNecessary(boolean necessary) {
          this.necessary = necessary;
     }

     /**
      * Read during update() when deciding whether to flush a batch, so a change takes effect on
      * the next update.
      */
     @Override
     public void setDownloadUnitSize(long downloadUnitSize) {
          this.downloadUnitSize = downloadUnitSize;
     }

     @Override
     public long getDownloadUnitSize() {
          return downloadUnitSize;
     }

     @Override
     public void setDownloadUnitCount(int downloadUnitCount) {
          this.downloadUnitCount = downloadUnitCount;
     }

     @Override
     public int getDownloadUnitCount() {
          return downloadUnitCount;
     }

     /**
      * Compared with >= against each file's server size in update(); a file exactly at the
      * threshold counts as large.
      */
     @Override
     public void setLargeFileSize(long largeFileSize) {
          this.largeFileSize = largeFileSize;
     }

     @Override
     public long getLargeFileSize() {
          return largeFileSize;
     }
}
