// Stand-in for the DataDome bot-protection SDK (not served by the registry): only the members the program calls.
package co.datadome.sdk;

import android.app.Application;

public final class DataDomeSDK {
    public enum BackBehaviour { GO_BACK }

    private DataDomeSDK() {
    }

    public static Builder with(Application application, String clientKey, String version) {
        return new Builder(clientKey);
    }

    public static class Builder {
        final String clientKey;
        DataDomeSDKListener listener;
        String cookie;

        Builder(String clientKey) {
            this.clientKey = clientKey;
        }

        public Builder listener(DataDomeSDKListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder bypassAcceptHeader(boolean bypass) {
            return this;
        }

        /**
         * Ignored in this stub; the real SDK turns its own logging on or off with it.
         */
        public Builder activateDatadomeLogger(boolean activate) {
            return this;
        }

        public Builder backBehaviour(BackBehaviour behaviour) {
            return this;
        }

        public Builder setCookie(String cookie) {
            this.cookie = cookie;
            return this;
        }
    }
}
