/*
 * Runs the activation purchase screen. Three plan radio buttons get their labels replaced by store
 * prices as the billing callbacks report them. A buy button starts a store purchase for the chosen
 * plan. For Google Play builds priced in roubles, a second button starts a payment through a
 * PaymentWebFlow placed in the layout's container. A PurchaseChecker is created in onCreate,
 * handles the launching intent and any later ones, and is disposed in onDestroy. When an
 * activation check finds the app activated, the screen returns RESULT_OK and closes; error
 * messages are shown in a dialog.
 */
package com.talvenix.polyglotitalian;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import billing.BillingManager;
import app.billing.PaymentWebFlow;
import app.purchase.PurchaseChecker;
import app.settings.EdgeToEdgeActivity;
import app.settings.StoreLinks;
import util.DrawableUtils;
import util.ThemeHelper;

/**
 * Acts as the click listener for both purchase buttons and as the BillingManager.BillingListener,
 * so the price, error and activation-checked callbacks below are handled here.
 */
public class ActivationActivity extends EdgeToEdgeActivity implements View.OnClickListener, BillingManager.BillingListener {
    private RadioGroup planGroup;
    private RadioButton plan1Button;
    private RadioButton plan2Button;
    private RadioButton plan3Button;

    TextView buyButton;
    TextView rubHint;
    TextView rubButton;
    /**
     * Gets the first chance to handle Back presses, both hardware and the action bar's Up button.
     */
    private PaymentWebFlow purchaseView;
    private PurchaseChecker activationManager;

    @Override
    public void onPriceReceived(String productId, String price, String currency) {
        // Each product id matches one plan button. An id not listed here leaves every label
        // unchanged but still reaches the lines below.
        switch (productId) {
            case "com.talvenix.polyglotitalian.activation":
                plan1Button.setText(price);
                break;
            case "com.talvenix.polyglotitalian.activation.2":
                plan2Button.setText(price);
                break;
            case "com.talvenix.polyglotitalian.activation.3":
                plan3Button.setText(price);
                break;
        }
        // Enabled by the first price that arrives; later calls only set it again.
        buyButton.setEnabled(true);

        // Both must hold: a Google Play build and a price in RUB, compared case-insensitively. The
        // click listener is attached only here, so the rouble button has no handler until such a
        // price arrives.
        if (StoreLinks.isGooglePlayBuild() && "RUB".equalsIgnoreCase(currency)) {
            rubHint.setVisibility(View.VISIBLE);
            rubButton.setVisibility(View.VISIBLE);
            rubButton.setOnClickListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // When the web payment flow consumes Back, by returning true, the activity stays open;
        // otherwise default Back handling runs.
        if (!purchaseView.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        String productId;
        // Plan 2 is checked in onCreate, so a plan is normally selected; if none is checked, the
        // click does nothing.
        if (planGroup.getCheckedRadioButtonId() == R.id.plan1)
            productId = "com.talvenix.polyglotitalian.activation";
        else if (planGroup.getCheckedRadioButtonId() == R.id.plan2)
            productId = "com.talvenix.polyglotitalian.activation.2";
        else if (planGroup.getCheckedRadioButtonId() == R.id.plan3)
            productId = "com.talvenix.polyglotitalian.activation.3";
        else
            return;

        // The web payment is always started with the first plan's product id, while the chosen
        // plan's id is passed to getPayload.
        if (view.equals(buyButton))
            activationManager.startPurchase(this, productId);
        else if (view.equals(rubButton))
            purchaseView.startPayment("com.talvenix.polyglotitalian.activation", activationManager.getPayload(productId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so that any theme it applies is in
        // effect when the layout is inflated.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        planGroup = findViewById(R.id.planGroup);
        plan1Button = findViewById(R.id.plan1);
        plan2Button = findViewById(R.id.plan2);
        plan3Button = findViewById(R.id.plan3);
        buyButton = findViewById(R.id.buy);

        // Plan 2 is preselected.
        planGroup.check(R.id.plan2);
        int buttonColor = ThemeHelper.getAttrColor(this, R.attr.colorAccent);
        buyButton.setBackground(DrawableUtils.getTintedDrawable(this, R.drawable.rounded_button, buttonColor));
        // Black text under a dark theme and white otherwise, to contrast with the tinted
        // background.
        buyButton.setTextColor(ThemeHelper.isDarkTheme(this) ? Color.BLACK : Color.WHITE);
        buyButton.setOnClickListener(this);

        rubHint = findViewById(R.id.rubbleHint);
        rubButton = findViewById(R.id.rubble);
        // Uses the primary light colour instead of the accent, which sets the rouble button apart
        // from the main buy button.
        buttonColor = ThemeHelper.getAttrColor(this, R.attr.primaryLightColor);
        rubButton.setBackground(DrawableUtils.getTintedDrawable(this, R.drawable.rounded_button, buttonColor));
        rubButton.setTextColor(ThemeHelper.isDarkTheme(this) ? Color.BLACK : Color.WHITE);

        // Must exist before any Back press, since onBackPressed calls it without a null check.
        purchaseView = new PaymentWebFlow((RelativeLayout) findViewById(R.id.container), getPackageName(), this);
        activationManager = new PurchaseChecker(this, this);
        // Only on a fresh start; after recreation, for example on rotation, the launching intent
        // is not handled a second time.
        if (savedInstanceState == null)
            activationManager.handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Guarded in case the checker was never created, then cleared so no later code uses a
        // disposed instance.
        if (activationManager != null) {
            activationManager.dispose();
        }
        activationManager = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity receives new intents here rather than through onCreate, so they are
        // passed on as well.
        activationManager.handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is treated as Back, so the web payment flow can intercept it too.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onErrorMessage(String message) {
        showMessage(message);
    }

    @Override
    public void onActivationChecked() {
        // If the check finds the app not activated, the screen simply stays open.
        if (PurchaseChecker.isActivated(this)) {
            finishWithSuccess();
        }
    }

    private void finishWithSuccess() {
        // Tells the caller that activation succeeded before the toast and finish().
        setResult(RESULT_OK);
        Toast.makeText(Program.getContext(), R.string.message_payment_success, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showMessage(String message) {
        // A callback can arrive after the activity is destroyed, and a dialog cannot be shown on a
        // destroyed activity.
        if (isDestroyed()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton("Ok", (dialog, id) -> onDialogOkClicked(dialog, id));
        builder.show();
    }

    /**
     * Left empty because the AlertDialog dismisses itself when its button is pressed.
     */
    private static void onDialogOkClicked(DialogInterface dialog, int id) {
    }
}
