// Stand-in for Google Play services' Plus API. It holds the device's Google account, which this app
// signs in with once it has picked it (through the ConnectionResult resolution, the account picker),
// until the app clears or revokes it.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public class Plus {

    public static final Api<PlusOptions> API = new Api<PlusOptions>();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();

    private static volatile String accountId;
    private static volatile String accountEmail;
    private static volatile boolean accountPicked;

    /** Set by the device; a null id means no Google account, so signing in fails. */
    public static void deviceAccount(String id, String email) {
        accountId = id;
        accountEmail = email;
        accountPicked = false;
    }

    /** The account picker: picks the device's account; false when there is none. */
    public static boolean pickAccount() {
        accountPicked = accountId != null;
        return accountPicked;
    }

    /** The e-mail of the account this app has picked, or null. */
    public static String pickedAccount() {
        return accountPicked ? accountEmail : null;
    }

    /** The id of the device's account with this e-mail, or null. */
    public static String accountId(String email) {
        return email != null && email.equals(accountEmail) ? accountId : null;
    }

    public static class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static class PeopleApi {
        public static Person getCurrentPerson(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            String email = pickedAccount();
            return email == null ? null : new Person(accountId(email), email);
        }
    }

    public static class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? pickedAccount() : null;
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
            accountPicked = false;
        }

        public static PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            accountPicked = false;
            client.disconnect();
            return new PendingResult<Status>(new Status());
        }
    }
}
