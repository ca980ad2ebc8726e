/*
 * Checks each bridge call against the activity started by QuiddisTestBase, using Robolectric
 * shadows to stage or read device state. Those shadows cover the network, settings, the window and
 * started activities. Several calls answer with 1 or 0, or with an empty string, rather than
 * booleans or null, and the tests pin those values.
 */
package welrero.eu.quiddis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends QuiddisTestBase {

    @Test
    public void startShowsTheBundledPageWithTheInterfaceRegistered() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(quiddis != null);
        // MATCH_PARENT in both directions shows that setContentView made the WebView fill the
        // content area.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
    }

    @Test
    public void appDataFolderIsTheFilesFolder() {
        // The argument does not change the answer.
        assertEquals(activity.getFilesDir().getAbsolutePath(), quiddis.getAppDataFolder("any"));
    }

    @Test
    public void secretIsTheMd5OfDeviceIdPackageAndSalt() throws Exception {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String secret = quiddis.getSecret();
        // The expected value is the lower-case hex MD5 of the UTF-8 bytes of the device id, the
        // package name and a fixed salt joined in that order. The second call checks that the
        // value stays the same between calls.
        assertEquals(hex("MD5", (androidId + "welrero.eu.quiddis.player" + "SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8)), secret);
        assertEquals(secret, quiddis.getSecret());
    }

    @Test
    public void fileOrDirExists() {
        // Existence comes back as 1 or 0 rather than a boolean.
        assertEquals(1, quiddis.fileOrDirExists(activity.getFilesDir().getAbsolutePath()));
        assertEquals(0, quiddis.fileOrDirExists(new File(activity.getFilesDir(), "missing").getAbsolutePath()));
    }

    @Test
    public void subfoldersLeaveFilesOut() throws Exception {
        File root = new File(activity.getFilesDir(), "root");
        new File(root, "a").mkdirs();
        new File(root, "b").mkdirs();
        Files.write(new File(root, "c.txt").toPath(), new byte[1]);
        // Folder names come back joined by newlines in no fixed order, so they are sorted before
        // comparing.
        String[] names = quiddis.getSubfolders(root.getAbsolutePath()).split("\n");
        Arrays.sort(names);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(names));
        // Asking for the subfolders of a plain file gives an empty string.
        assertEquals("", quiddis.getSubfolders(new File(root, "c.txt").getAbsolutePath()));
    }

    @Test
    public void textFilesAreWrittenAndReadBack() {
        String path = new File(activity.getFilesDir(), "note.txt").getAbsolutePath();
        // A successful write returns 1, and the embedded newline must survive the round trip.
        assertEquals(1, quiddis.writeTextFile(path, "first line\nsecond line"));
        assertEquals("first line\nsecond line", quiddis.readTextFile(path));

        String unwritable = new File(activity.getFilesDir(), "no/such/folder/note.txt").getAbsolutePath();
        // Writing into folders that do not exist returns 0 without creating them, and reading that
        // path gives an empty string.
        assertEquals(0, quiddis.writeTextFile(unwritable, "text"));
        assertEquals("", quiddis.readTextFile(unwritable));
    }

    @Test
    public void connectionTypeFollowsTheActiveNetworkThenAirplaneMode() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // While a network is active, its type decides the answer.
        assertEquals("WIFI", quiddis.getInetConnectionType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("MOBILE", quiddis.getInetConnectionType());

        // Airplane mode is checked only once no network is active, so the settings flag is set
        // after clearing the network.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NO_CONNECTION", quiddis.getInetConnectionType());
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("AIRPLANE_MODE", quiddis.getInetConnectionType());
    }

    @Test
    public void isNotDebug() {
        assertEquals(0, quiddis.isDebug());
    }

    @Test
    public void systemInformationNamesTheAppFromItsManifest() {
        String info = quiddis.getSystemInformation();
        assertTrue(info, info.contains("\"packageName\": \"welrero.eu.quiddis.player\""));
        assertTrue(info, info.contains("\"version\": \"1.10.0 (build 700)\""));
        assertTrue(info, info.contains("\"name\": \"Quiddis Player\",\"version\": \"1.10.0\",\"build\": \"700\""));
        // The OS and SDK values are those of the Robolectric runtime.
        assertTrue(info, info.contains("\"osName\": \"Android\",\"osVersion\": \"15\",\"sdkVersion\": \"35\""));
    }

    @Test
    public void saveLogStartsTheLogToolOnAFreshFile() throws Exception {
        // The log goes into the external "logs" folder under the given name, space included. A
        // file of that name is placed there first to show it gets replaced.
        File old = new File(activity.getExternalFilesDir("logs"), "my session.log");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        String path = quiddis.saveLog("my session.log");

        assertEquals(old.getAbsolutePath(), path);
        long end = System.currentTimeMillis() + 10000;
        // The file is polled for up to ten seconds, since its content may arrive after saveLog has
        // already returned the path.
        while (!(old.exists() && old.length() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8).contains("stand-in log"));
    }

    @Test
    public void pickedFileReachesThePageAndACancelledPickDoesNothing() {
        quiddis.showFileOpenDialog("application/zip");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QuiddisJavascriptInterface.REQUEST_CODE, started.requestCode);
        Intent chooser = started.intent;
        // The picker is a chooser wrapping a GET_CONTENT request that carries the given MIME type.
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("application/zip", request.getType());

        Intent picked = new Intent().setData(Uri.parse("file:///sdcard/game.zip"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, picked);
        // Idling the main looper runs anything the result handler posted before the page's last
        // script is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled pick sends nothing to the page, even when a picked file is attached.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        quiddis.showFileOpenDialog("application/zip");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        // On RESULT_OK, the picked URI's path reaches the page.
        assertEquals("alert('/sdcard/game.zip')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void fullscreenHidesAndShowsTheSystemBars() {
        View decor = activity.getWindow().getDecorView();
        quiddis.requestFullscreen(true);
        // Hiding the bars sets exactly these three flags; showing them clears all flags.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE,
                decor.getSystemUiVisibility());
        quiddis.requestFullscreen(false);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }

    @Test
    public void orientationRequests() {
        quiddis.requestDeviceOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        quiddis.requestDeviceOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // Any word other than landscape or portrait lifts the orientation lock.
        quiddis.requestDeviceOrientation("any");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
