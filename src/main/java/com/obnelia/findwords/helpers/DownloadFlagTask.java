/*
 * Loads the flag image for the code passed as the task's first argument, reading it from the app's
 * private files first and going to the network only when no stored copy exists. The downloaded
 * image is written back under the same name so later calls read it locally. Work runs in
 * doInBackground off the UI thread. onPostExecute then hands the result, which may be null, to the
 * ImageView given at construction.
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

public class DownloadFlagTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    Context context;

    public DownloadFlagTask(Context context, ImageView bmImage) {
        this.bmImage = bmImage;
        this.context = context;
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = "http://images.example/words/images/flags/"+urls[0]+".png";
        Bitmap bitmap = null;
        // URL_SAFE Base64 uses '-' and '_' in place of '+' and '/', so the cache name holds no
        // path separator, which openFileInput and openFileOutput reject. Each distinct code gets
        // its own file.
        String filename = Base64.encodeToString(urls[0].getBytes(), Base64.URL_SAFE);
        try {
            // The streams close on every path; only a decoded image is cached, so a download that
            // is no image leaves no empty file to be read back for good.
            try (InputStream in = context.openFileInput(filename)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                // Reaching this branch means openFileInput found no stored copy, so only a cache
                // miss triggers the download.
                try (InputStream in = new URL(urldisplay).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) {
                    try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                        // The quality argument has no effect for PNG, which is lossless.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            }
        } catch (Exception e) {
        }
        // The outer catch swallows network and IO failures. The result is null if decoding never
        // succeeded, and still the image if only the cache write failed.
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
    }
}
