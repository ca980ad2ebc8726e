/*
 * Deletes a file or folder tree off the main thread and then tells the bridge which path it
 * handled. The report is sent on every run, because doInBackground always returns null and does
 * not say whether the deletion worked.
 */
package welrero.eu.quiddis.player;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Integer, String> {

    private QuiddisJavascriptInterface javaScriptInterface;
    private String absolutePath;

    public FileDeleteTask(Context context) {
    }

    public void setJavascriptInterface(QuiddisJavascriptInterface javaScriptInterface) {
        this.javaScriptInterface = javaScriptInterface;
    }

    @Override
    protected String doInBackground(String... parameters) {
        absolutePath = parameters[0];
        // The removal itself is left to UnzipTask's helper.
        UnzipTask.deleteRecursive(new File(absolutePath));
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (javaScriptInterface != null) {
            javaScriptInterface.onDeletionCompleted(absolutePath);
        }
    }
}
