/*
 * Stand-in for androidx.core's FileProvider, which no registry reached here serves. Only the member
 * the SDK calls. Like the real one, it throws IllegalArgumentException when no provider with the
 * authority is installed; otherwise it gives the provider's content:// Uri for the file.
 */
package androidx.core.content;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        // Uses the absolute path; androidx maps configured roots and throws for files outside
        // them.
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
    }
}
