package fox.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

/**
 * ./start: boots the app in Robolectric as Android would, prints what the screen shows, then reads
 * bridge calls from standard input, one a line: service action argsJsonArray [callbackId]. Each
 * call is made as the page would make it; the sync return and every script the app sends back to
 * the page are printed. -Dfox.zmk=HEX presets the key that the app keeps in its preferences;
 * -Dfox.settings=FILE makes FILE the user's settings (config/fox_custom.properties) and starts the
 * app again. A dialog the app shows is printed; "dialog TEXT" presses its button TEXT. A line
 * "screen allow|deny|click ID|stroke X,Y X,Y ..." is what the user does on the screen the app
 * opened or on its permission request.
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
        host.startsScreens = true;
        String zmk = System.getProperty("fox.zmk");
        if (zmk != null) {
            // The key that the app keeps in its preferences, as a configured device would have it.
            RuntimeEnvironment.getApplication().getSharedPreferences("fox.core.security", 0).edit()
                    .putString("zmk", zmk).commit();
        }
        host.boot(wait);
        String settings = System.getProperty("fox.settings");
        if (settings != null) {
            // The user's own settings, over those of the installed version; then the app is started again.
            File custom = fox.core.resource.FileAccessor.getInstance().getFile(
                    host.activity().getString(fox.core.R.string.fox_core_configuration_custom_file));
            custom.getParentFile().mkdirs();
            Files.copy(Paths.get(settings), custom.toPath(), StandardCopyOption.REPLACE_EXISTING);
            host.relaunch(wait);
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
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("screen ")) {
                try {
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
                host.answer(line.substring(6).trim(), wait);
                System.out.println("launches: " + host.launches());
                print(host);
                continue;
            }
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

    /** What the user does on the screen: allow, deny, click ID, stroke X,Y X,Y ... */
    private static void screen(AppHost host, String[] words) {
        if ("allow".equals(words[0]) || "deny".equals(words[0])) {
            host.answer("allow".equals(words[0]));
        } else if ("click".equals(words[0])) {
            host.click(words[1]);
        } else if ("stroke".equals(words[0])) {
            float[] points = new float[(words.length - 1) * 2];
            for (int i = 1; i < words.length; i++) {
                String[] xy = words[i].split(",");
                points[2 * i - 2] = Float.parseFloat(xy[0]);
                points[2 * i - 1] = Float.parseFloat(xy[1]);
            }
            host.stroke(points);
        } else {
            System.out.println("usage: screen allow|deny|click ID|stroke X,Y X,Y ...");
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
        for (XWalkView view : host.webViews()) {
            System.out.println("web view: " + view.getUrl() + (view.isShown() ? "" : " (hidden)"));
        }
        if (host.top() != host.activity()) {
            System.out.println("screen: " + host.top().getClass().getName());
        }
        if (host.asked() != null) {
            System.out.println("asks for: " + String.join(", ", host.asked()) + " (screen allow|deny)");
        }
    }
}
