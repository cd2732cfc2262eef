/*
 * Streams a raw resource into a file at a given path in 4092-byte chunks.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    // Copies a raw resource to the given target path.
    @NonNull
    public final static void copyFileFromRawToOthers(@NonNull final Context context, @RawRes final int id, @NonNull final String targetPath) {
        InputStream in = context.getResources().openRawResource(id);
        FileOutputStream out = null;
        try {

            // Creates or truncates the target file; its parent directory must already exist.
            out = new FileOutputStream(targetPath);

            byte[] buff = new byte[4092];
            int read = 0;
            BufferedInputStream bis = new BufferedInputStream(in);
            while ((read = bis.read(buff)) != -1) {
                out.write(buff, 0, read);
                out.flush();
            }
        } catch (Exception e) {
            // Any failure is printed and not rethrown, so the method returns normally and callers
            // cannot tell whether the target file is complete.
            e.printStackTrace();

        }
        finally {
            // Both streams are closed whether or not the copy succeeded; out stays null if opening
            // the target failed.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
