/*
 * Sends an email whose address, subject and body come from string resources, using IntentHelper.
 * It then logs the address and subject to Analytics under the "Email" intent type.
 */
package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.content.res.Resources;

public class Email27270 {
    public Email27270() {
    }

    public void runIntent(Context context) {
        // Resources are read through the application context, but the caller's context is still
        // the one passed to sendEmail.
        Context appContext = context.getApplicationContext();
        Resources appResources = appContext.getResources();

        String emailAddress = appResources.getString(R.string.Email27270_address);
        String emailSubject = appResources.getString(R.string.Email27270_subject);
        String emailText = appResources.getString(R.string.Email27270_text);

        IntentHelper.sendEmail(context, emailAddress, emailSubject, emailText);

        Analytics.logIntent("Email", emailAddress, emailSubject);
        Analytics.logIntentType("Email");
    }
}
