/*
 * Drives the send card against the StubServer's node: form checks before the confirm dialog, and a
 * signed broadcast that the receiver can spend once a block confirms it. It also covers addresses
 * refused at signing, the pending amount until confirmation, a double spend the node refuses, QR
 * scanning behind the camera permission, and the reset button. Most tests start from paidWallet's
 * confirmed 12.5 SHIC. fill opens the send card and types the three fields, and sendAndConfirm
 * taps Yes and reads the txid from the success toast.
 */
package com.calvalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.Intents;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendTest extends AppTestBase {

    /**
     * JUnit makes a new test object for each test, so each test pays a fresh key; its address is
     * built for ShibaCoinParams, the network whose addresses the app shows.
     */
    private final ECKey receiver = new ECKey();
    private final String receiverAddress = LegacyAddress.fromKey(ShibaCoinParams.get(), receiver).toString();

    @Test
    public void sendChecksTheFormFirst() throws Exception {
        MainActivity activity = paidWallet("sender@example.com");
        // Each check has its own toast; an empty address is caught first.
        fill(activity, "", "2", "0.1");
        click(activity, R.id.btn_send);
        assertEquals("Invalid address", ShadowToast.getTextOfLatestToast());
        fill(activity, receiverAddress, "two", "0.1");
        click(activity, R.id.btn_send);
        assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
        // A zero amount is refused just like a non-number.
        fill(activity, receiverAddress, "2", "0");
        click(activity, R.id.btn_send);
        assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
        // 12.45 plus the 0.1 fee is 12.55, which is over the 12.5 balance.
        fill(activity, receiverAddress, "12.45", "0.1");
        click(activity, R.id.btn_send);
        assertEquals("Insufficient funds", ShadowToast.getTextOfLatestToast());
        // All four were refused before any confirm dialog was built.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sendBroadcastsASignedTransactionToTheReceiver() throws Exception {
        // Set before the activity starts, so the dialog and the pending text come in Spanish.
        prefs().edit().putString("language", "es").commit();
        MainActivity activity = paidWallet("sender@example.com");
        fill(activity, receiverAddress, "2", "0.1");
        click(activity, R.id.btn_send);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Está seguro de que desea enviar 2.0000 SHIC?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // No closes the dialog and leaves the form as typed, so the next tap on Send asks again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(receiverAddress, text(activity, R.id.input_send_address));

        click(activity, R.id.btn_send);
        String txid = sendAndConfirm(activity);
        // A txid is 32 bytes written as 64 hex characters.
        assertEquals(64, txid.length());
        assertEquals("", text(activity, R.id.input_send_address));
        assertEquals("", text(activity, R.id.input_send_amount));
        // After a send the fee returns to its default 0.1 and the screen goes back to the QR card.
        assertEquals("0.1", text(activity, R.id.input_send_fee));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_card).getVisibility());
        // The pending amount is the 2 sent plus the 0.1 fee.
        assertEquals("Saldo pendiente: 2.1000 SHIC", text(activity, R.id.pending_balance_amount));

        // A block with no reward only confirms the broadcast, so the receiver's balance below is
        // exactly the 2 sent.
        stub.mine(receiverAddress, 0);
        // With no stored credentials the next start shows the home screen, where the receiver's
        // WIF opens its wallet.
        prefs().edit().remove("wallet_credentials").commit();
        MainActivity receiving = start();
        type(receiving, R.id.input_private_key, receiver.getPrivateKeyAsWiF(ShibaCoinParams.get()));
        click(receiving, R.id.btn_open_wallet);
        settle(receiving);
        assertEquals("2.0000", text(receiving, R.id.balance_amount));
    }

    @Test
    public void sendRefusesAMistypedAddressOrOneOfAnotherType() throws Exception {
        MainActivity activity = paidWallet("sender@example.com");
        char last = receiverAddress.charAt(receiverAddress.length() - 1);
        // Changing only the last character breaks the Base58 checksum; the second address carries
        // the receiver's key hash but as a script-hash address.
        String mistyped = receiverAddress.substring(0, receiverAddress.length() - 1) + (last == 'a' ? 'b' : 'a');
        String scriptHash = LegacyAddress.fromScriptHash(ShibaCoinParams.get(), receiver.getPubKeyHash()).toString();
        for (String address : new String[] {mistyped, scriptHash}) {
            fill(activity, address, "2", "0.1");
            click(activity, R.id.btn_send);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Both addresses pass the form checks and get a dialog; the error comes after Yes,
            // when signing.
            settle(activity);
            String toast = ShadowToast.getTextOfLatestToast();
            assertTrue(toast, toast.startsWith("Error signing transaction"));
        }
        click(activity, R.id.balance_amount);
        settle(activity);
        // Still 12.5000 after a refresh, because neither attempt spent anything.
        assertEquals("12.5000", text(activity, R.id.balance_amount));
    }

    @Test
    public void pendingAmountStaysUntilTheTransactionIsConfirmed() throws Exception {
        MainActivity activity = paidWallet("sender@example.com");
        fill(activity, receiverAddress, "2", "0.1");
        click(activity, R.id.btn_send);
        sendAndConfirm(activity);
        // Refreshes while the transaction is still unconfirmed.
        click(activity, R.id.balance_amount);
        settle(activity);
        assertEquals("Pending Balance: 2.1000 SHIC", text(activity, R.id.pending_balance_amount));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pending_balance_amount).getVisibility());
        // 12.5 − 2 − 0.1 = 10.4 shows while the payment is pending, although the node's balance
        // still includes the spent 12.5 output until a block confirms its spender.
        assertEquals("10.4000", text(activity, R.id.balance_amount));

        // Once the block confirms the transaction, the pending line is hidden and the node itself
        // reports 10.4.
        stub.mine(receiverAddress, 0);
        click(activity, R.id.balance_amount);
        settle(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.pending_balance_amount).getVisibility());
        assertEquals("10.4000", text(activity, R.id.balance_amount));
    }

    @Test
    public void refusedOrImpossibleSpendsShowTheNodesAnswer() throws Exception {
        MainActivity first = paidWallet("sender@example.com");
        // A second start reopens the same stored wallet, so both activities spend from the one
        // confirmed output.
        MainActivity second = start();
        settle(second);
        fill(first, receiverAddress, "2", "0.1");
        click(first, R.id.btn_send);
        AlertDialog firstDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(second, receiverAddress, "3", "0.1");
        click(second, R.id.btn_send);
        AlertDialog secondDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The same wallet sends from two screens at once: the node is held until both have asked for the
        // unspent outputs, so both spend the same one and the node takes only the first broadcast
        synchronized (stub) {
            firstDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            secondDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> callsWaitingFor(stub) == 2);
        }
        // The node refuses the later broadcast, and its message, naming input 0, comes through in
        // the toast.
        waitFor(() -> ShadowToast.showedToast("Broadcast error: input 0 spends no unspent output"));

        // The only confirmed output is now spent by an unconfirmed transaction, and the node lists
        // only confirmed outputs, so nothing is left to spend.
        fill(first, receiverAddress, "2", "0.1");
        click(first, R.id.btn_send);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(first);
        assertEquals("No UTXOs available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanAsksForTheCameraAndFillsTheAddress() throws Exception {
        MainActivity activity = generate("judy@example.com", "pw");
        // The scan button is on the send card, so the card is opened first.
        click(activity, R.id.btn_send_from_qr);
        click(activity, R.id.btn_scan_qr);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answers the permission request as denied, as the system does when the user refuses.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.camera_permission_required), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A shibacoin: URI and a bare address must both fill in just the address.
        for (String scanned : new String[] {"shibacoin:" + receiverAddress, receiverAddress}) {
            // Cleared each round so the assertion sees this scan's own result.
            type(activity, R.id.input_send_address, "");
            click(activity, R.id.btn_scan_qr);
            Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertTrue(scanner.getComponent().getClassName().endsWith("CaptureActivity"));
            // Hands back the scan the way ZXing does, in the Intents.Scan.RESULT extra.
            shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, scanned));
            idle();
            assertEquals(receiverAddress, text(activity, R.id.input_send_address));
        }
    }

    @Test
    public void resetClearsTheSendForm() {
        MainActivity activity = generate("ken@example.com", "pw");
        fill(activity, receiverAddress, "2", "0.5");
        click(activity, R.id.btn_reset_send);
        assertEquals("", text(activity, R.id.input_send_address));
        assertEquals("", text(activity, R.id.input_send_amount));
        // Reset restores the fee's default instead of emptying it.
        assertEquals("0.1", text(activity, R.id.input_send_fee));
    }

    private static long callsWaitingFor(Object monitor) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Counts threads whose blocking lock is the given monitor, matched by identity hash;
        // getThreadInfo gives null for threads that have ended, hence the null check.
        return Arrays.stream(threads.getThreadInfo(threads.getAllThreadIds()))
                .filter(thread -> thread != null && thread.getLockInfo() != null
                        && thread.getLockInfo().getIdentityHashCode() == System.identityHashCode(monitor))
                .count();
    }

    private static void fill(MainActivity activity, String address, String amount, String fee) {
        // Opens the send card first; the fields are then set directly, which posts nothing to the
        // looper.
        click(activity, R.id.btn_send_from_qr);
        type(activity, R.id.input_send_address, address);
        type(activity, R.id.input_send_amount, amount);
        type(activity, R.id.input_send_fee, fee);
    }

    /** Says Yes in the confirm dialog and returns the txid that the success toast names. */
    private static String sendAndConfirm(MainActivity activity) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        String prefix = "Transaction sent! TX: ";
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(prefix));
        // The txid runs from the prefix to the next space, so the toast must go on after it; with
        // no space, indexOf gives -1 and substring throws.
        return toast.substring(prefix.length(), toast.indexOf(' ', prefix.length()));
    }
}
