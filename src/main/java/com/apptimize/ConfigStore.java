/*
 * Reads the SDK's configuration files from an "sdkconfig" directory under the app's files
 * directory. Each file's text is decoded as UTF-8 and paired with the file's last-modified time.
 * loadConfig deletes the file after reading it, while loadSecondaryConfig leaves it in place. Both
 * return null when no file exists or reading fails.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * The SDK's configuration files in the app's private storage. A file is read as a TimestampedValue
 * (its time of last change and its text); loadConfig consumes the file, loadSecondaryConfig leaves it.
 */
public class ConfigStore {
    private static final String TAG = ConfigStore.class.getSimpleName();
    static final String DIR_NAME = "sdkconfig";

    public static File getConfigDir(Context context) {
        return new File(context.getFilesDir(), DIR_NAME);
    }

    public static File getConfigFile(Context context, String name) {
        return new File(getConfigDir(context), name);
    }

    public static TimestampedValue loadConfig(Context context, SdkContext sdkContext, String name) {
        File file = getConfigFile(context, name);
        TimestampedValue value = read(file, sdkContext);
        // Only a successful read leads to a delete; a failed delete just logs the path and the
        // value is still returned, so the same file can be read again later.
        if (value != null && !file.delete()) {
            Logger.warn(TAG, file.getPath());
        }
        return value;
    }

    public static TimestampedValue loadSecondaryConfig(Context context, SdkContext sdkContext, String name) {
        return read(getConfigFile(context, name), sdkContext);
    }

    private static TimestampedValue read(File file, SdkContext sdkContext) {
        // A missing path or a directory gives null without an error report.
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Copies 4096 bytes at a time until read returns -1 at end of file.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // File.lastModified gives 0 when the time cannot be read, so the Date would be the
                // epoch.
                return new TimestampedValue(new Date(file.lastModified()), out.toString("UTF-8"), null);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An IOException is reported only when an SdkContext was passed; either way the caller
            // gets null.
            if (sdkContext != null) {
                sdkContext.getErrorReporter().report(CoreKeys.ERROR, e);
            }
            return null;
        }
    }
}
