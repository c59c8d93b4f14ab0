// Stand-in for the Facebook SDK's callback manager (Facebook Login is not run here; see login/LoginManager.java): the
// activity results of the logins registered with it reach their callbacks.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** True when the result was for a login registered with this manager. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new Results();
        }
    }

    /** The result handlers, by request code. */
    final class Results implements CallbackManager {
        private final Map<Integer, ResultHandler> handlers = new HashMap<>();

        public void register(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler = handlers.get(requestCode);
            if (handler == null) return false;
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }
}
