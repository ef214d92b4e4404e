/*
 * Checks that a start with no stored wallet shows the home screen's fields and both buttons with
 * their English labels and empty fields, and keeps the wallet screen hidden.
 */
package com.calvalor.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheHomeScreen() {
        MainActivity activity = start();
        for (int id : new int[] {R.id.home_screen, R.id.input_email, R.id.input_password, R.id.input_confirm_password,
                R.id.input_private_key, R.id.btn_open_wallet, R.id.btn_create_wallet}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // With no credentials stored, the wallet screen stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.wallet_screen).getVisibility());
        assertEquals("Open", text(activity, R.id.btn_open_wallet));
        assertEquals("Generate New Wallet", text(activity, R.id.btn_create_wallet));
        assertEquals("Made by Northwind v1.0.0", text(activity, R.id.footer));
        // The labels are hints: the fields start empty
        assertEquals("", text(activity, R.id.input_password));
        assertEquals("Password", ((TextView) activity.findViewById(R.id.input_password)).getHint().toString());
    }
}
