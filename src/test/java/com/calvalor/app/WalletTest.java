/*
 * Covers creating and opening wallets. Generating needs matching passwords and gives the same keys
 * for the same email and password. It stores the credentials, so the next start reopens that
 * wallet. A WIF opens a wallet only when it is encoded for ShibaCoinParams. Settings change the
 * language and currency at once and keep them. The keys card masks and copies the private key, and
 * navigation shows one card at a time. None of these tests waits for server calls.
 */
package com.calvalor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.Utils;
import org.bitcoinj.params.MainNetParams;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WalletTest extends AppTestBase {

    @Test
    public void generateNeedsEmailPasswordAndTheSameConfirmation() {
        MainActivity activity = start();
        // An empty email is refused whatever the password fields hold.
        type(activity, R.id.input_email, "");
        type(activity, R.id.input_password, "secret");
        click(activity, R.id.btn_create_wallet);
        assertEquals("Please enter email and password", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.input_email, "alice@example.com");
        // With password "secret" and confirmation "other" both filled, the mismatch is what gets
        // reported.
        type(activity, R.id.input_confirm_password, "other");
        click(activity, R.id.btn_create_wallet);
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.wallet_screen).getVisibility());
        // Neither refusal stores credentials.
        assertNull(prefs().getString("wallet_credentials", null));
    }

    @Test
    public void generateShowsTheSameWalletForTheSameEmailAndPassword() {
        MainActivity activity = generate("alice@example.com", "Secret1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wallet_screen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_screen).getVisibility());
        // The credentials are kept as Base64 of the email, a "|" and the password.
        assertEquals("alice@example.com|Secret1",
                new String(Base64.decode(prefs().getString("wallet_credentials", null), Base64.DEFAULT)));

        String address = text(activity, R.id.wallet_address);
        // Byte 0 of the checked Base58 payload is the version byte; the address must also equal
        // the one bitcoinj builds from the shown public key.
        assertEquals(0x3F, Base58.decodeChecked(address)[0]);
        ECKey publicKey = ECKey.fromPublicOnly(Utils.HEX.decode(text(activity, R.id.public_key)));
        assertEquals(LegacyAddress.fromKey(ShibaCoinParams.get(), publicKey).toString(), address);
        // The WIF payload is a version byte and 32 key bytes, followed by a 1 at index 33, which
        // in WIF marks a compressed key.
        byte[] wif = Base58.decodeChecked(text(activity, R.id.private_key));
        assertEquals((byte) 0x9E, wif[0]);
        assertEquals(1, wif[33]);
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code)).getDrawable()).getBitmap());

        // Removing the stored credentials makes the next start show the home screen so generate
        // can run again; the same inputs must give the same address, and another password must
        // give another address.
        prefs().edit().remove("wallet_credentials").commit();
        assertEquals(address, text(generate("alice@example.com", "Secret1"), R.id.wallet_address));
        prefs().edit().remove("wallet_credentials").commit();
        assertTrue(!address.equals(text(generate("alice@example.com", "Secret2"), R.id.wallet_address)));
    }

    @Test
    public void nextStartReopensTheStoredWallet() {
        String address = text(generate("bob@example.com", "pw"), R.id.wallet_address);
        MainActivity reopened = start();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.wallet_screen).getVisibility());
        assertEquals(address, text(reopened, R.id.wallet_address));

        prefs().edit().remove("wallet_credentials").commit();
        // A password holding the "|" separator must still reopen the same wallet from the stored
        // credentials.
        String separatorInPassword = text(generate("bob@example.com", "p|w"), R.id.wallet_address);
        assertEquals(separatorInPassword, text(start(), R.id.wallet_address));
    }

    @Test
    public void openByKeyTakesOnlyThisCoinsWif() {
        MainActivity generated = generate("carol@example.com", "pw");
        String wif = text(generated, R.id.private_key);
        prefs().edit().remove("wallet_credentials").commit();

        MainActivity activity = start();
        // An empty key gets its own message.
        type(activity, R.id.input_private_key, "");
        click(activity, R.id.btn_open_wallet);
        assertEquals("Please enter a private key", ShadowToast.getTextOfLatestToast());
        ECKey key = DumpedPrivateKey.fromBase58(ShibaCoinParams.get(), wif).getKey();
        // The same key encoded for bitcoinj's Bitcoin main network has another version byte and is
        // refused.
        type(activity, R.id.input_private_key, key.getPrivateKeyAsWiF(MainNetParams.get()));
        click(activity, R.id.btn_open_wallet);
        assertEquals("Invalid private key", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.wallet_screen).getVisibility());

        type(activity, R.id.input_private_key, wif);
        click(activity, R.id.btn_open_wallet);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wallet_screen).getVisibility());
        assertEquals(text(generated, R.id.wallet_address), text(activity, R.id.wallet_address));
        // Opening by key shows the exact WIF typed and the generated wallet's address.
        assertEquals(wif, text(activity, R.id.private_key));
    }

    @Test
    public void settingsRelabelAtOnceAndAreRestoredOnTheNextStart() {
        MainActivity activity = generate("dave@example.com", "pw");
        click(activity, R.id.btn_settings);
        // Position 5 gives Spanish labels as soon as it is selected, before leaving settings.
        select(activity, R.id.spinner_language, 5);
        assertEquals("Enviar", text(activity, R.id.btn_send_from_qr));
        assertEquals("Hecho por Northwind v1.0.0", text(activity, R.id.footer));
        select(activity, R.id.spinner_currency, 1);
        // Position 1 is EUR; the new wallet holds nothing, so its value is zero euros.
        assertEquals("€0.00000000 EUR", text(activity, R.id.balance_value));
        click(activity, R.id.btn_back_from_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_card).getVisibility());

        // Both choices come back from preferences on the next start, together with the Spanish
        // labels.
        MainActivity restarted = start();
        assertEquals(5, ((Spinner) restarted.findViewById(R.id.spinner_language)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) restarted.findViewById(R.id.spinner_currency)).getSelectedItemPosition());
        assertEquals("Enviar", text(restarted, R.id.btn_send_from_qr));
        assertEquals("Volver", text(restarted, R.id.btn_back_from_settings));
    }

    @Test
    public void keysHideTheWifUntilToggledAndCopyIt() {
        MainActivity activity = generate("erin@example.com", "pw");
        click(activity, R.id.btn_settings);
        click(activity, R.id.btn_keys_from_settings);
        TextView privateKey = activity.findViewById(R.id.private_key);
        // The WIF starts masked, and each tap on the toggle switches it between masked and plain.
        assertTrue(privateKey.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(activity, R.id.btn_toggle_private_key);
        assertNull(privateKey.getTransformationMethod());
        click(activity, R.id.btn_toggle_private_key);
        assertTrue(privateKey.getTransformationMethod() instanceof PasswordTransformationMethod);

        click(activity, R.id.btn_copy_private_key);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getText returns the unmasked text, so the clipboard gets the full WIF whatever the
        // masking.
        assertEquals(privateKey.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationShowsOneCardAtATime() {
        MainActivity activity = generate("frank@example.com", "pw");
        int[] cards = {R.id.qr_card, R.id.send_card, R.id.keys_card, R.id.settings_card};
        // Visibilities are listed in the order of cards: QR, send, keys, settings.
        assertCards(activity, cards, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        click(activity, R.id.btn_send_from_qr);
        assertCards(activity, cards, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        click(activity, R.id.btn_back_from_send);
        assertCards(activity, cards, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        click(activity, R.id.btn_settings);
        assertCards(activity, cards, View.GONE, View.GONE, View.GONE, View.VISIBLE);
        // The keys card is reached from settings, but its back button returns to the QR card, not
        // to settings.
        click(activity, R.id.btn_keys_from_settings);
        assertCards(activity, cards, View.GONE, View.GONE, View.VISIBLE, View.GONE);
        click(activity, R.id.btn_back_from_keys);
        assertCards(activity, cards, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }

    private static void assertCards(MainActivity activity, int[] cards, int... visibility) {
        // Collects the actual visibilities so a failure shows the whole row in one assertion.
        int[] actual = new int[cards.length];
        for (int i = 0; i < cards.length; i++) {
            actual[i] = activity.findViewById(cards[i]).getVisibility();
        }
        assertArrayEquals(visibility, actual);
    }
}
