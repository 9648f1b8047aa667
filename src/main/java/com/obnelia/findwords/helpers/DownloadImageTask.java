/*
 * Fetches a profile picture for the id passed as the task's first argument from the Graph API
 * picture endpoint, using a file in the app's private storage as a cache keyed by that id. A local
 * copy, when present, is decoded without any network access. Otherwise the picture is downloaded,
 * decoded and saved. onPostExecute sets the result, possibly null, on the target ImageView on the
 * UI thread.
 */
package com.obnelia.findwords.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    Context context;

    public DownloadImageTask(Context context, ImageView bmImage) {
        this.bmImage = bmImage;
        this.context = context;
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = "https://graph.facebook.com/"+urls[0]+"/picture";
        Bitmap bitmap = null;
        // URL-safe Base64 keeps '/' out of the name, since private file names may not contain path
        // separators.
        String filename = Base64.encodeToString(urls[0].getBytes(), Base64.URL_SAFE);
        try {
            // The streams close on every path; only a decoded image is cached, so a download that
            // is no image leaves no empty file to be read back for good.
            try (InputStream in = context.openFileInput(filename)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                // Runs only after openFileInput threw FileNotFoundException, meaning no cached
                // file exists for this id.
                try (InputStream in = new URL(urldisplay).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) {
                    try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception from opening the URL, reading or writing is dropped here. The caller sees
        // null unless a bitmap was decoded before the failure.
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
    }
}
