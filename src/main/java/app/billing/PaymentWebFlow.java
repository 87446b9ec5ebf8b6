/*
 * Runs a web payment inside a WebView added to the caller's RelativeLayout. startPayment chains
 * Bolts tasks: a socket reachability check, the sync-setting and Google-link checks, an invoice
 * request through CloudBilling, then, on the UI thread, either posting the invoice into the
 * WebView or, when no invoice comes back, restoring purchases and notifying success. The WebView
 * client hands bank and wallet links to other apps, and when the page navigates to the store URL
 * it polls restorePurchases on a main-thread Handler. Errors reach the listener as messages.
 * resetView hides both views and cancels polling; it runs on back press, on a confirmed purchase
 * and when polling runs out.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvenix.polyglotitalian.R;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import billing.BillingManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class PaymentWebFlow {

    /**
     * Sent to the invoice and purchase cloud functions.
     */
    private final String appId;

    private final WebView webView;
    private final ProgressBar progressBar;
    private final Context context;

    private final BillingManager.BillingListener callbacks;
    /**
     * Counts status checks scheduled since the last resetView; scheduleRetry stops scheduling once
     * it passes 4.
     */
    private int retryCount;

    /**
     * Main-looper handler for delayed status checks; resetView removes every pending one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both views start hidden and are added above the existing children of root, with the progress
     * bar centred.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public PaymentWebFlow(RelativeLayout root, String appId, BillingManager.BillingListener callbacks) {
        this.appId = appId;
        context = root.getContext();
        this.callbacks = callbacks;

        webView = new WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.GONE);
        root.addView(webView);

        progressBar = new ProgressBar(context);
        RelativeLayout.LayoutParams lp =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(lp);
        progressBar.setMax(3);
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar);

        // JavaScript and DOM storage are enabled for the payment pages loaded through postUrl.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner after every finished page, including about:blank after
                // resetView.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String schema = uri.getScheme();
                String host = uri.getHost();
                if (schema == null || host == null) {
                    return false;
                }

                // Navigation to this host is swallowed: nothing is loaded or opened.
                if ("www.sberbank.ru".equals(host)) {
                    return true;
                }

                // Any non-https link, such as an intent: URI, is parsed as an Intent and started
                // as a browsable activity, with component and selector cleared so the system
                // resolves it. The WebView never loads these, even when parsing or launching
                // fails.
                if (!"https".equals(schema)) {
                    Activity activity = findActivity(view.getContext());
                    try {
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        try {
                            activity.startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(
                                activity,
                                "Не найдено приложение банка",
                                Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Hosts matched by substring are opened in another app with ACTION_VIEW. If no app
                // handles the link, the toast shows and the request falls through to the checks
                // below, so the WebView may still load it.
                if (host.contains("tinkoff.ru") || host.contains("tbank.ru") ||
                    host.contains("ws.roboxchange.com") ||
                    host.contains("pay.ya.ru") || host.contains("pay.yandex.ru") ||
                    host.contains("pay.mts.ru")) {

                    Activity activity = findActivity(view.getContext());
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        activity.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(
                            activity,
                            "Не найдено приложение банка",
                            Toast.LENGTH_SHORT).show();
                    }
                }

                // Reaching the store page starts polling the purchase status
                if (uri.toString().contains("https://vendor.example/market")) {
                    // The spinner stays visible during polling, and the store page itself is not
                    // loaded.
                    progressBar.setVisibility(View.VISIBLE);
                    scheduleRetry();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null for a null context or
     * for a base that is not a wrapper.
     */
    private Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    private boolean isCloudSyncEnabled() {
        // Defaults to true when the setting was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("pref_sync_cloud", true);
    }

    // Reachability check: TCP connect to the host:port of the system property
    // polyglot.network_check, by default a public DNS server
    private Task<Boolean> checkInternet() {
        // The blocking connect runs on its own thread with a 1500 ms timeout and completes the
        // task from there.
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Thread() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    String[] address = System.getProperty("polyglot.network_check", "8.8.8.8:53").split(":");
                    socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 1500);
                    source.setResult(true);
                } catch (IOException e) {
                    // Only an IOException is turned into the user-facing PaymentException.
                    source.setError(new PaymentException("Отсутствует интернет соединение"));
                }
            }
        }.start();
        return source.getTask();
    }

    /**
     * Cancels pending checks and zeros the counter before hiding the views; loading about:blank
     * discards the payment page.
     */
    private void resetView() {
        handler.removeCallbacksAndMessages(null);
        retryCount = 0;
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        webView.loadUrl("about:blank");
    }

    /**
     * Returns true when it consumed the back press by closing a visible payment page.
     */
    public boolean onBackPressed() {
        if (webView.getVisibility() == View.VISIBLE) {
            resetView();
            return true;
        }
        return false;
    }

    public void startPayment(String productId, Integer price) {
        // Each onSuccessTask step is skipped once an earlier step faults, so continueWith receives
        // the first error. Invoice handling and error reporting run on the UI thread because they
        // touch views and callbacks.
        checkInternet()
            .onSuccessTask(
                (Continuation<Boolean, Task<Pair<String, String>>>) task ->
                    fetchInvoice(productId, price, task))
            .onSuccessTask((Continuation<Pair<String, String>, Task<Object>>) this::onInvoiceLoaded,
                Task.UI_THREAD_EXECUTOR)
            .continueWith(this::onPaymentFailed, Task.UI_THREAD_EXECUTOR);
    }

    private Task<Pair<String, String>> fetchInvoice(String productId, Integer price,
        Task<Boolean> task) throws Exception {
        // Checks run in order, so a disabled sync setting is reported before a missing Google
        // link.
        if (!isCloudSyncEnabled()) {
            return Task.forError(
                new PaymentException("Включите синхронизацию данных в настройках приложения"));
        }
        if (!CloudBilling.isGoogleLinked()) {
            return Task.forError(
                new PaymentException("Пользователь не зарегистрирован на сервере приложения"));
        }
        return CloudBilling.fetchInvoice(appId, productId, price);
    }

    /**
     * A null pair, given when the server issues no invoice or an id is empty, leads to a restore
     * whose success calls onPaymentDone; that restore is not returned into this chain, so
     * onPaymentFailed does not see its errors. Otherwise the second value is POSTed as UTF-8 bytes
     * to the first.
     */
    private Task<Object> onInvoiceLoaded(Task<Pair<String, String>> task) throws Exception {
        Pair<String, String> result = task.getResult();
        if (result == null) {
            CloudBilling
                .restorePurchases(appId)
                .onSuccess(this::onPaymentDone, Task.UI_THREAD_EXECUTOR);
        } else {
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            webView.postUrl(result.first, result.second.getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    private Object onPaymentDone(Task<?> task) throws Exception {
        callbacks.onPaymentSuccess();
        return null;
    }

    /**
     * Runs for every outcome of the chain but acts only on faults: PaymentException messages are
     * shown as they are, and other errors get a connection prefix.
     */
    private Object onPaymentFailed(Task<?> task) throws Exception {
        if (task.isFaulted()) {
            if (task.getError() instanceof PaymentException) {
                callbacks.onPaymentError(task.getError().getMessage());
            } else {
                callbacks.onPaymentError(
                    "Не удалось подключиться к платёжной системе:\n" + task.getError().getMessage());
            }
        }
        return null;
    }

    /**
     * The first check runs after 100 ms and later ones 2000 ms apart. Checks are posted at counts
     * 0 through 4, five in all, and the call after the fifth check resets the view.
     */
    private void scheduleRetry() {
        if (retryCount > 4) {
            resetView();
            return;
        }
        handler.postDelayed(this::checkPaymentStatus, retryCount == 0 ? 100 : 2000);
        retryCount++;
    }

    private void checkPaymentStatus() {
        CloudBilling
            .restorePurchases(appId).continueWith(this::onStatusChecked, Task.UI_THREAD_EXECUTOR);
    }

    private Object onStatusChecked(Task<Boolean> task) throws Exception {
        // A faulted check reports an error but leaves the page open and schedules nothing more;
        // true closes the page and reports success; false schedules the next check.
        if (task.isFaulted()) {
            callbacks.onPaymentError(context.getString(R.string.app_tag));
        } else if (task.getResult()) {
            resetView();
            callbacks.onPaymentSuccess();
        } else {
            scheduleRetry();
        }
        return null;
    }

    /**
     * Marks errors whose message onPaymentFailed shows to the user unchanged.
     */
    private static class PaymentException extends Exception {

        public PaymentException(String message) {
            super(message);
        }
    }
}
