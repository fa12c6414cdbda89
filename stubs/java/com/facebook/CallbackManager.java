// Stand-in for the Facebook SDK's CallbackManager (not served here): routes an activity result to
// the callback registered for its request code (login.LoginManager registers 64206).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** True when a registered callback took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Stand-in detail: the request code table behind CallbackManager. */
    final class Impl implements CallbackManager {
        public interface Callback {
            boolean onActivityResult(int resultCode, Intent data);
        }

        private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

        public synchronized void registerCallback(int requestCode, Callback callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback c;
            synchronized (this) {
                c = callbacks.get(requestCode);
            }
            return c != null && c.onActivityResult(resultCode, data);
        }
    }
}
