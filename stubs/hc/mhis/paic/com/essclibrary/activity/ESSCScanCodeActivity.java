package hc.mhis.paic.com.essclibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.scancode.activity.ZXingLibrary;

/**
 * Stand-in for the ESSC SDK's scan screen (the camera preview is the device's, not here): a
 * plain screen with the viewfinder square sized by ZXingLibrary.
 */
public class ESSCScanCodeActivity extends AppCompatActivity {

    public static void toScanActivity(Activity context) {
        context.startActivity(new Intent(context, ESSCScanCodeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        View viewfinder = new View(this);
        viewfinder.setBackgroundColor(0x4000FF00);
        int size = ZXingLibrary.viewfinderSize();
        root.addView(viewfinder, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        setContentView(root);
        EsscSDK.addDestoryActivity(this, ESSCScanCodeActivity.class.getName());
    }
}
