/*
 * Extracts a zip archive into a destination folder on a background thread, replacing whatever the
 * folder held, and reports the outcome to the JavaScript bridge. onPreExecute takes a partial wake
 * lock, doInBackground streams each entry to disk, and onPostExecute releases the lock and calls
 * onUnzipCompleted or onUnzipError depending on whether extraction finished.
 */
package welrero.eu.quiddis.player;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask<String, Integer, String> {

    private final Context context;
    private PowerManager.WakeLock mWakeLock;
    private QuiddisJavascriptInterface javaScriptInterface;
    /**
     * Set only after every entry is processed without an exception; onPostExecute uses it to
     * choose success or error.
     */
    private boolean done = false;
    private String zipFile;
    /**
     * Kept so onPostExecute can report them; destination holds the slash-terminated form.
     */
    private String destination;

    public UnzipTask(Context context) {
        this.context = context;
    }

    public void setJavascriptInterface(QuiddisJavascriptInterface javaScriptInterface) {
        this.javaScriptInterface = javaScriptInterface;
    }

    /**
     * Depth-first, so children go before their directory, since File.delete fails on a non-empty
     * directory.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    @Override
    protected String doInBackground(String... parameters) {
        zipFile = parameters[0];
        destination = parameters[1];
        // A trailing slash lets entry names be appended directly: "/data/x" and "a/b.txt" give
        // "/data/x/a/b.txt".
        if (!destination.endsWith("/")) {
            destination += "/";
        }

        File destinationFile = new File(destination);
        // An existing destination is wiped so files from an earlier extraction do not remain.
        if (destinationFile.exists()) {
            deleteRecursive(destinationFile);
        }
        destinationFile.mkdirs();

        try {
            final int BUFFER = 4096;
            String filename;
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze = null;
            try {
                while ((ze = zin.getNextEntry()) != null) {
                    filename = destination + ze.getName();

                    // Skip entries that would be written outside the destination folder
                    if (!new File(filename).getCanonicalPath().startsWith(destinationFile.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        File fmd = new File(filename);
                        if (!fmd.isDirectory()) {
                            fmd.mkdirs();
                        }
                        continue;
                    }

                    File destinationFolder = new File(filename).getParentFile();
                    // File entries may come before their directory entry or have none, so parent
                    // folders are created here.
                    if (destinationFolder != null && !destinationFolder.isDirectory()) {
                        destinationFolder.mkdirs();
                    }


                    // false means an existing file is overwritten, not appended to.
                    FileOutputStream fout = new FileOutputStream(filename, false);
                    BufferedOutputStream bufout = null;

                    try {
                        bufout = new BufferedOutputStream(fout, BUFFER);

                        byte[] buffer = new byte[BUFFER];
                        int size = 0;

                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((size = zin.read(buffer, 0, BUFFER)) != -1) {
                            bufout.write(buffer, 0, size);
                        }

                        zin.closeEntry();
                    } finally {
                        bufout.flush();
                        bufout.close();
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception text becomes the message sent through onUnzipError, since done stays
            // false.
            return e.toString();
        }

        this.done = true;

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running while extraction continues with the screen off.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onPostExecute(String result) {
        // Released before reporting, on success and failure alike.
        mWakeLock.release();

        if (javaScriptInterface != null && done) {
            javaScriptInterface.onUnzipCompleted(zipFile, destination);
        } else if (javaScriptInterface != null) {
            javaScriptInterface.onUnzipError(zipFile, result);
        }
    }
}
