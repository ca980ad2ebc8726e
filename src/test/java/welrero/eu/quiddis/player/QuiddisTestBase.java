package welrero.eu.quiddis.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as the launcher would and takes the interface that it registered. */
public abstract class QuiddisTestBase {

    protected MainActivity activity;
    protected WebView webView;
    protected QuiddisJavascriptInterface quiddis;
    /** Every script that the page was given, in order. */
    protected final List<String> scripts = new ArrayList<>();

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        quiddis = (QuiddisJavascriptInterface) shadowOf(webView).getJavascriptInterface("quiddis");
    }

    /** The digest of the data in lower-case hex, worked out apart from the app's own HashUtils. */
    protected static String hex(String algorithm, byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    /** Runs the main looper one task at a time until a script dispatches the event, and returns that script. */
    protected String awaitEvent(String event) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                if (script != null && (scripts.isEmpty() || script != scripts.get(scripts.size() - 1))) {
                    scripts.add(script);
                    if (script.contains("'" + event + "'")) {
                        return script;
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no " + event + " event; scripts: " + scripts);
        return null;
    }
}
