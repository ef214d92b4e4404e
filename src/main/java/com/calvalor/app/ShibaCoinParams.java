/*
 * Adapts bitcoinj's main-network parameters so addresses, script addresses and dumped private keys
 * use different version bytes, shared through one lazily created instance from get(); every other
 * setting is inherited unchanged from MainNetParams.
 */
package com.calvalor.app;

import org.bitcoinj.core.Coin;
import org.bitcoinj.params.MainNetParams;

public class ShibaCoinParams extends MainNetParams {

    public static final int SHIC_PUBKEY_HASH = 0x3F;  // 63
    public static final int SHIC_SCRIPT_HASH = 0x16;  // 22
    public static final int SHIC_WIF = 0x9E;          // 158

    /**
     * The cap is the largest amount a long can hold, in the coin's smallest unit.
     */
    private static final Coin MAX_MONEY = Coin.valueOf(Long.MAX_VALUE);

    private static ShibaCoinParams INSTANCE;

    /**
     * Synchronized so concurrent first calls cannot each build an instance.
     */
    public static synchronized ShibaCoinParams get() {
        if (INSTANCE == null) {
            INSTANCE = new ShibaCoinParams();
        }
        return INSTANCE;
    }

    private ShibaCoinParams() {
        // super() runs first, so the assignments below overwrite the header values it set.
        super();
        addressHeader = SHIC_PUBKEY_HASH;
        p2shHeader = SHIC_SCRIPT_HASH;
        dumpedPrivateKeyHeader = SHIC_WIF;
    }

    public int getPubkeyHash() {
        return SHIC_PUBKEY_HASH;
    }

    public int getScriptHash() {
        return SHIC_SCRIPT_HASH;
    }

    public int getWalletImportFormatVersion() {
        return SHIC_WIF;
    }

    @Override
    public Coin getMaxMoney() {
        return MAX_MONEY;
    }

    @Override
    public String getPaymentProtocolId() {
        return "shibacoin";
    }
}
