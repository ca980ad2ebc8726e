/*
 * Gives JavaScript running in a WebView access to files, network state, device details, logging
 * and window settings, and reports long-running work back to the page as DOM events. Quick calls
 * return strings or 1/0 integers directly. Downloads, unzipping, deletion and folder sizing are
 * handed to background tasks that receive this object, and its public on... callbacks build a
 * CustomEvent script, escape string values with escapeJs and post the script to the WebView
 * through execute. The constructor reads the first core's maximum CPU frequency once, for
 * getSystemInformation. The latest download task and logcat process are kept in fields so later
 * calls can cancel or replace them.
 */
package welrero.eu.quiddis.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import welrero.eu.utils.HashUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

public class QuiddisJavascriptInterface {
    protected final WebView webView;
    protected final Activity activity;
    /**
     * Holds only the task from the latest wget call; each new download replaces it.
     */
    private DownloadTask downloadTask;
    /**
     * Stays null if the sysfs read in the constructor throws.
     */
    private String cpuMaxFrequency;
    /**
     * logcat child process started by saveLog, destroyed and replaced on each later call.
     */
    private Process logProcess;

    /**
     * Passed to startActivityForResult by showFileOpenDialog and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_CODE = 9999;

    public QuiddisJavascriptInterface(final WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;

        // Read the maximum CPU frequency of the first core
        try {
            StringBuffer content = new StringBuffer();
            // Runs cat as a child process; waitFor blocks the constructor until it exits, and only
            // then is its output read.
            Process process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            process.waitFor();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            // Lines are appended with no separator, so a one-line file yields just its value.
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }

            this.cpuMaxFrequency = content.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getAppDataFolder(String subfolder) {
        return webView.getContext().getFilesDir().getAbsolutePath();
    }

    @JavascriptInterface
    public String getSecret() {
        // ANDROID_ID is a per-device identifier from system settings, so the result is stable
        // across calls on the same install.
        String androidId = Settings.Secure.getString(webView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The id, package name and a fixed suffix are concatenated and MD5-hashed through
        // HashUtils, giving the same string on every call for this device and package.
        return HashUtils.getStringHash(androidId + webView.getContext().getPackageName() + "SALT_PLACEHOLDER", HashUtils.HashMethod.MD5);
    }

    @JavascriptInterface
    public int fileOrDirExists(String absolutePath) {
        return new File(absolutePath).exists() ? 1 : 0;
    }

    @JavascriptInterface
    public String getSubfolders(String absolutePath) {
        // The filter keeps only entries that are directories; list returns null when the path is
        // not a readable directory.
        String[] subfolders = new File(absolutePath).list(new FilenameFilter() {
            @Override
            public boolean accept(final File current, final String name) {
                return new File(current, name).isDirectory();
            }
        });
        // Names are newline-separated; a null listing and an empty directory both give the empty
        // string.
        return subfolders == null ? "" : TextUtils.join("\n", subfolders);
    }

    @JavascriptInterface
    public void deleteFileOrDir(String absolutePath) {
        // Deletion runs as a background task that is given this object so it can report back.
        FileDeleteTask fileDeleteTask = new FileDeleteTask(webView.getContext());
        fileDeleteTask.setJavascriptInterface(this);
        fileDeleteTask.execute(absolutePath);
    }

    @JavascriptInterface
    public String readTextFile(String absolutePath) {
        File f = new File(absolutePath);

        // Buffer size comes from File.length(), cast to int; a missing file has length 0.
        byte[] bytes = new byte[(int) f.length()];
        try {
            FileInputStream fis = new FileInputStream(f);
            fis.read(bytes);
            fis.close();
        } catch (Exception e) {
            // Any failure, including a missing file, yields the empty string, the same as an empty
            // file.
            return "";
        }

        // Bytes are decoded with the platform default charset.
        return new String(bytes);
    }

    @JavascriptInterface
    public int writeTextFile(String absolutePath, String content) {
        File f = new File(absolutePath);

        try {
            // Creates or truncates the file; if the parent directory is missing the constructor
            // throws and 0 is returned.
            FileOutputStream fos = new FileOutputStream(f);
            // Encoded with the platform default charset, matching readTextFile.
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            return 0;
        }

        return 1;
    }

    @JavascriptInterface
    public String getInetConnectionType() {
        // Returned when no Wi-Fi or mobile network is active and airplane mode is off.
        String result = "NO_CONNECTION";
        ConnectivityManager cm = (ConnectivityManager)webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Wi-Fi and mobile return at once; other active network types fall through to the
        // airplane-mode check.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "MOBILE";
            }
        }
        // A missing setting counts as 0, so airplane mode is reported only when the setting is
        // non-zero.
        if (Settings.Global.getInt(webView.getContext().getContentResolver(),Settings.Global.AIRPLANE_MODE_ON,0) != 0){
            result = "AIRPLANE_MODE";
        }
        return result;
    }

    @JavascriptInterface
    public void wget(String url) {
        downloadTask = new DownloadTask(webView.getContext());
        downloadTask.setJavascriptInterface(this);
        downloadTask.execute(url);
    }

    @JavascriptInterface
    public void cancelDownload(String url) {
        // Acts on the task from the latest wget whatever URL is passed; cancel(false) does not
        // interrupt a running doInBackground but marks the task cancelled.
        downloadTask.cancel(false);
    }

    @JavascriptInterface
    public void unzip(String zipFile, String destination) {
        // Completion or failure arrives later through onUnzipCompleted or onUnzipError.
        UnzipTask unzipTask = new UnzipTask(webView.getContext());
        unzipTask.setJavascriptInterface(this);
        unzipTask.execute(zipFile, destination);
    }

    @JavascriptInterface
    public int isDebug() {
        return 0;
    }

    @JavascriptInterface
    public String getSystemInformation() {
        PackageManager manager = webView.getContext().getPackageManager();
        String packageName = webView.getContext().getPackageName();
        PackageInfo info;
        try{
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e){
            info = null;
        }

        Runtime rt = Runtime.getRuntime();

        // Get a MemoryInfo object
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        // Built from a template whose %name% placeholders are filled below with String.replace,
        // which replaces every occurrence; %version% cannot match inside %appVersion% because the
        // match is case-sensitive and needs the leading percent sign.
        String result = "{ \"device\": {" +
                "\"manufacturer\": \"%manufacturer%\"," +
                "\"model\": \"%model%\"," +
                "\"osName\": \"%osName%\"," +
                "\"osVersion\": \"%osVersion%\"," +
                "\"sdkVersion\": \"%sdkVersion%\"," +
                "\"physicalCores\": \"%physicalCores%\"," +
                "\"cpuMaxFrequency\": \"%cpuMaxFrequency%\"," +
                "\"totalMemory\": \"%totalMemory%\"," +
                "\"freeMemory\": \"%freeMemory%\"," +
                "\"webViewVersion\": \"%webViewVersion%\" " +
                "},";

        result += "\"package\": {" +
                "\"packageName\": \"%packageName%\"," +
                "\"version\": \"%version%\"}," +
                "\"app\": {" +
                "\"name\": \"%appName%\"," +
                "\"version\": \"%appVersion%\"," +
                "\"build\": \"%appBuild%\"}" +
                "}";

        result = result.replace("%manufacturer%", Build.MANUFACTURER);
        result = result.replace("%model%", Build.MODEL);
        result = result.replace("%osName%", "Android");
        result = result.replace("%osVersion%", Build.VERSION.RELEASE);
        result = result.replace("%sdkVersion%", String.valueOf(Build.VERSION.SDK_INT));

        result = result.replace("%packageName%", packageName);
        // Formats as name plus code, e.g. versionName 2.3 and versionCode 45 give "2.3 (build
        // 45)".
        result = result.replace("%version%", info.versionName + " (build " + info.versionCode + ")");


        // availableProcessors counts the processors available to the VM, and that count fills
        // physicalCores.
        result = result.replace("%physicalCores%", String.valueOf(rt.availableProcessors()));
        // availMem and totalMem are byte counts filled into mi by getMemoryInfo above.
        result = result.replace("%freeMemory%", String.valueOf(mi.availMem));
        result = result.replace("%totalMemory%", String.valueOf(mi.totalMem));
        result = result.replace("%cpuMaxFrequency%", cpuMaxFrequency);

        CharSequence applicationName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());

        result = result.replace("%appName%", applicationName.toString());
        // App version and build are fixed literals rather than values read from the package.
        result = result.replace("%appVersion%", "1.10.0");
        result = result.replace("%appBuild%", String.valueOf(700));

        try {
            // If the named WebView provider package is not installed, webViewVersion is left
            // empty.
            PackageInfo webViewPackageInfo = manager.getPackageInfo("com.google.android.webview", 0);
            result = result.replace("%webViewVersion%", webViewPackageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            result = result.replace("%webViewVersion%", "");
        }

        return result;
    }

    @JavascriptInterface
    public String saveLog(String destination) {
        // The file goes under the app-specific external "logs" directory, with destination
        // resolved relative to it.
        File dir = webView.getContext().getExternalFilesDir("logs");
        File f = new File(dir, destination);
        // A previous file of the same name is removed so logcat starts a fresh one.
        if (f.exists()) {
            f.delete();
        }

        try {
            // Only one logcat process is kept; the previous one is stopped before another starts
            // writing.
            if (logProcess != null) {
                logProcess.destroy();
            }
            // logcat -f keeps appending time-stamped lines to the file until the process is
            // destroyed; the path is returned at once, before anything may have been written.
            logProcess = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time", "-f", f.getAbsolutePath()});
            return f.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public void getFoldersSize(String allFolders, String hash) {
        Log.v("quiddis", "gfs");
        // The hash is prepended so it is the first element, followed by the folder paths; hash
        // "h1" and "a,b" give ["h1","a","b"], so a path holding a comma would be split.
        String[] parameters = (hash + "," + allFolders).split(",");
        FolderSizeTask folderSizeTask = new FolderSizeTask(webView.getContext());
        folderSizeTask.setJavascriptInterface(this);
        folderSizeTask.execute(parameters);
    }

    @JavascriptInterface
    public void showFileOpenDialog(String fileType) {
        // Opens a system chooser for content of the given MIME type; the pick is handled in
        // onActivityResult if the hosting activity passes the result on.
        Intent intent = new Intent().setType(fileType).setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent,
                "Select a file"), REQUEST_CODE);
    }

    @JavascriptInterface
    public void requestFullscreen(final boolean fullscreen) {
        // Bridge methods run off the UI thread, so window changes are posted to it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (fullscreen) {
                // IMMERSIVE keeps the bars hidden until the user swipes from an edge, rather than
                // showing them on any touch.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
            } else {
                // SYSTEM_UI_FLAG_VISIBLE is 0, clearing all the flags set above.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE
                );
            }
            }
        });

    }

    @JavascriptInterface
    public void requestDeviceOrientation(final String orientation) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any other value, including null, lets the system choose the orientation.
                if ("landscape".equals(orientation)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if ("portrait".equals(orientation)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        });
    }

    protected void execute(final String script) {
        // evaluateJavascript must run on the UI thread while callers may be on background or
        // bridge threads, so the script is posted; the script's return value is discarded.
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not escaped again; a\'b becomes a\\\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void onDownloadProgress(DownloadTask downloadTask, String url, int downloaded) {
        // total is fixed at 100, and both numbers reach the page as strings.
        String script = "document.dispatchEvent(new CustomEvent('downloadprogress', {detail: { url:'%url%', downloaded: '%downloaded%', total: '%total%'}}));";
        script = script.replace("%url%", escapeJs(url));
        script = script.replace("%downloaded%", String.valueOf(downloaded));
        script = script.replace("%total%", "100");
        execute(script);
    }

    public void onDownloadCancelled(DownloadTask downloadTask, String url) {
        String script = "document.dispatchEvent(new CustomEvent('downloadcancelled', {detail: { url:'%url%'}}));";
        script = script.replace("%url%", escapeJs(url));
        execute(script);
    }

    public void onDownloadCompleted(DownloadTask downloadTask, String url, String absolutePath) {
        String script = "document.dispatchEvent(new CustomEvent('downloadcompleted', {detail: { url:'%url%', path:'%path%', md5:'%md5%', sha1:'%sha1%'}}));";
        script = script.replace("%url%", escapeJs(url));
        script = script.replace("%path%", escapeJs(absolutePath));
        // Both hashes read the whole file on the calling thread before the event is queued.
        script = script.replace("%md5%", HashUtils.getFileHash(new File(absolutePath), HashUtils.HashMethod.MD5));
        script = script.replace("%sha1%", HashUtils.getFileHash(new File(absolutePath), HashUtils.HashMethod.SHA1));
        execute(script);
    }

    public void onDownloadError(DownloadTask downloadTask, String url, String errorMessage) {
        String script = "document.dispatchEvent(new CustomEvent('downloaderror', {detail: { url:'%url%', message:'%message%'}}));";
        script = script.replace("%url%", escapeJs(url));
        script = script.replace("%message%", escapeJs(errorMessage));
        execute(script);
    }

    public void onUnzipCompleted(String zipFile, String absolutePath) {
        String script = "document.dispatchEvent(new CustomEvent('unzipcompleted', {detail: { zip:'%zip%', path:'%path%'}}));";
        script = script.replace("%zip%", escapeJs(zipFile));
        script = script.replace("%path%", escapeJs(absolutePath));
        execute(script);
    }

    public void onUnzipError(String zipFile, String errorMessage) {
        String script = "document.dispatchEvent(new CustomEvent('unziperror', {detail: { zip:'%zip%', message:'%message%'}}));";
        script = script.replace("%zip%", escapeJs(zipFile));
        script = script.replace("%message%", escapeJs(errorMessage));
        execute(script);
    }

    public void onDeletionCompleted(String absolutePath) {
        String script = "document.dispatchEvent(new CustomEvent('fileorfolderdeleted', {detail: { path:'%path%'}}));";
        script = script.replace("%path%", escapeJs(absolutePath));
        execute(script);
    }

    /**
     * Echoes the hash given to getFoldersSize alongside the computed total.
     */
    public void onFoldersSizeAvailable(String hash, long size) {
        String script = "document.dispatchEvent(new CustomEvent('folderssize', {detail: { hash:'%hash%', totalSize:'%totalSize%'}}));";
        script = script.replace("%hash%", hash);
        script = script.replace("%totalSize%", String.valueOf(size));
        execute(script);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only a confirmed result for the chooser's request code, showing the chosen URI's
        // path in an alert.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            execute("alert('" + escapeJs(intent.getData().getPath()) + "')");
        }
    }
}
