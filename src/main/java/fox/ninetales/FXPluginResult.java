/*
 * Carries one plugin response: its status, callback id, keep-callback flag and payload. It turns
 * the payload into a quoted JSON string for the webview. wrapData tags the payload with a
 * two-character type code, and getEncodeData quotes that wrapper and caches the result.
 */
package fox.ninetales;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 플러그인의 반환 결과를 String으로 인코딩한다.
 */
public class FXPluginResult {

    /**
     * Each code is written as a string into the type field of wrapData's output.
     */
    public enum DataType {
        StringType("00"),
        NumberType("01"),
        BooleanType("02"),
        JsonType("03"),
        NullType("04"),
        OtherType("99");

        private final String val;

        DataType(String val) {
            this.val = val;
        }

        public String value() {
            return val;
        }
    }

    public enum Status {
        NO_RESULT(-1),
        SUCCESS(0),
        CANCEL(1),
        ERROR(2);

        private final int val;

        Status(int val) {
            this.val = val;
        }

        public int value() {
            return val;
        }

        /**
         * Any value other than -1, 0 or 1 maps to ERROR, so parse(7) returns ERROR just as
         * parse(2) does.
         */
        public static Status parse(int status) {
            if (status == Status.NO_RESULT.value()) {
                return Status.NO_RESULT;
            } else if (status == Status.SUCCESS.value()) {
                return Status.SUCCESS;
            } else if (status == Status.CANCEL.value()) {
                return Status.CANCEL;
            } else {
                return Status.ERROR;
            }
        }

    }

    private Status status;
    private boolean keepCallback = false;
    String callbackId;
    private Object data;
    private String encodeData;

    public FXPluginResult(boolean keepCallback, String callbackId, Status status, Object data) {
        this.keepCallback = keepCallback;
        this.callbackId = callbackId;
        this.status = status;
        this.data = data;
    }

    /**
     * 결과를 JS로 반환할 때 자동으로 데이터 타입을 맞추기 위해 wrapping을 한다.
     */
    public static JSONObject wrapData(Object data) {
        try {
            if (data == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", DataType.NullType.value());
                return jsonObject;
            }
            // 1. 타입 확인
            DataType dataType = null;
            // getClass() on a boxed value returns the wrapper class, so an Integer 5, for example,
            // is wrapped as type "01" with data 5.
            Class dataClazz = data.getClass();
            if (byte.class == dataClazz || Byte.class == dataClazz) {
                dataType = DataType.NumberType;
            } else if (short.class == dataClazz || Short.class == dataClazz) {
                dataType = DataType.NumberType;
            } else if (int.class == dataClazz || Integer.class == dataClazz) {
                dataType = DataType.NumberType;
            } else if (long.class == dataClazz || Long.class == dataClazz) {
                dataType = DataType.NumberType;
            } else if (float.class == dataClazz || Float.class == dataClazz) {
                dataType = DataType.NumberType;
            } else if (double.class == dataClazz || Double.class == dataClazz) {
                dataType = DataType.NumberType;
            } else if (char.class == dataClazz || Character.class == dataClazz) {
                dataType = DataType.StringType;
            } else if (CharSequence.class.isAssignableFrom(dataClazz)) {
                dataType = DataType.StringType;
            } else if (boolean.class == dataClazz || Boolean.class == dataClazz) {
                dataType = DataType.BooleanType;
            } else if (JSONObject.class == dataClazz || JSONArray.class == dataClazz) {
                dataType = DataType.JsonType;
            } else {
                dataType = DataType.OtherType;
            }


            // 2. 결정된 타입과 데이터를 함께 담는다
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", dataType.value());
            // put rejects non-finite numbers, so Double.NaN throws JSONException here and the
            // catch returns an empty object with no type field.
            jsonObject.put("data", data);
            return jsonObject;
        } catch (Exception e) {
            Log.e(FXGlobal.TAG, e.getMessage(), e);
            return new JSONObject();
        }
    }

    public String getCallbackId() {
        return this.callbackId;
    }

    public Status getStatus() {
        return this.status;
    }

    public Object getData() {
        return this.data;
    }

    public String getEncodeData() {
        // The encoding is computed once and reused, so changes to a mutable payload after the
        // first call do not show up in later calls.
        if (this.encodeData != null) return this.encodeData;
        JSONObject pkgData = wrapData(this.data);
        // quote wraps the JSON text in quotes and escapes it, so the result is the whole wrapper
        // as one string literal.
        this.encodeData = JSONObject.quote(pkgData.toString()); 
        return this.encodeData;
    }

    public boolean isKeepCallback() {
        return keepCallback;
    }

}
