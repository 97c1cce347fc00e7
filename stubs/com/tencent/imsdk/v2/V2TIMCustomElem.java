/*
 * Stand-in for the Tencent IM SDK and its UI kit (a messaging and sign-in service, not rebuilt
 * here): an in-process IM. Login keeps the user; a custom message sent to a user who is logged in
 * here reaches the registered IMEventListeners.
 */
package com.tencent.imsdk.v2;

import java.nio.charset.StandardCharsets;

public class V2TIMCustomElem {
    private final byte[] data;

    V2TIMCustomElem(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "V2TIMCustomElem{data=" + new String(data, StandardCharsets.UTF_8) + "}";
    }
}
