package hc.mhis.paic.com.essclibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.listener.PingAnFaceLitener;

/**
 * Stand-in for the ESSC SDK's face check screen (the face engine is not here): a plain screen
 * showing the face request it was opened with.
 */
public class ESSCFaceDetectActivity extends AppCompatActivity {

    private static final String EXTRA_FACE_REQ = "faceReq";

    public static void toNextActivity(Activity context, String faceReq, PingAnFaceLitener pingAnFaceLitener) {
        context.startActivity(new Intent(context, ESSCFaceDetectActivity.class).putExtra(EXTRA_FACE_REQ, faceReq));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView request = new TextView(this);
        request.setText(getIntent().getStringExtra(EXTRA_FACE_REQ));
        setContentView(request);
        EsscSDK.addDestoryActivity(this, ESSCFaceDetectActivity.class.getName());
    }
}
