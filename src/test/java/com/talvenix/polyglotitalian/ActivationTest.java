/*
 * Robolectric tests of paid activation. A locked lesson sends the user to ActivationActivity. A
 * product recorded in the billing preferences, or in the spurchases cloud record, activates the
 * app. Each plan button buys its own product, and PaymentWebFlow reports its failures in a fixed
 * order. Ownership is simulated by writing preference entries under the product ids P1 to P3. The
 * payment test steers the network check through the polyglot.network_check system property,
 * pointing it at a closed or an open local port, and restores the property at the end.
 */
package com.talvenix.polyglotitalian;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.billing.CloudBilling;
import app.model.AnswerHistory;
import app.billing.PaymentWebFlow;
import app.purchase.PurchaseChecker;
import app.ui.LessonsFragment;
import billing.BillingManager;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * The three product ids, one per plan radio button. P2 and P3 extend P1 by a suffix.
     */
    static final String P1 = "com.talvenix.polyglotitalian.activation", P2 = P1 + ".2", P3 = P1 + ".3";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Marks a product owned the way the billing preferences store it: a true flag under the
     * product id. commit writes synchronously.
     */
    static void own(String sku) {
        app().getSharedPreferences("billing", Context.MODE_PRIVATE).edit().putBoolean(sku, true).commit();
    }

    /**
     * Idles the main looper first, so a dialog posted by the click is showing, then reads the text
     * of the latest dialog's message view.
     */
    static String message() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clears the earlier started intents, so a null result means the click on position 1 (lesson
     * 2) opened nothing.
     */
    static Intent clickLesson2(MainActivity main, ListView list) {
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(null, 1, 1);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void lockedLessonOffersPlansAndOpensOnlyWhenOwnedAndUnlocked() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof LessonsFragment) list = f.getView().findViewById(R.id.list);
        // With nothing owned, the click opens no lesson and shows the inactive message. Its
        // positive button starts ActivationActivity.
        assertNull(clickLesson2(main, list));
        assertEquals(main.getString(R.string.inactive_message), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), buy.getComponent().getClassName());
        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class, buy).setup().get();
        // The activation screen preselects the second plan. With no store available in the test
        // environment, it reports that purchases cannot be made, disables buy and stays open.
        assertTrue(((RadioButton) screen.findViewById(R.id.plan2)).isChecked());
        assertEquals("Google Play недоступен, покупки сейчас невозможны", message());
        assertFalse(screen.buyButton.isEnabled());
        assertFalse(screen.isFinishing());

        // Owning P3 activates the app, but lesson 2 stays closed with the unavailable message
        // until its page is unlocked. Only both together open SublessonsActivity with lesson_id 2.
        own(P3);
        assertNull(clickLesson2(main, list));
        assertEquals(main.getString(R.string.unavailable_message), message());
        Program.unlockPage(2);
        Intent open = clickLesson2(main, list);
        assertEquals(SublessonsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("lesson_id", 0));
        // Once the app is activated, a fresh activation screen finishes at once with RESULT_OK.
        screen = Robolectric.buildActivity(ActivationActivity.class, buy).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Unlock state 1 for lesson 3 is written straight to the database. After MainActivity
        // receives the OK result from the activation screen, Program reports that state for lesson
        // 3.
        AnswerHistory open3 = new AnswerHistory();
        open3.unlockState = 1;
        Program.database.updateLessonInfo(Program.getCurrentUser().id, 3, open3);
        shadowOf(main).receiveResult(buy, Activity.RESULT_OK, null);
        assertEquals(1, Program.getUnlockState(3));
    }

    @Test
    public void activatedByAnyOwnedPlanOrTheCloudRecord() {
        // Not activated while the preferences are empty. Each product alone is enough; the billing
        // file is cleared before each one is checked.
        assertFalse(PurchaseChecker.isActivated(app()));
        for (String sku : new String[]{P1, P2, P3}) {
            app().getSharedPreferences("billing", Context.MODE_PRIVATE).edit().clear().commit();
            own(sku);
            assertTrue(sku, PurchaseChecker.isActivated(app()));
        }
        app().getSharedPreferences("billing", Context.MODE_PRIVATE).edit().clear().commit();
        // With no local flag, a spurchases entry mapping P1 to this installation's id counts as
        // cloud ownership and activates the app too.
        app().getSharedPreferences("spurchases", Context.MODE_PRIVATE).edit()
                .putString(P1, ParseInstallation.getCurrentInstallation().getInstallationId()).commit();
        assertTrue(CloudBilling.isOwnedBy(P1));
        assertTrue(PurchaseChecker.isActivated(app()));
    }

    @Test
    public void eachPlanStandsForItsProduct() throws Exception {
        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        List<String> bought = new ArrayList<>();
        // The purchase checker is replaced through reflection by one that only records the
        // requested product, so no store purchase starts.
        java.lang.reflect.Field manager = ActivationActivity.class.getDeclaredField("activationManager");
        manager.setAccessible(true);
        manager.set(screen, new PurchaseChecker(screen, screen) {
            @Override
            public void startPurchase(Activity activity, String sku) {
                bought.add(sku);
            }
        });
        int[] plans = {R.id.plan1, R.id.plan2, R.id.plan3};
        String[] skus = {P1, P2, P3};
        for (int i = 0; i < 3; i++) {
            // Each price received fills the matching plan's label. Checking that plan and pressing
            // buy must request that plan's product, giving P1, P2, P3 in order.
            screen.onPriceReceived(skus[i], i + "00 ₽", "RUB");
            assertEquals(i + "00 ₽", ((RadioButton) screen.findViewById(plans[i])).getText().toString());
            ((RadioButton) screen.findViewById(plans[i])).setChecked(true);
            screen.buyButton.performClick();
        }
        assertTrue(screen.buyButton.isEnabled());
        assertEquals(Arrays.asList(skus), bought);
    }

    @Test
    public void paymentErrorsReachTheUser() throws Exception {
        List<String> heard = new ArrayList<>();
        BillingManager.BillingListener listener = new BillingManager.BillingListener() {
            public void onErrorMessage(String message) {
                heard.add(message);
            }

            public void onPaymentSuccess() {
                heard.add("success");
            }
        };
        PaymentWebFlow flow = new PaymentWebFlow(new RelativeLayout(app()), "com.talvenix.polyglotitalian", listener);
        // An open local port stands for a reachable network.
        ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        String before = System.getProperty("polyglot.network_check", "127.0.0.1:9"), up = "127.0.0.1:" + server.getLocalPort();
        // try-with-resources closes this socket right away, so the property points at a port
        // nothing listens on.
        try (ServerSocket closed = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("polyglot.network_check", "127.0.0.1:" + closed.getLocalPort());
        }
        // The outcomes expected in order: a connection message, a sync message, an
        // unregistered-user message, then success. After each round the loop changes one condition
        // so that the next outcome follows.
        String[] expected = {"Отсутствует интернет соединение",
                "Включите синхронизацию данных в настройках приложения",
                "Пользователь не зарегистрирован на сервере приложения", "success"};
        for (String want : expected) {
            heard.clear();
            flow.startPayment(P1, 299);
            // The answer can arrive after startPayment returns. The loop polls up to 200 times, 10
            // ms apart, idling the main looper so posted callbacks run, and stops at the first
            // message.
            for (int i = 0; i < 200 && heard.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Collections.singletonList(want), heard);
            // From the second round on, the network is up. Sync is off only for the round right
            // after the connection failure. Logging in before the last round lets the payment find
            // a registered user.
            System.setProperty("polyglot.network_check", up);
            boolean syncOff = want.startsWith("Отсутствует");
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_sync_cloud", !syncOff).commit();
            if (want.startsWith("Пользователь"))
                CloudBilling.login("google", Collections.singletonMap("id", "1"));
        }
        server.close();
        System.setProperty("polyglot.network_check", before);
    }
}
