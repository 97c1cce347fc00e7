package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
 * the page are printed. -Dfox.zmk=HEX presets the key that the app keeps in its preferences;
 * -Dfox.settings=FILE makes FILE the user's settings (config/fox_custom.properties) and starts the
 * app again. A dialog the app shows is printed; "dialog TEXT" presses its button TEXT. A line
 * "screen allow|deny|click ID|item N|back|stroke X,Y X,Y ..." is what the user does on the screen
 * the app opened or on its permission request. A line "im USER JSON" is another IM user sending
 * JSON to the app's user; what reaches other users is printed. The phone has WeChat (a stand-in
 * that answers pay requests unpaid) and places the calls the app makes; "phone hangup" hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Runs this class through JUnit so Robolectric sets up the Android environment; traces go to
     * standard error, and the exit code is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The longest, in milliseconds, that any step waits for the app; -Dfox.wait overrides
        // 15000.
        long wait = Long.getLong("fox.wait", 15000);
        AppHost host = new AppHost();
        String zmk = System.getProperty("fox.zmk");
        if (zmk != null) {
            // The key that the app keeps in its preferences, as a configured device would have it.
            RuntimeEnvironment.getApplication().getSharedPreferences("fox.core.security", 0).edit()
                    .putString("zmk", zmk).commit();
        }
        // The key is written before boot so the app finds it on its first start.
        host.boot(wait);
        Gallery.install();
        WeChat.install();
        String settings = System.getProperty("fox.settings");
        if (settings != null) {
            // The user's own settings, over those of the installed version; then the app is started again.
            File custom = fox.core.resource.FileAccessor.getInstance().getFile(
                    host.activity().getString(fox.core.R.string.fox_core_configuration_custom_file));
            custom.getParentFile().mkdirs();
            // Copied before the relaunch, so the new start reads these settings.
            Files.copy(Paths.get(settings), custom.toPath(), StandardCopyOption.REPLACE_EXISTING);
            host.relaunch(wait);
        }
        String location = System.getProperty("fox.location");
        // A value without a comma or with a non-number fails the run before any input is read.
        if (location != null) {
            // The fix the device's location providers report: LAT,LNG.
            String[] latLng = location.split(",");
            host.locateAt(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        }
        System.out.println("launches: " + host.launches());
        System.out.println("splash shown: " + host.splashSeen() + ", last text: " + host.splashText());
        System.out.println("splash showing: " + host.splashShowing());
        System.out.println("main web view: " + (host.mainWebView() == null ? null : host.mainWebView().getUrl()));
        print(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so an input file can carry
            // comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Echoes the command so each printout follows the line that caused it.
            System.out.println("> " + line);
            if (line.startsWith("im ")) {
                // At most three parts, so spaces inside the JSON survive; "im USER" alone sends
                // {}.
                String[] im = line.split("\\s+", 3);
                ImPeer.send(im[1], im.length > 2 ? im[2] : "{}");
                // The condition never holds: this just lets the app run for 200 ms to handle the
                // message.
                host.runUntil(() -> false, 200);
                print(host);
                continue;
            }
            if (line.equals("phone hangup")) {
                // A failing command is printed and the session goes on.
                try {
                    host.hangUp();
                    host.settle(wait);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
                print(host);
                continue;
            }
            if (line.startsWith("screen ")) {
                try {
                    // Drops the leading "screen ". A missing argument, such as "click" with no ID,
                    // throws and is printed by the catch below.
                    screen(host, line.substring(7).trim().split("\\s+"));
                    host.settle(wait);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
                print(host);
                continue;
            }
            String[] head = line.split("\\s+", 3);
            if (head[0].equals("dialog") && head.length > 1) {
                // A dialog the host tracks is always answered through the host; otherwise the text
                // is tapped on the latest plain dialog, and the host answers when no view with
                // that text takes the click.
                if (host.dialog() != null || !tap(ShadowDialog.getLatestDialog(), line.substring(6).trim())) {
                    host.answer(line.substring(6).trim(), wait);
                } else {
                    host.runUntil(() -> false, 200);
                }
                System.out.println("launches: " + host.launches());
                print(host);
                continue;
            }
            // A single word names no action.
            if (head.length < 2) {
                System.out.println("usage: service action argsJsonArray [callbackId]");
                continue;
            }
            String rest = head.length > 2 ? head[2] : "[]";
            // The args array ends at the last ']' and anything after it is the callback id, e.g.
            // "bus get ["a","b"] cb7" gives ["a","b"] and "cb7". Without a ']' the whole rest is
            // the args and there is no id.
            int end = rest.lastIndexOf(']');
            String argsJson = end < 0 ? rest : rest.substring(0, end + 1);
            String callbackId = end < 0 ? "" : rest.substring(end + 1).trim();
            try {
                // The call goes to the top web view, the page the user sees.
                XWalkView view = host.topWebView();
                Object ret = host.exec(view, head[0], head[1], argsJson, callbackId, wait);
                System.out.println("return: " + ret);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            print(host);
        }
    }

    /** What the user does on the screen: allow, deny, click ID, item N, back, stroke X,Y X,Y ... */
    private static void screen(AppHost host, String[] words) {
        if ("allow".equals(words[0]) || "deny".equals(words[0])) {
            // Answers the pending permission request.
            host.answer("allow".equals(words[0]));
        } else if ("click".equals(words[0])) {
            host.click(words[1]);
        } else if ("item".equals(words[0])) {
            // The user taps entry N of the list or grid on the top screen.
            List<View> views = new ArrayList<View>();
            // Breadth-first walk from the top screen's decor view; children are appended to the
            // list as it is walked.
            views.add(host.top().getWindow().getDecorView());
            for (int i = 0; i < views.size(); i++) {
                if (views.get(i) instanceof android.widget.AdapterView) {
                    // N is both position and id. A non-number throws and is printed by the caller.
                    int n = Integer.parseInt(words[1]);
                    ((android.widget.AdapterView<?>) views.get(i)).performItemClick(null, n, n);
                    return;
                }
                for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
            System.out.println("no list on " + host.top().getClass().getName());
        } else if ("back".equals(words[0])) {
            host.top().onBackPressed();
        } else if ("stroke".equals(words[0])) {
            // "stroke 10,20 30,40" gives {10, 20, 30, 40}; a point without a Y throws.
            float[] points = new float[(words.length - 1) * 2];
            for (int i = 1; i < words.length; i++) {
                String[] xy = words[i].split(",");
                points[2 * i - 2] = Float.parseFloat(xy[0]);
                points[2 * i - 1] = Float.parseFloat(xy[1]);
            }
            host.stroke(points);
        } else {
            System.out.println("usage: screen allow|deny|click ID|item N|back|stroke X,Y X,Y ...");
        }
    }

    private static void print(AppHost host) {
        if (host.dialog() != null) {
            System.out.println("dialog: " + host.dialog());
        }
        if (host.activity().isFinishing()) {
            System.out.println("the app has closed");
        }
        for (String script : host.takeScripts()) {
            System.out.println("script: " + script);
        }
        // The screens the app started since the last call, newest first; a restart is left to the host.
        Intent next;
        // Peeks first, so a restart of MainActivity stays queued for the host and ends the loop.
        while ((next = shadowOf(host.activity()).peekNextStartedActivity()) != null && (next.getComponent() == null
                || !MainActivity.class.getName().equals(next.getComponent().getClassName()))) {
            System.out.println("started: " + shadowOf(host.activity()).getNextStartedActivity());
        }
        for (XWalkView view : host.webViews()) {
            System.out.println("web view: " + view.getUrl() + (view.isShown() ? "" : " (hidden)"));
        }
        if (host.top() != host.activity()) {
            System.out.println("screen: " + host.top().getClass().getName());
        }
        if (host.asked() != null) {
            System.out.println("asks for: " + String.join(", ", host.asked()) + " (screen allow|deny)");
        }
        for (String note : ImPeer.take()) {
            System.out.println(note);
        }
        for (String note : WeChat.notes()) {
            System.out.println(note);
        }
        if (host.call() != null) {
            System.out.println("phone: calling " + host.call() + " (phone hangup)");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The splash is left out, and a dialog the host tracks is printed above, so no dialog is
        // printed twice.
        if (host.dialog() == null && dialog != null && dialog.isShowing() && !(dialog instanceof fox.app.view.Splash)) {
            List<String> texts = new ArrayList<String>();
            texts(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog: " + String.join(" | ", texts));
        }
    }

    /** Taps the view showing the text on a plain dialog the app shows. */
    private static boolean tap(Dialog dialog, String text) {
        List<View> views = new ArrayList<View>();
        if (dialog != null && dialog.isShowing()) {
            views.add(dialog.getWindow().getDecorView());
        }
        // Breadth-first; the list grows as it is walked.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // contentEquals compares by characters, so styled text matches too. When performClick
            // returns false, the caller lets the host answer.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return view.performClick();
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return false;
    }

    private static void texts(View view, List<String> texts) {
        // Only non-empty texts, depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
