/*
 * Base for the app's Robolectric tests. Before each test it starts a new StubServer and writes
 * that server's URL into the app's shared preferences, so the MainActivity instances a test starts
 * talk to it; after the test it stops the server. The static helpers drive views by id and then
 * run the main looper. settle and waitFor poll until the activity's OkHttp calls are done and the
 * callbacks those calls posted have run.
 */
package com.calvalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvalor.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub servers and points the app at them before each MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new server for each test; paidWallet mines through it and subclasses put prices into it.
     */
    protected StubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = new StubServer();
        pointAt(stub.url());
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE);
    }

    static void pointAt(String url) {
        // The node gets the bare URL and the two price services get the URL plus the paths the
        // StubServer answers; commit writes synchronously, so a start that follows sees these
        // values.
        prefs().edit()
                .putString("electrum_api", url)
                .putString("coinpaprika_api", url + StubServer.TICKER)
                .putString("livecoinwatch_api", url + StubServer.COINS_SINGLE)
                .commit();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity generate(String email, String password) {
        // Returns right after the click without waiting for server calls; tests call settle when
        // they need the results.
        MainActivity activity = start();
        type(activity, R.id.input_email, email);
        type(activity, R.id.input_password, password);
        type(activity, R.id.input_confirm_password, password);
        click(activity, R.id.btn_create_wallet);
        return activity;
    }

    /** Generates a wallet, pays it 12.5 SHIC through the stub, and reopens it as the next start does. */
    MainActivity paidWallet(String email) throws Exception {
        MainActivity generated = generate(email, "pw");
        settle(generated);
        // 1_250_000_000 sats is the 12.5 SHIC asserted below, and mine confirms the block at once,
        // so the output already counts.
        stub.mine(text(generated, R.id.wallet_address), 1_250_000_000L);
        // The stored credentials make this start reopen the same wallet, which then loads the
        // mined balance.
        MainActivity activity = start();
        settle(activity);
        assertEquals("12.5000", text(activity, R.id.balance_amount));
        return activity;
    }

    static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(MainActivity activity, int id) {
        // Runs whatever the click posted to the main looper, so the test can check the outcome
        // straight away.
        activity.findViewById(id).performClick();
        idle();
    }

    static void select(MainActivity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        idle();
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock; delayed work
        // such as timed refreshes needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's server calls come back to the main thread until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about ten seconds, idling after each sleep so callbacks
        // from the app's network threads can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the activity's server calls have come back and what they post has run. */
    static void settle(MainActivity activity) throws Exception {
        // Reads MainActivity's private httpClient by reflection, so renaming that field breaks
        // every test that settles.
        Field client = MainActivity.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(activity)).dispatcher();
        waitFor(() -> {
            idle();
            // Idling first lets a response that has just posted its callback be handled in this
            // same try; runningCallsCount does not count calls still queued in the dispatcher.
            return dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }
}
