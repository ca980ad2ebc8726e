/*
 * Downloads one URL into the app's files folder off the main thread, then reports progress,
 * completion, error or cancellation to the page's bridge object on the main thread. A partial wake
 * lock is taken in onPreExecute and released in whichever of onPostExecute or onCancelled runs.
 * The bridge must be set before execute() for any callback to reach it. doInBackground returns
 * null on success and an error text otherwise.
 */
package welrero.eu.quiddis.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private final Context context;
    private PowerManager.WakeLock mWakeLock;
    private QuiddisJavascriptInterface javaScriptInterface;
    /**
     * Kept in a field so the main-thread callbacks can name the download they report on.
     */
    private String url;
    /**
     * Set only after the whole body has been written and both streams closed.
     */
    private String absolutePath;

    public DownloadTask(Context context) {
        this.context = context;
    }

    public void setJavascriptInterface(QuiddisJavascriptInterface javaScriptInterface) {
        this.javaScriptInterface = javaScriptInterface;
    }

    // Saves the body in the app's files folder; returns null when done, else the error
    @Override
    protected String doInBackground(String... parameters) {
        url = parameters[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();

            // Any status other than 200 ends the task before a file is created, with the code and
            // message as the error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // This is -1 when the server sends no length; in that case no progress is published.
            int fileLength = connection.getContentLength();
            // The file is named after the URL's last path segment and replaces any file of that
            // name. A URL with no path segment gives a null name, which File rejects, so the task
            // ends in the error branch.
            File file = new File(context.getFilesDir(), Uri.parse(url).getLastPathSegment());

            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked once per chunk. Returning here makes AsyncTask call onCancelled
                    // instead of onPostExecute, and the bytes already written stay on disk.
                    if (isCancelled()) {
                        return null;
                    }
                    total += count;
                    if (fileLength > 0) {
                        // The product is taken in long, so it cannot overflow. For a 307200-byte
                        // body, the first 4096 bytes give 4096*100/307200 = 1.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(buffer, 0, count);
                }
            }

            absolutePath = file.getAbsolutePath();
            return null;
        } catch (Exception e) {
            // Any failure, such as a refused connection, reaches the page as the exception's
            // toString.
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Acquired on the main thread before the background work starts, so the CPU stays awake
        // for the whole transfer.
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (javaScriptInterface != null) {
            javaScriptInterface.onDownloadProgress(this, url, progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        // Released before the bridge check, so the lock is freed even when no page is listening.
        mWakeLock.release();

        if (javaScriptInterface == null) {
            return;
        }
        if (errorMessage != null) {
            javaScriptInterface.onDownloadError(this, url, errorMessage);
        } else {
            javaScriptInterface.onDownloadCompleted(this, url, absolutePath);
        }
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();

        if (javaScriptInterface != null) {
            javaScriptInterface.onDownloadCancelled(this, url);
        }
    }
}
