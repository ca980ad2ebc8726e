/*
 * Sums, off the main thread, the bytes of every file under the given paths and hands the total to
 * the bridge together with the caller's hash. The hash lets the page match an answer to its
 * request.
 */
package welrero.eu.quiddis.player;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class FolderSizeTask extends AsyncTask<String, Integer, Long> {

    private QuiddisJavascriptInterface javaScriptInterface;
    private String hash;

    public FolderSizeTask(Context context) {
    }

    public void setJavascriptInterface(QuiddisJavascriptInterface javaScriptInterface) {
        this.javaScriptInterface = javaScriptInterface;
    }

    // Adds up the sizes of all the files under a file or folder; one that doesn't exist adds 0
    private static long size(File fileOrDirectory) {
        // listFiles gives null for both a plain file and a missing path, so isFile tells them
        // apart. An empty folder yields an empty array and adds 0.
        File[] children = fileOrDirectory.listFiles();
        if (children == null) {
            return fileOrDirectory.isFile() ? fileOrDirectory.length() : 0;
        }

        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    // parameters: the hash, then the folders
    @Override
    protected Long doInBackground(String... parameters) {
        hash = parameters[0];
        long total = 0;
        // The loop starts at 1 because slot 0 holds the hash. With only a hash, the total is 0.
        for (int i = 1; i < parameters.length; i++) {
            total += size(new File(parameters[i]));
        }
        return total;
    }

    @Override
    protected void onPostExecute(Long totalSize) {
        if (javaScriptInterface != null) {
            javaScriptInterface.onFoldersSizeAvailable(hash, totalSize);
        }
    }
}
