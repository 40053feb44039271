// Stand-in for the Intercom messenger SDK (no served version resolves whole here): a support-chat
// service is not rebuilt. It keeps the identified user of the current session.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client;
    private Registration user;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static Intercom client() {
        return client;
    }

    public void reset() {
        user = null;
    }

    public void registerIdentifiedUser(Registration registration) {
        user = registration;
    }
}
