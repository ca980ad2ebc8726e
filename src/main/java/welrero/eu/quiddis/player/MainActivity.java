/*
 * Shows the bundled page in a full-screen WebView with JavaScript on and exposes the bridge object
 * to it as "quiddis". Activity results are passed on to that object.
 */
package welrero.eu.quiddis.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    private QuiddisJavascriptInterface javascriptInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        javascriptInterface = new QuiddisJavascriptInterface(webView, this);
        // Registered before loadUrl so the page can already reach the object while it loads.
        webView.addJavascriptInterface(javascriptInterface, "quiddis");
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the bridge can handle the answers to the activities it starts, such as the
        // file picker.
        javascriptInterface.onActivityResult(requestCode, resultCode, data);
    }
}
