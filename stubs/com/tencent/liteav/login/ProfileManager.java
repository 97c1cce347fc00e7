/*
 * Stand-in for the Tencent IM SDK and its UI kit (a messaging and sign-in service, not rebuilt
 * here): an in-process IM. Login keeps the user; a custom message sent to a user who is logged in
 * here reaches the registered IMEventListeners.
 */
package com.tencent.liteav.login;

/** The logged-in user of the call screens. */
public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();
    private final UserModel userModel = new UserModel();

    public static ProfileManager getInstance() {
        return instance;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public static class UserModel {
        public String userId;
    }
}
