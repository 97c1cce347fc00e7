package fox.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xwalk.core.XWalkView;

/**
 * ./start: boots the app in Robolectric as Android would, prints what the screen shows, then reads
 * bridge calls from standard input, one a line: service action argsJsonArray [callbackId]. Each
 * call is made as the page would make it; the sync return and every script the app sends back to
 * the page are printed. A line "im USER JSON" is another IM user sending JSON to the app's user;
 * what reaches other users and a dialog the app shows are printed too. -Dfox.zmk=HEX presets the key that the app keeps in its preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        long wait = Long.getLong("fox.wait", 15000);
        AppHost host = new AppHost();
        String zmk = System.getProperty("fox.zmk");
        if (zmk != null) {
            // The key that the app keeps in its preferences, as a configured device would have it.
            RuntimeEnvironment.getApplication().getSharedPreferences("fox.core.security", 0).edit()
                    .putString("zmk", zmk).commit();
        }
        host.boot(wait);
        Gallery.install();
        System.out.println("splash shown: " + host.splashSeen() + ", last text: " + host.splashText());
        System.out.println("splash showing: " + host.splashShowing());
        System.out.println("main web view: " + (host.mainWebView() == null ? null : host.mainWebView().getUrl()));
        print(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("im ")) {
                String[] im = line.split("\\s+", 3);
                ImPeer.send(im[1], im.length > 2 ? im[2] : "{}");
                host.runUntil(() -> false, 200);
                print(host);
                continue;
            }
            String[] head = line.split("\\s+", 3);
            if (head.length < 2) {
                System.out.println("usage: service action argsJsonArray [callbackId]");
                continue;
            }
            String rest = head.length > 2 ? head[2] : "[]";
            int end = rest.lastIndexOf(']');
            String argsJson = end < 0 ? rest : rest.substring(0, end + 1);
            String callbackId = end < 0 ? "" : rest.substring(end + 1).trim();
            try {
                XWalkView view = host.topWebView();
                Object ret = host.exec(view, head[0], head[1], argsJson, callbackId, wait);
                System.out.println("return: " + ret);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            print(host);
        }
    }

    private static void print(AppHost host) {
        for (String script : host.takeScripts()) {
            System.out.println("script: " + script);
        }
        for (XWalkView view : host.webViews()) {
            System.out.println("web view: " + view.getUrl() + (view.isShown() ? "" : " (hidden)"));
        }
        for (String note : ImPeer.take()) {
            System.out.println(note);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && !(dialog instanceof fox.app.view.Splash)) {
            List<String> texts = new ArrayList<String>();
            texts(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog: " + String.join(" | ", texts));
        }
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
