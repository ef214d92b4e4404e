/*
 * Checks that a paid wallet's balance shows on opening, after a tap on the amount and after each
 * twenty-second refresh. It also checks that a node that can't be reached gives an error toast,
 * and that the currency value follows the chosen currency and the StubServer's price table.
 */
package com.calvalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;

import com.calvalor.stubs.StubServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BalanceTest extends AppTestBase {

    @Test
    public void balanceShowsOnOpeningOnTapAndEveryTwentySeconds() throws Exception {
        MainActivity activity = paidWallet("grace@example.com");
        assertEquals("12.5000", text(activity, R.id.send_balance_amount));
        String address = text(activity, R.id.wallet_address);

        // A second 12.5 block is fetched here by tapping the amount: 12.5 + 12.5 = 25.0000.
        stub.mine(address, 1_250_000_000L);
        click(activity, R.id.balance_amount);
        settle(activity);
        assertEquals("25.0000", text(activity, R.id.balance_amount));

        stub.mine(address, 1_250_000_000L);
        ProgressBar progress = activity.findViewById(R.id.refresh_progress);
        // Halfway through the twenty-second period the progress bar is part way and the balance is
        // not yet refetched; the third block (37.5) shows after the next ten seconds.
        advance(Duration.ofSeconds(10));
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
        assertEquals("25.0000", text(activity, R.id.balance_amount));
        advance(Duration.ofSeconds(10));
        settle(activity);
        assertEquals("37.5000", text(activity, R.id.balance_amount));
        assertEquals("37.5000", text(activity, R.id.send_balance_amount));
    }

    @Test
    public void unreachableNodeShowsTheError() throws Exception {
        // A server started and then stopped at once leaves a URL that nothing listens on.
        StubServer down = new StubServer();
        down.stop();
        pointAt(down.url());
        settle(generate("heidi@example.com", "pw"));
        assertEquals("Error loading balance", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valueFollowsTheChosenCurrencyAndThePrices() throws Exception {
        stub.prices.put("USD", 0.5);
        stub.prices.put("EUR", 0.4);
        stub.prices.put("BTC", 0.000002);
        MainActivity activity = paidWallet("ivan@example.com");
        // 12.5 SHIC at a USD price of 0.5 is 6.25, shown with eight decimals.
        assertEquals("$6.25000000 USD", text(activity, R.id.balance_value));

        click(activity, R.id.btn_settings);
        select(activity, R.id.spinner_currency, 1);
        assertEquals("€5.00000000 EUR", text(activity, R.id.balance_value));
        select(activity, R.id.spinner_currency, 5);
        // 12.5 × 0.000002 = 0.000025 BTC.
        assertEquals("₿0.00002500 BTC", text(activity, R.id.balance_value));
        select(activity, R.id.spinner_currency, 2);
        // prices holds no GBP entry, and the value reads zero.
        assertEquals("£0.00000000 GBP", text(activity, R.id.balance_value));

        select(activity, R.id.spinner_currency, 1);
        stub.prices.put("EUR", 0.8);
        // Five minutes of looper time lets the app fetch the rates again; at the new EUR rate,
        // 12.5 × 0.8 = 10.
        advance(Duration.ofMinutes(5));
        settle(activity);
        assertEquals("€10.00000000 EUR", text(activity, R.id.balance_value));
    }

    private static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
