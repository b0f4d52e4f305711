/*
 * Builds a real APK for tests by writing a minimal manifest and packaging it with the aapt command
 * against the framework resources at FRAMEWORK; only a manifest goes in, no code.
 */
package com.drametix.api.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Builds an APK from a manifest with Debian's aapt. */
final class TestApk {
    /**
     * Must exist on the test machine; aapt resolves the android attributes against it.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    private TestApk() {
    }

    /** An APK of pkgName, labelled label, version 1.3 (3), with the given application elements. */
    static File build(File folder, String pkgName, String label, String components) throws IOException, InterruptedException {
        // One folder per package, so builds of different packages in one root do not overwrite
        // each other.
        File dir = new File(folder, pkgName);
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkgName + "\" android:versionCode=\"3\" android:versionName=\"1.3\">"
                + "<uses-permission android:name=\"android.permission.CAMERA\"/>"
                + "<application android:label=\"" + label + "\">" + components + "</application></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, pkgName + ".apk");
        // -f overwrites an APK left from an earlier build.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // Reads all output before waitFor, so aapt never blocks on a full pipe; the merged stream
        // carries its errors.
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit throws with aapt's own text.
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt: " + output);
        }
        return apk;
    }
}
