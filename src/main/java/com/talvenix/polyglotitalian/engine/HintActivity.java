package com.talvenix.polyglotitalian.engine;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.talvenix.polyglotitalian.R;

import app.settings.EdgeToEdgeActivity;
import util.ThemeHelper;

/**
 * Shows the hint page that LessonActivity.showHint put together, passed whole as the "html" extra.
 */
public class HintActivity extends EdgeToEdgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(getIntent().getStringExtra("title"));
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }

        // The page is null when showHint could not read it; the screen then stays empty.
        String html = getIntent().getStringExtra("html");
        WebView webView = findViewById(R.id.webView);
        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
