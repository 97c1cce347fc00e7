package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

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
 * the page are printed. -Dfox.zmk=HEX presets the key that the app keeps in its preferences.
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
        // The permissions the user grants when the app asks (short names mean android.permission.*);
        // any other is declined. -Dfox.location=LAT,LNG is the fix the device's location providers report.
        java.util.Set<String> grant = new java.util.HashSet<String>();
        for (String name : System.getProperty("fox.grant", "").split(",")) {
            grant.add(name.contains(".") ? name.trim() : "android.permission." + name.trim());
        }
        host.grantOnRequest(grant);
        String location = System.getProperty("fox.location");
        if (location != null) {
            String[] latLng = location.split(",");
            host.locateAt(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        }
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
                XWalkView view = host.webViews().get(host.webViews().size() - 1);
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
        // The screens the app started since the last call, oldest first.
        java.util.LinkedList<Intent> started = new java.util.LinkedList<Intent>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.addFirst(next);
        }
        for (Intent intent : started) {
            System.out.println("started: " + intent);
        }
        for (XWalkView view : host.webViews()) {
            System.out.println("web view: " + view.getUrl());
        }
    }
}
