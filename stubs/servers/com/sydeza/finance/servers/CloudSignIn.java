// Stand-in for the cloud's sign-in page (a sign-in service, not rebuilt). The SDK's AuthActivity,
// started by Auth.startOAuth2Authentication, opens https://www.dropbox.com/1/connect?k=<app key>&state=...
// in a browser; the page signs the user in and sends the browser back to db-<app key>://1/connect
// with the token. This stand-in answers that page's intent at once with that redirect, carrying
// the token of the CloudServer replacement; AuthActivity then checks the state and keeps the token
// for Auth.getOAuth2Token().
package com.sydeza.finance.servers;

import android.content.Intent;
import android.net.Uri;

public final class CloudSignIn {

    private CloudSignIn() {
    }

    /** The redirect back to the app for the sign-in page's intent, handing it the given token. */
    public static Intent answer(Intent signInPage, String token) {
        Uri page = signInPage.getData();
        return new Intent(Intent.ACTION_VIEW, new Uri.Builder()
                .scheme("db-" + page.getQueryParameter("k")).authority("1").path("connect")
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", "1")
                .appendQueryParameter("state", page.getQueryParameter("state"))
                .build());
    }
}
