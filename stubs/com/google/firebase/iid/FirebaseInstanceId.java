// Stand-in for Firebase's instance id: holds the token that the push service hands it, null until then.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Only the stored token here; Firebase also starts fetching one when it is null.
     */
    public String getToken() {
        return token;
    }

    /** What the push service does when it issues a token to this device. */
    public void setToken(String token) {
        this.token = token;
    }
}
