package fox.core.plugins.device;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import fox.app.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceProxyTest {
    @Test
    public void writePad() throws Exception {
        AppHost host = new AppHost();
        host.boot(15000);
        host.exec(host.mainWebView(), "device", "call", "[\"writepad\",\"\",\"\"]", "w1", 15000);
        Activity pad = host.top();
        dump(pad.getWindow().getDecorView(), "");
    }
    static void dump(View v, String ind) {
        int[] loc = new int[2]; v.getLocationInWindow(loc);
        System.out.println(ind + v.getClass().getSimpleName() + " " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
