// Stand-in for Google Play services' GoogleAuthUtil (not served here): an OAuth token for the local
// account, made here (a random UUID), the same one for an account and scope for the whole process.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IllegalArgumentException("Account name cannot be empty");
        }
        String key = accountName + "\n" + scope;
        String token = TOKENS.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            TOKENS.put(key, token);
        }
        return token;
    }
}
