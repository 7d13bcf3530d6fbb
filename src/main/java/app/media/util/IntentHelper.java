/*
 * Launches external apps: a chooser limited to installed email clients, and a browser view that
 * shows a toast when no app can open the link.
 */
package app.media.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import app.media.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public final class IntentHelper {

    public static Intent createMailChooser(Context context, Intent intent, String title) {
        List<Intent> intentList = new ArrayList<>();

        Intent emailIntroducer = new Intent(Intent.ACTION_SENDTO);
        emailIntroducer.setData(Uri.parse("mailto:"));
        PackageManager packageManager = context.getPackageManager();
        // A bare mailto: SENDTO query finds the apps that count as email clients. The intent
        // passed in may have a different action.
        List<ResolveInfo> emailClients = packageManager.queryIntentActivities(emailIntroducer, 0);

        // The caller then gets the unchanged intent, which is not limited to email apps.
        if (emailClients.isEmpty()) {
            // No email app installed
            return intent;
        }

        // Offer the intent only to apps that handle mailto: links
        for (ResolveInfo resolveInfo : emailClients) {
            // Each copy is pinned to one client's activity, so the chooser lists exactly those
            // activities.
            Intent defensiveIntent = new Intent(intent);
            defensiveIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            intentList.add(defensiveIntent);
        }

        // createChooser takes one target, and EXTRA_INITIAL_INTENTS adds the rest. The last entry
        // is removed to serve as the target so it is not listed twice. With three clients, one
        // becomes the target and two go in the extra.
        Intent chooser = Intent.createChooser(intentList.remove(intentList.size() - 1), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[0]));

        return chooser;
    }

    public static void openBrowser(Context context, String httpsUrl, String errorMessage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpsUrl));
        try {
            // startActivity throws ActivityNotFoundException when nothing handles the URL. It is
            // caught so the user sees errorMessage instead of a crash.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            Logger.logWithException("No browser app", e);
        }
    }
}
