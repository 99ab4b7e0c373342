/*
 * Gets a Google auth token for the device's first Google account, with the server client id string
 * as its audience. getAuthToken lists accounts of type "com.google" through AccountManager, takes
 * the first name and asks GoogleAuthUtil for a token for it. Each failure path returns null
 * instead of throwing. The singleton keeps only the application context.
 */
package otv.zedtema.video.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Gets google auth token to use if for authorization for third party server(not
 * for other Google API access like drive etc.).
 */
public class GoogleAuthHelper {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String GOOGLE_AUTHORIZATION_CLIENT_ID_PRODUCTION =
            "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    private final Context context;

    private static GoogleAuthHelper instance;

    private GoogleAuthHelper(Context context) {
        // Keeps the application context, so the shared instance doesn't hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used, because later calls return the instance that
     * already exists.
     */
    public static GoogleAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAuthHelper(context);
        }

        return instance;
    }

    /**
     * Copies the names into a list and takes index 0, so the order AccountManager returns decides
     * which account is used when there are several. With no accounts it returns null.
     */
    private String getFirstAccountName() {
        Account[] accounts = this.getGoogleAccounts();
        List<String> names = new LinkedList<String>();
        for (Account account : accounts) {
            names.add(account.name);
        }

        if (names.isEmpty() || names.get(0) == null) {
            return null;
        }

        return names.get(0);
    }

    private Account[] getGoogleAccounts() {
        AccountManager accountManager = AccountManager.get(this.context);

        return accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    }

    /**
     * GoogleAuthUtil.getToken blocks while it fetches the token, so this should run off the main
     * thread.
     */
    public String getAuthToken() {
        String firstAccountName = this.getFirstAccountName();

        return this.fetchAuthToken(firstAccountName);
    }

    private String fetchAuthToken(String accountName) {
        // Account rejects an empty name, so there is no token without a Google account
        if (accountName == null) {
            return null;
        }

        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);

        String authToken;
        try {
            // The audience string makes the token meant for the server that client id names, not
            // for Google APIs.
            authToken = GoogleAuthUtil.getToken(this.context.getApplicationContext(),
                    account, GOOGLE_AUTHORIZATION_CLIENT_ID_PRODUCTION);
        } catch (IOException io) {
            return null;
        } catch (GoogleAuthException gae) {
            Logger.logException(gae);

            return null;
        }

        return authToken;
    }
}
