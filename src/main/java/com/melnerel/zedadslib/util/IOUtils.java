/*
 * Writes a bitmap as PNG into a named app-private directory and returns the file's absolute path,
 * or null if any step in the write throws.
 */
package com.melnerel.zedadslib.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOUtils {

    public static String saveBitmap(Context context, String savePath, Bitmap bitmap,
            String imageName) {
        FileOutputStream fos = null;
        // getDir creates the directory when it does not exist yet.
        File file = context.getDir(savePath, Context.MODE_PRIVATE);
        file = new File(file, imageName);
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            file = null;
        } finally {
            // This second close is harmless after a successful close, and it also closes the
            // stream when compress or flush threw first.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return file != null ? file.getAbsolutePath() : null;
    }
}
