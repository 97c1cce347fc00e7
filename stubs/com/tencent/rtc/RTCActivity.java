/*
 * Stand-in for the voice/video call screen of the real-time call SDK (a call service, not rebuilt
 * here): a plain screen naming its room; leaving it returns the room id as the call's end.
 */
package com.tencent.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class RTCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("room " + getIntent().getStringExtra("room_id"));
        setContentView(text);
    }

    /** Back ends the call. */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("room_id", getIntent().getStringExtra("room_id"));
        setResult(RESULT_CANCELED, data);
        super.finish();
    }
}
