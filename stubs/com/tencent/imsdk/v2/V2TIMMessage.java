/*
 * Stand-in for the Tencent IM SDK and its UI kit (a messaging and sign-in service, not rebuilt
 * here): an in-process IM. Login keeps the user; a custom message sent to a user who is logged in
 * here reaches the registered IMEventListeners.
 */
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    private final String userID;
    private final V2TIMCustomElem customElem;

    V2TIMMessage(String userID, V2TIMCustomElem customElem) {
        this.userID = userID;
        this.customElem = customElem;
    }

    public String getUserID() {
        return userID;
    }

    public V2TIMCustomElem getCustomElem() {
        return customElem;
    }
}
