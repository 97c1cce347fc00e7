package com.tencent.rtmp.liteavsdk;

public final class R {

    public static final class string {
        public static final int app_name = 2131689521;

        private string() {
        }
    }

    private R() {
    }
}
