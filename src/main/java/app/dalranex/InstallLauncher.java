/*
 * Opens one of two system screens from an activity. Kind 0 opens the page where the user lets this
 * package install unknown apps. Any other kind opens an installer view of update.apk from the
 * package's ".updates" content provider, with read access granted on that URI.
 */
package app.dalranex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class InstallLauncher implements Runnable{ public final int kind; public final Activity activity;

    public InstallLauncher(Activity activity, int kind){ this.kind = kind; this.activity = activity; }
    @Override public final void run(){
        switch (kind) { 
            case 0: { Activity a = activity; a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName()))); return; } default: { Intent i = new Intent(Intent.ACTION_VIEW); Activity a = activity; a.startActivity(i.setDataAndType(Uri.parse("content://" + a.getPackageName() + ".updates/update.apk"), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); return; } }
    }
}
