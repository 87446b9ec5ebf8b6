/*
 * Shows a help page from an HTML asset named by the fileName intent extra in a WebView, with the
 * title extra as the action bar subtitle. While the page loads, sound links get a data: prefix.
 * Clicks on any URL that contains mp3 go to playSound, which strips the prefix and plays the
 * asset. A single MediaPlayer is kept and released before each new sound and when the activity is
 * destroyed.
 */
package com.talvenix.polyglotitalian.engine;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvenix.polyglotitalian.R;

import app.settings.EdgeToEdgeActivity;
import util.ThemeHelper;

import java.io.IOException;
import java.io.InputStream;

public class HtmlHelp extends EdgeToEdgeActivity {
    private MediaPlayer mediaPlayer;
    private WebView webView;

    private void playSound(String url) {
        try {
            // Releasing the previous player first means only one sound plays at a time and its
            // native resources are freed.
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Sound links are rewritten to "data:<asset path>"
            if (url.startsWith("data:"))
                url = url.substring(5, url.length());
            AssetFileDescriptor descriptor = getAssets().openFd(url);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // prepare is synchronous, so the sound can start at once, and an IOException from any
            // step is logged and the sound is skipped.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in place before any view is
        // created.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.views_help);
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.webview);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL with mp3 anywhere in it is played instead of loaded, and other links
                // fall back to the WebView's default handling.
                if (url.contains("mp3")) {
                    playSound(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.getSettings().setBuiltInZoomControls(true);

        InputStream is = null;
        String fileName = getIntent().getStringExtra("fileName");

        try {
            is = getAssets().open(fileName + ".html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String html = new String(buffer, "utf-8");
            // Deleting this CSS rule stops the page from hiding its android elements.
            html = html.replace("android {display:none;}", "");
            // A link such as href="sounds/x.mp3" becomes href="data:sounds/x.mp3", and playSound
            // removes the prefix again.
            html = html.replace("href=\"sounds", "href=\"data:sounds");
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try { if (is != null) is.close(); } catch (IOException ignored) { }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
