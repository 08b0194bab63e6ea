/*
 * Names the APK from the package, the version and Md5Util.md5 of the url, and places it in the
 * public Downloads directory; the same url and version always give the same path.
 */
package com.zalvilor.notifybox.net.upgrade.file;

import android.content.Context;
import android.os.Environment;

import com.zalvilor.notifybox.common.utils.Md5Util;

import java.io.File;

/**
 * The APK downloaded for a url and version, kept in the public downloads folder.
 */
public class ApkFile {
    private String fileName;
    private File file;

    public ApkFile(Context context, String url, String version) {
        // For version "3" the name reads as the package name, then _3_, then the url's md5 value,
        // then .apk.
        fileName = context.getPackageName() + "_" + version + "_" + Md5Util.md5(url) + ".apk";
        // The directory comes from getDirectory, so the file path and any download that targets
        // the same directory type agree.
        file = new File(Environment.getExternalStoragePublicDirectory(getDirectory()), fileName);
    }

    public boolean exists() {
        return file.exists();
    }

    public String getPath() {
        return file.getPath();
    }

    /**
     * The public directory type, as given to setDestinationInExternalPublicDir.
     */
    public String getDirectory() {
        return Environment.DIRECTORY_DOWNLOADS;
    }

    public String getFileName() {
        return fileName;
    }
}
