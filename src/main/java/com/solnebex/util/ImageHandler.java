/*
 * Serves images from the app's files folder and falls back to a bundled drawable when a file is
 * missing. It fills that folder by downloading baseUrl + type + "/" + fileName and saving the
 * result under the local name type + fileName. A single, lazily created instance is shared through
 * getInstance.
 */
package com.solnebex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solnebex.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the item, category and printer logo images of the client and keeps them in the app's
 * files folder as "type + file name" (e.g. "items12.png").
 */
public class ImageHandler {
    public static String printerHeaderLogo = "printerheaderlogo.png";

    private static ImageHandler instance;

    /**
     * Synchronized so that two threads calling at once still get the same single instance.
     */
    public static synchronized ImageHandler getInstance() {
        if (instance == null) {
            instance = new ImageHandler();
        }
        return instance;
    }

    /**
     * The stored image, or the given drawable when none was downloaded.
     */
    public Bitmap getImageBitmap(String fileName, int defaultDrawableRes) {
        File file = new File(App.getContext().getFilesDir(), fileName);
        if (file.exists()) {
            // decodeFile returns null when the stored file cannot be decoded as an image.
            return BitmapFactory.decodeFile(file.getPath());
        }
        return BitmapFactory.decodeResource(App.getContext().getResources(), defaultDrawableRes);
    }

    public void downloadImage(String baseUrl, String type, String fileName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + type + "/" + fileName).openConnection();
        try {
            // Any status other than 200 throws before the output file is opened, so a refused
            // request writes nothing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("image " + type + "/" + fileName + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(App.getContext().getFilesDir(), type + fileName))) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks. read blocks until it has at least one byte, so the loop
                // ends only at the end of the stream (-1).
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs on every path, including the non-200 throw and any read or write error, to
            // release the connection.
            connection.disconnect();
        }
    }
}
