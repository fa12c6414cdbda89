// Stand-in for Google Play services' Plus (not served here): the profile and account name of the one
// local account a connected GoogleApiClient has signed in (constants below); sign-out and revoke
// only answer success.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    /** The local account. The avatar URL carries a "?sz=" size, as the app expects. */
    public static final String LOCAL_ACCOUNT_EMAIL = "user@gplus.example";
    public static final String LOCAL_PERSON_ID = "100000000000000000001";
    public static final String LOCAL_DISPLAY_NAME = "Local Google User";
    public static final String LOCAL_AVATAR_URL = "http://uploads.example/avatars/gplus-user.jpg?sz=50";

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        private People() {
        }

        /** The local account's profile, or null while the client is not connected. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected()
                    ? new Person(LOCAL_PERSON_ID, LOCAL_DISPLAY_NAME, LOCAL_AVATAR_URL) : null;
        }
    }

    public static final class Account {
        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            return LOCAL_ACCOUNT_EMAIL;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
        }

        /** Disconnects and answers Status 0 on the main looper. */
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
            return new PendingResult<Status>(new Status(0));
        }
    }
}
