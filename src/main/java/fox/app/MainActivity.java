/*
 * Hosts the app's web-view shell and, alongside it, handles call invitations that arrive as custom
 * IM messages. initTIM prepares a one-stream sound pool holding the ringtone and registers a
 * listener. Messages of type "1" or "2" record the room in roomInfo and show an answer/hang-up
 * dialog that loops the ringtone while it is visible. Types "3" and "4" drop the room and close
 * the dialog. Answering starts RTCActivity with request code 1. Hanging up, or that activity
 * returning canceled, sends the matching end message back to the caller through finishCall. The
 * rest of the class picks the start URL, configures file logging at boot, drives the splash screen
 * and routes the back key.
 */
package fox.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.login.ProfileManager;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IMEventListener;
import com.tencent.qcloud.tim.uikit.component.dialog.TUIKitDialog;
import com.tencent.rtc.RTCActivity;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import fox.app.view.Splash;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.version.UpdateTaskParser;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXProgressContext;
import fox.ninetales.app.FXActivity;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FXActivity {

    /**
     * Set in onCreatedWebView. onKeyDown dereferences it, so a back press is only handled once the
     * web view exists.
     */
    private FXWebView mainWebView;
    /**
     * A single dialog instance is reused for every invite. showCallDialog rebuilds its title and
     * buttons each time.
     */
    private TUIKitDialog tuiKitDialog;
    private SoundPool soundPool;
    /**
     * Id of the looping ringtone stream started in onShow. The dismiss listener and onDestroy stop
     * this same id.
     */
    private int streamId;
    private int soundId;
    /**
     * Keyed by roomId. Each value holds the invite's msgType, oppTimId and oppTimName, so
     * onActivityResult can tell whom to notify when the call screen closes. A repeated invite for
     * the same room replaces its entry.
     */
    private Map<String, Map<String, String>> roomInfo;
    /** Added in initTIM and removed at destroy, so a later invite does not reach a dead activity. */
    private IMEventListener imEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTIM();
    }

    private void initTIM() {
        roomInfo = new HashMap<>();
        tuiKitDialog = new TUIKitDialog(MainActivity.this).builder();
        SoundPool.Builder poolBuilder = new SoundPool.Builder();
        // One stream is enough because only the ringtone ever plays. The legacy STREAM_MUSIC
        // attributes route it like media audio.
        poolBuilder.setMaxStreams(1);
        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        poolBuilder.setAudioAttributes(attributesBuilder.build());
        soundPool = poolBuilder.build();
        // SoundPool.load is asynchronous. If an invite arrives before loading completes, play
        // returns 0 and no ringtone sounds.
        soundId = soundPool.load(this, R.raw.tim, 1);

        imEventListener = new IMEventListener() {
            @Override
            public void onNewMessage(V2TIMMessage v2TIMMessage) {
                // Only messages with custom data are treated as call signals. All other messages
                // go straight to super.
                if (v2TIMMessage.getCustomElem() != null && v2TIMMessage.getCustomElem().getData() != null) {
                    String strData = new String(v2TIMMessage.getCustomElem().getData());
                    Log.e("TIM", strData);
                    try {
                        JSONObject jobj = new JSONObject(strData);
                        // getString throws JSONException when any of the four keys is missing. The
                        // catch below then drops the whole message without a dialog or a roomInfo
                        // change.
                        String msgType = jobj.getString("msgType");
                        String roomId = jobj.getString("roomId");
                        String oppTimId = jobj.getString("tImid");
                        String oppTimName = jobj.getString("userName");
                        // Type "1" is a voice invite and "2" a video invite, matching the titles
                        // built in showCallDialog.
                        if (msgType.equals("1") || msgType.equals("2")) {
                            Map<String, String> map = new HashMap<>();
                            map.put("msgType", msgType);
                            map.put("oppTimId", oppTimId);
                            map.put("oppTimName", oppTimName);
                            roomInfo.put(roomId, map);
                            showCallDialog(msgType, oppTimId, oppTimName, roomId);
                        } else if (msgType.equals("3") || msgType.equals("4")) {
                            roomInfo.remove(roomId);
                            if (tuiKitDialog != null && tuiKitDialog.isShowing()) {
                                tuiKitDialog.dismiss();
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // Reached for every message, parsed or not, so TUIKit's own handling still sees
                // it.
                super.onNewMessage(v2TIMMessage);
            }
        };
        TUIKit.addIMEventListener(imEventListener);
    }

    private void showCallDialog(String msgType, String oppTimId, String oppTimName, String roomId) {
        // Locks on the shared dialog. An open dialog is dismissed first, which also stops its
        // ringtone through the dismiss listener, and then it is rebuilt for the new caller.
        synchronized (tuiKitDialog) {
            if (tuiKitDialog.isShowing()) {
                tuiKitDialog.dismiss();
            }
            String content;
            // Any type other than "1" gets the video wording. The listener only passes "1" or "2"
            // here.
            if (msgType.equals("1")) {
                content = oppTimName + "邀请您进行语音问诊";
            } else {
                content = oppTimName + "邀请您进行视频问诊";
            }
            tuiKitDialog
                    .setCancelable(false)
                    .setCancelOutside(false)
                    .setTitle(content)
                    .setDialogWidth(0.75f)
                    .setPositiveButton("接听", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Answering does not remove the roomInfo entry. It stays so
                            // onActivityResult can find the caller later.
                            acceptCall(msgType, roomId);
                        }
                    })
                    .setNegativeButton("挂断", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String msgTypeSend;
                            // Maps the invite to its end message: "1" (voice) sends "3"; anything
                            // else sends "4".
                            if (msgType.equals("1")) {
                                msgTypeSend = "3";
                            } else {
                                msgTypeSend = "4";
                            }
                            finishCall(msgTypeSend, roomId, oppTimId);
                        }
                    });
            tuiKitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // A loop count of -1 repeats the ringtone until the dismiss listener stops
                    // streamId. Both channels play at full volume, priority 1, normal rate.
                    streamId = soundPool.play(soundId, 1f, 1f, 1, -1, 1f);
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    soundPool.stop(streamId);
                }
            });

            tuiKitDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 通话页面返回时通知对方结束通话
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            // Request code 1 matches acceptCall. The room id comes back in the result extras. A
            // room already removed by a "3"/"4" message yields null here, and nothing is sent.
            if (data != null) {
                String roomId = data.getStringExtra("room_id");
                Map<String, String> map = roomInfo.get(roomId);
                if (map != null) {
                    String msgType = map.get("msgType");
                    String oppTimId = map.get("oppTimId");
                    String oppTimName = map.get("oppTimName");
                    String msgTypeSend;
                    // Same mapping as the dialog's hang-up button: voice "1" → "3", otherwise "4".
                    if (msgType.equals("1")) {
                        msgTypeSend = "3";
                    } else {
                        msgTypeSend = "4";
                    }
                    finishCall(msgTypeSend, roomId, oppTimId);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //接听
    private void acceptCall(String type, String roomId) {
        // Passes room_id and msg_type to RTCActivity. onActivityResult expects room_id back in the
        // canceled result.
        Intent intent = new Intent(MainActivity.this, RTCActivity.class);
        intent.putExtra("room_id", roomId);
        intent.putExtra("msg_type", type);
        //传值
        startActivityForResult(intent, 1);
    }

    //拒绝，结束通话
    private void finishCall(String msgTypeSend, String roomId, String oppTimId) {
        // Builds the same JSON keys the listener parses (msgType, tImid, roomId, userName) plus
        // empty msgContent and elapsedTime. tImid is this user's own id from ProfileManager, so
        // the receiver sees who hung up.
        Map<String, String> sendMap = new HashMap<>();
        sendMap.put("msgType", msgTypeSend);
        sendMap.put("tImid", ProfileManager.getInstance().getUserModel().userId);
        sendMap.put("roomId", roomId);
        sendMap.put("msgContent", "");
        sendMap.put("userName", "患者姓名");
        sendMap.put("elapsedTime", "");
        JSONObject jsonObject = new JSONObject(sendMap);
        // Encoded with the platform charset, mirroring the receiving side's new String(byte[]).
        byte[] data = jsonObject.toString().getBytes();
        // The outcome is only logged. A failed send is not retried, and the other side gets no end
        // message.
        V2TIMManager.getInstance().sendC2CCustomMessage(data, oppTimId, new V2TIMValueCallback<V2TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                Log.e("TIM", code + "-----" + desc);
            }

            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                Log.e("TIM", v2TIMMessage.getCustomElem().toString());
            }
        });
    }

    @Override
    public void invoke(int requestCode, Intent action, FXIntentListener actionListener) {
        // Stores the listener under requestCode while holding the lock, before the activity
        // starts, so it is already registered when that request's result comes back.
        lock.lock();
        try {
            intentListenerRegister.put(requestCode, actionListener);
        } finally {
            lock.unlock();
        }
        startActivityForResult(action, requestCode);
    }

    @Override
    public void onCreatedWebView(FXWebView webView, FXProgressView progressView) {
        // Web contents debugging follows the fox_app_web_debug resource flag.
        boolean debug = getResources().getBoolean(R.bool.fox_app_web_debug);
        webView.setWebContentsDebuggingEnabled(debug);
        this.mainWebView = webView;
        super.onCreatedWebView(webView, progressView);
    }

    @Override
    protected String getStartURL() {
        // With a configured mainApp, the URL is the H5 app's local path plus launch_path from its
        // manifest.json. It falls back to the fox_app_web_launch_path resource when the manifest
        // is absent, unreadable or lacks the key. Without a mainApp, the stored startUrl or the
        // fox_app_web_start_url resource is used.
        ConfigPreference pref = ConfigPreference.getInstance();
        String mainApp = pref.getString("web", "mainApp", null);
        String startURL;
        if (mainApp != null) {
            String defaultPath = getResources().getString(R.string.fox_app_web_launch_path);
            try {
                String path = UpdateTaskParser.getLocalPath(FXAppType.H5_APP, mainApp, "manifest.json");
                FileAccessor fa = FileAccessor.getInstance();
                File manifest = fa.getFile(path);
                if (manifest.isFile()) {
                    byte[] bytes = fa.getRawContentAsBytes(manifest);
                    String source = new String(bytes, "UTF-8");
                    JSONObject jo = JsonHelper.parser(source);
                    defaultPath = jo.optString("launch_path", defaultPath);
                }
            } catch (Exception e) {
                Log.e("fox", e.getMessage(), e);
            }
            startURL = UpdateTaskParser.getLocalPath(FXAppType.H5_APP, mainApp, defaultPath);
        } else {
            String defaultStartURL = getResources().getString(R.string.fox_app_web_start_url);
            startURL = pref.getString("web", "startUrl", defaultStartURL);
        }
        if (!startURL.startsWith("http://") && !startURL.startsWith("https://") && !startURL.startsWith("file:///")) {
            FileAccessor fa = FileAccessor.getInstance();
            File file = fa.getFile(startURL);
            StringBuilder url = new StringBuilder();
            url.append("file:///");
            String path = file.getAbsolutePath();
            if (path.startsWith("/")) {
                url.append(path.substring(1));
            }
            startURL = url.toString();
        }
        return startURL;
    }

    /**
     * Runs at boot start. File logging is set up first, then ConfigPreference is reset.
     */
    private void config() {
        configLog();
        ConfigPreference pref = ConfigPreference.getInstance();
        pref.reset();
    }

    /**
     * Logs to the file named by fox_app_log_file and creates its parent directory if needed. If
     * the directory cannot be made, log4j is left unconfigured and only a logcat line is written.
     */
    public void configLog() {
        try {
            String filePath = getResources().getString(R.string.fox_app_log_file);
            FileAccessor accessor = FileAccessor.getInstance();
            File file = accessor.getFile(filePath);
            File home = file.getParentFile();
            boolean useful;
            if (home.isDirectory()) {
                useful = true;
            } else {
                useful = home.mkdirs();
            }
            if (!useful) {
                Log.d("fox", "logger无法初始化，文件系统访问失败！");
                return;
            }
            final LogConfigurator logConfigurator = new LogConfigurator();
            logConfigurator.setFileName(file.getAbsolutePath());
            logConfigurator.setRootLevel(Level.DEBUG);
            logConfigurator.setLevel("org.apache", Level.ERROR);
            logConfigurator.setMaxBackupSize(10);
            // Files roll over at 5 × 1024 × 1024 = 5,242,880 bytes, with up to 10 backups. The
            // root level is DEBUG, while org.apache loggers log only ERROR and above.
            int fileSize = 5 * 1024 * 1024;
            logConfigurator.setMaxFileSize(fileSize);
            logConfigurator.configure();
        } catch (Exception e) {
            Log.d("fox", e.getMessage(), e);
        }
    }

    @Override
    public void onBootStart() {
        config();
        // Splash calls are posted with runOnUiThread, as are the progress updates below.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Splash.open(MainActivity.this);
            }

        });
    }

    @Override
    public void onBootProcess(final String message, final double rate) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Splash.sendMessage(MainActivity.this, message, rate);
            }

        });
    }

    @Override
    public void onBootException(String reason) {
        // Any boot failure simply closes the activity.
        finish();
    }

    @Override
    public void onBootFinished(FXProgressContext.Status[] statusArray, double rate) {
        super.onBootFinished(statusArray, rate);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Splash.close(this);
        // Removing the listener keeps later invites from reaching this activity. Any ringing
        // stream is stopped and the pool reference cleared.
        TUIKit.removeIMEventListener(imEventListener);
        if (soundPool != null) {
            soundPool.stop(streamId);
            soundPool = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按键返回页面逻辑
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // On a first, non-repeated back press, the web view loads the configured backAction
            // URL, which is empty if unset. super.onKeyDown still runs afterwards.
            String backLink = ConfigPreference.getInstance().getString("web", "backAction", "");
            mainWebView.loadUrl(backLink);
        }
        return super.onKeyDown(keyCode, event);
    }
}
