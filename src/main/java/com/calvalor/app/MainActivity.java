/*
 * Runs a single-screen wallet for one coin network. It either derives a key from an email and
 * password or imports a WIF key, then shows the matching address as text and as a QR code and
 * polls a REST node for the balance. Prices from Coinpaprika and LiveCoinWatch turn that balance
 * into a value in the chosen currency. Sending fetches unspent outputs, builds and signs a P2PKH
 * transaction with bitcoinj and posts its hex to the node. The amount plus fee is then held as
 * pending and subtracted from the shown balance until the node reports the transaction confirmed.
 * Replies arrive on OkHttp threads, which write the shared balance fields and hand view changes to
 * the main thread.
 */
package com.calvalor.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptOpCodes;
import org.json.JSONObject;

/**
 * State lives in instance fields shared by the main thread and OkHttp callback threads. View
 * changes are posted with runOnUiThread, while balance, pendingBalance, currencyPrices and
 * pendingTxIds are written directly inside callbacks. A wallet becomes usable once walletKey is
 * set by one of the two open paths and showWalletScreen has derived walletAddressStr from it. The
 * balance, send and transaction-check methods read both of these fields.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Passed to WIF parsing in openWalletFromKey, to the fallback WIF encoder and to new
     * Transaction objects. The address and WIF version bytes are taken from ShibaCoinParams
     * constants directly, so both sources must agree.
     */
    private static final NetworkParameters SHIC_MAINNET = ShibaCoinParams.get();
    /**
     * Default base URL for the node; the code appends /balance/, /unspent/, /transaction/ and
     * /broadcast to whatever electrumApi holds.
     */
    private static final String ELECTRUM_API = "https://wallet-node.example";
    private static final String ELECTRUM_WS = "wss://wallet-node.example";
    /**
     * Default price endpoints; loadSettings copies them into the instance fields unless
     * preferences hold other URLs under the matching keys.
     */
    private static final String COINPAPRIKA_API = "https://api.coinpaprika.com/v1/tickers/shic-shibacoin";
    private static final String LIVECOINWATCH_API = "https://api.livecoinwatch.com/coins/single";
    /**
     * Used both as the delay of the balance polling loop and as the maximum of the refresh
     * progress bar, so the bar drains over exactly one polling period.
     */
    private static final int REFRESH_INTERVAL = 20000; // 20 seconds
    /**
     * Filled by loadSettings inside initViews, which onCreate runs before checkStoredWallet, so
     * the first balance request already has a base URL.
     */
    private String electrumApi;
    private String coinpaprikaApi;
    private String livecoinwatchApi;
    private int txCheckRequestId = 1;
    /**
     * Coins that arrived while a send was pending, measured against balanceBeforePending;
     * fetchBalanceOnly adds it to the expected post-confirmation balance.
     */
    private double receivedWhilePending = 0; // Сколько пришло во время pending
    
    // Currency data
    private static final String[] CURRENCIES = {"USD", "EUR", "GBP", "AUD", "CAD", "BTC"};
    /**
     * Indexed in parallel with CURRENCIES: updateBalanceValue finds the currency's position and
     * takes the symbol at the same index, so both arrays must keep the same length and order.
     */
    private static final String[] CURRENCY_SYMBOLS = {"$", "€", "£", "$", "$", "₿"};
    /**
     * LANGUAGES and LANGUAGE_NAMES are parallel: the spinner shows the names, and a selected
     * position is turned back into a code by indexing LANGUAGES.
     */
    private static final String[] LANGUAGES = {"en", "uk", "id", "ja", "zh", "es", "ru", "ko", "pt"};
    private static final String[] LANGUAGE_NAMES = {"English", "Українська", "Indonesian", "日本語", "简体中文", "Español", "Русский", "한국어", "Português"};
    
    /**
     * Null until generateWalletFromEmailPassword or openWalletFromKey succeeds; showWalletScreen
     * and transaction signing dereference it without a check.
     */
    private ECKey walletKey;
    /**
     * Null means no wallet is open; the polling runnable and checkBalance use this to skip network
     * calls on the home screen.
     */
    private String walletAddressStr;
    private WebSocket txCheckWebSocket;
    /**
     * Confirmed balance in whole coins as returned by parseBalance (satoshis divided by one coin),
     * overwritten on each successful balance reply.
     */
    private double balance = 0;
    /**
     * Sum of amount plus fee of broadcast but unconfirmed sends, in coins. It is written from
     * OkHttp threads and read on the main thread, hence volatile. It returns to 0 only through the
     * confirmation checks.
     */
    private volatile double pendingBalance = 0;
    /**
     * Balance snapshot taken when a send is confirmed while nothing was pending; later sends keep
     * the first snapshot so several pending sends share one baseline.
     */
    private double balanceBeforePending = 0;
    /**
     * Txids returned by the broadcast endpoint. A copy-on-write list lets
     * checkPendingTxConfirmation iterate a snapshot while callbacks remove confirmed ids.
     */
    private List<String> pendingTxIds = new CopyOnWriteArrayList<>();
    private double storedPrice = 0;
    private String selectedCurrency = "USD";
    private Spinner currencySpinner;
    private Spinner languageSpinner;
    /**
     * Seeded with 0.0 for each supported currency so lookups return 0 rather than null before any
     * price reply; prices are per whole coin.
     */
    private HashMap<String, Double> currencyPrices = new HashMap<String, Double>() {{
        put("USD", 0.0);
        put("EUR", 0.0);
        put("GBP", 0.0);
        put("AUD", 0.0);
        put("CAD", 0.0);
        put("BTC", 0.0);
    }};
    private String selectedLanguage = "en";
    /**
     * Maps language code to a key-to-text map; built once in initLanguageStrings before any view
     * code reads it.
     */
    private HashMap<String, HashMap<String, String>> languageStrings;
    
    // Refresh progress
    private Handler progressHandler;
    /**
     * Kept so a new refresh can cancel the previous countdown before starting its own.
     */
    private Runnable progressRunnable;
    
    // Auto-refresh for balance
    private Handler balanceRefreshHandler;
    /**
     * Self-reposting polling task; onResume starts it and onPause removes it.
     */
    private Runnable balanceRefreshRunnable;
    private Handler priceRefreshHandler;

    // OkHttp client
    private OkHttpClient httpClient;
    
    // Preferences storage
    private SharedPreferences walletPrefs;

    // UI Elements
    private View homeScreen;
    private View walletScreen;
    private View loadingOverlay;
    private TextInputEditText inputEmail;
    private TextInputEditText inputPassword;
    private TextInputEditText inputConfirmPassword;
    private TextInputEditText inputPrivateKey;
    private TextInputEditText inputSendAddress;
    private TextInputEditText inputSendAmount;
    private TextInputEditText inputSendFee;
    private TextView walletAddress;
    private TextView balanceAmount;
    private TextView balanceValue;
    private TextView pendingBalanceAmount;
    private TextView sendBalanceAmount;
    private TextView publicKey;
    private TextView privateKey;
    private ImageView qrCode;
    private ProgressBar refreshProgress;

    /**
     * False on start, so the first toggle clears the password transformation and shows the key in
     * plain text.
     */
    private boolean isPrivateKeyVisible = false;

    // Activity result launchers
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<ScanOptions> barcodeLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The init calls below depend on order: initLanguageStrings must run before initViews,
        // which calls applyLanguage. initViews must run before setupClickListeners, which uses the
        // spinners and balance view. Everything must run before checkStoredWallet, which may open
        // a wallet and update views at once.
        setContentView(R.layout.activity_main);
        
        // Initialize OkHttp client
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        
        // Initialize SharedPreferences
        walletPrefs = getSharedPreferences("wallet_prefs", MODE_PRIVATE);

        // Initialize language strings
        initLanguageStrings();
        
        // Initialize views
        initViews();
        
        // Initialize permission and barcode launchers
        initPermissionLaunchers();
        
        // Setup click listeners
        setupClickListeners();
        
        // Check if wallet credentials are already stored
        checkStoredWallet();
        
        // Initialize handlers
        progressHandler = new Handler(Looper.getMainLooper());
        // checkStoredWallet has already run by now, so a restored wallet's first checkBalance
        // found progressHandler null and skipped the progress animation.
        balanceRefreshHandler = new Handler(Looper.getMainLooper());
        
        // Setup auto-refresh for balance
        balanceRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Before a wallet is opened the loop keeps running but makes no request, so
                // opening a wallet later needs no restart of the loop.
                if (walletAddressStr != null && !walletAddressStr.isEmpty()) {
                    checkBalance();
                }
                // Reposting from inside run keeps a fixed gap of REFRESH_INTERVAL after each call;
                // checkBalance only enqueues requests, so the next tick does not wait for the
                // reply.
                balanceRefreshHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        
        // Setup price refresh handler
        priceRefreshHandler = new Handler(Looper.getMainLooper());
        // Held only in this local variable; the loop is stopped in onDestroy by clearing every
        // callback on priceRefreshHandler.
        Runnable priceRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Refetches all prices every five minutes even when no wallet is open, since
                // updateBalanceValue only needs balanceValue to exist.
                fetchPrice();
                priceRefreshHandler.postDelayed(this, 300000); // 5 minutes
            }
        };
        // Posted rather than run directly, so the first price fetch happens on the next pass of
        // the main looper after onCreate returns.
        priceRefreshHandler.post(priceRefreshRunnable);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Start auto-refresh if we have a handler
        if (balanceRefreshHandler != null && balanceRefreshRunnable != null) {
            // Starts polling at once on each resume; combined with onPause this keeps at most one
            // copy of the runnable queued across pause and resume.
            balanceRefreshHandler.post(balanceRefreshRunnable);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stop auto-refresh
        if (balanceRefreshHandler != null && balanceRefreshRunnable != null) {
            // Only the balance loop stops on pause; the price loop keeps running until onDestroy.
            balanceRefreshHandler.removeCallbacks(balanceRefreshRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop the price refresh loop
        priceRefreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Binds view fields, fills both spinners and then restores saved settings and applies the
     * language, so the spinners have adapters before loadSettings selects positions in them.
     */
    private void initViews() {
        // Input fields
        inputEmail = findViewById(R.id.input_email);
        inputPassword = findViewById(R.id.input_password);
        inputConfirmPassword = findViewById(R.id.input_confirm_password);
        inputPrivateKey = findViewById(R.id.input_private_key);
        inputSendAddress = findViewById(R.id.input_send_address);
        inputSendAmount = findViewById(R.id.input_send_amount);
        inputSendFee = findViewById(R.id.input_send_fee);

        // Text views
        walletAddress = findViewById(R.id.wallet_address);
        balanceAmount = findViewById(R.id.balance_amount);
        balanceValue = findViewById(R.id.balance_value);
        pendingBalanceAmount = findViewById(R.id.pending_balance_amount);
        sendBalanceAmount = findViewById(R.id.send_balance_amount);
        publicKey = findViewById(R.id.public_key);
        privateKey = findViewById(R.id.private_key);

        // Image view for QR
        qrCode = findViewById(R.id.qr_code);

        // Progress bar
        refreshProgress = findViewById(R.id.refresh_progress);

        // Screens
        homeScreen = findViewById(R.id.home_screen);
        walletScreen = findViewById(R.id.wallet_screen);
        loadingOverlay = findViewById(R.id.loading_overlay);

        // Set footer text
        TextView footer = findViewById(R.id.footer);
        // Temporary text; applyLanguage at the end of this method replaces it with the translated
        // made_by entry plus the version suffix.
        footer.setText("Made by Northwind v1.0.0");
        
        // Currency spinner
        currencySpinner = findViewById(R.id.spinner_currency);
        languageSpinner = findViewById(R.id.spinner_language);
        
        // The adapter lists CURRENCIES in array order, so a spinner position indexes CURRENCIES
        // directly in the listeners and in the settings back button.
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CURRENCIES);
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(currencyAdapter);
        
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, LANGUAGE_NAMES);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Both adapters must be set before loadSettings below, which selects spinner positions by
        // index into these arrays.
        languageSpinner.setAdapter(languageAdapter);
        
        // Load saved preferences
        loadSettings();
        
        // Apply current language
        applyLanguage();
    }

    /**
     * Reads currency, language and the three endpoint URLs from preferences, falling back to the
     * built-in defaults, and moves both spinners to the saved entries.
     */
    private void loadSettings() {
        selectedCurrency = walletPrefs.getString("currency", "USD");
        selectedLanguage = walletPrefs.getString("language", "en");
        electrumApi = walletPrefs.getString("electrum_api", ELECTRUM_API);
        coinpaprikaApi = walletPrefs.getString("coinpaprika_api", COINPAPRIKA_API);
        livecoinwatchApi = walletPrefs.getString("livecoinwatch_api", LIVECOINWATCH_API);
        
        // Set spinner selections
        for (int i = 0; i < CURRENCIES.length; i++) {
            // A saved code not present in CURRENCIES leaves the spinner at position 0 while
            // selectedCurrency keeps the saved string; updateBalanceValue then uses price 0 and
            // the first symbol.
            if (CURRENCIES[i].equals(selectedCurrency)) {
                currencySpinner.setSelection(i);
                break;
            }
        }
        
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(selectedLanguage)) {
                languageSpinner.setSelection(i);
                break;
            }
        }
    }
    
    /**
     * Persists only currency and language; apply writes asynchronously, and the endpoint URLs are
     * not written here.
     */
    private void saveSettings() {
        walletPrefs.edit()
            .putString("currency", selectedCurrency)
            .putString("language", selectedLanguage)
            .apply();
    }
    
    /**
     * Builds one map per code in LANGUAGES. getTranslatedString falls back to English only when a
     * whole language map is missing, not for a single missing key.
     */
    private void initLanguageStrings() {
        languageStrings = new HashMap<>();
        
        // English
        HashMap<String, String> en = new HashMap<>();
        // Each language map should carry this same key set: a key missing from the selected map
        // makes getTranslatedString return the key itself and applyLanguage set null, which shows
        // empty text.
        en.put("open_by_key", "Open by Key");
        en.put("private_key", "Private Key (WIF)");
        en.put("open", "Open");
        en.put("generate_new", "Generate New Wallet");
        en.put("email", "Email");
        en.put("password", "Password");
        en.put("confirm_password", "Confirm Password");
        en.put("send", "Send");
        en.put("back", "Back");
        en.put("keys", "Keys");
        en.put("available_balance", "Available Balance");
        en.put("pending_balance", "Pending Balance");
        en.put("scan_qr", "Scan QR");
        en.put("reset", "Reset");
        en.put("enter_address", "Enter Address");
        en.put("amount", "Amount");
        en.put("fee", "Fee");
        en.put("send_coins", "Send");
        en.put("public_key", "Public Key");
        en.put("private_key_wif", "Private Key (WIF)");
        en.put("show", "Show");
        en.put("hide", "Hide");
        en.put("copy", "Copy");
        en.put("copied", "Copied to clipboard");
        en.put("invalid_address", "Invalid address");
        en.put("invalid_amount", "Invalid amount");
        en.put("invalid_fee", "Invalid fee");
        en.put("insufficient_funds", "Insufficient funds");
        en.put("transaction_sent", "Transaction sent successfully!");
        en.put("transaction_failed", "Transaction failed");
        en.put("loading", "Loading…");
        en.put("confirm_send", "Confirm Send");
        // The %1$s marker is replaced by plain string substitution in sendTransaction, not by
        // String.format, so translations must keep that exact token.
        en.put("confirm_send_message", "Are you sure you want to send %1$s SHIC?");
        en.put("yes", "Yes");
        en.put("no", "No");
        en.put("cancel", "Cancel");
        en.put("ok", "OK");
        en.put("error_loading_balance", "Error loading balance");
        en.put("error_sending_tx", "Error sending transaction");
        en.put("settings", "Settings");
        en.put("currency", "Currency");
        en.put("language", "Language");
        // applyLanguage appends the version suffix to this text when it sets the footer.
        en.put("made_by", "Made by Northwind");
        languageStrings.put("en", en);
        
        // Ukrainian
        HashMap<String, String> uk = new HashMap<>();
        uk.put("open_by_key", "Відкрити ключем");
        uk.put("private_key", "Приватний ключ WIF");
        uk.put("open", "Відкрити");
        uk.put("generate_new", "Створити новий гаманець");
        uk.put("email", "Електронна пошта");
        uk.put("password", "Пароль");
        uk.put("confirm_password", "Підтвердіть пароль");
        uk.put("send", "Надіслати");
        uk.put("back", "Назад");
        uk.put("keys", "Ключі");
        uk.put("available_balance", "Доступний баланс");
        uk.put("pending_balance", "Очікуваний баланс");
        uk.put("scan_qr", "Сканувати QR");
        uk.put("reset", "Скинути");
        uk.put("enter_address", "Введіть адресу");
        uk.put("amount", "Сума");
        uk.put("fee", "Комісія");
        uk.put("send_coins", "Надіслати");
        uk.put("public_key", "Публічний ключ");
        uk.put("private_key_wif", "Приватний ключ (WIF)");
        uk.put("show", "Показати");
        uk.put("hide", "Сховати");
        uk.put("copy", "Копіювати");
        uk.put("copied", "Скопійовано в буфер");
        uk.put("invalid_address", "Недійсна адреса");
        uk.put("invalid_amount", "Недійсна сума");
        uk.put("invalid_fee", "Недійсна комісія");
        uk.put("insufficient_funds", "Недостатньо коштів");
        uk.put("transaction_sent", "Транзакцію успішно надіслано!");
        uk.put("transaction_failed", "Транзакція не вдалася");
        uk.put("loading", "Завантаження...");
        uk.put("confirm_send", "Підтвердіть відправку");
        uk.put("confirm_send_message", "Ви впевнені, що хочете надіслати %1$s SHIC?");
        uk.put("yes", "Так");
        uk.put("no", "Ні");
        uk.put("cancel", "Скасувати");
        uk.put("ok", "OK");
        uk.put("error_loading_balance", "Помилка завантаження балансу");
        uk.put("error_sending_tx", "Помилка відправки транзакції");
        uk.put("settings", "Налаштування");
        uk.put("currency", "Валюта");
        uk.put("language", "Мова");
        uk.put("made_by", "Створено Northwind");
        languageStrings.put("uk", uk);
        
        // Indonesian
        HashMap<String, String> id = new HashMap<>();
        id.put("open_by_key", "Buka dengan kunci");
        id.put("private_key", "Kunci Pribadi WIF");
        id.put("open", "Buka");
        id.put("generate_new", "Buat Dompet Baru");
        id.put("email", "Alamat Email");
        id.put("password", "Kata Kunci");
        id.put("confirm_password", "Konfirmasi Kata Kunci");
        id.put("send", "Kirim");
        id.put("back", "Kembali");
        id.put("keys", "Kunci");
        id.put("available_balance", "Saldo tersedia");
        id.put("pending_balance", "Saldo tertunda");
        id.put("scan_qr", "Scan QR");
        id.put("reset", "Mulai ulang");
        id.put("enter_address", "Masukan Alamat");
        id.put("amount", "Jumlah");
        id.put("fee", "Biaya");
        id.put("send_coins", "Kirim");
        id.put("public_key", "Kunci Publik");
        id.put("private_key_wif", "Kunci Pribadi (WIF)");
        id.put("show", "Tunjukan");
        id.put("hide", "Sembunyikan");
        id.put("copy", "Salin");
        id.put("copied", "Disalin ke papan klip");
        id.put("invalid_address", "Alamat tidak valid");
        id.put("invalid_amount", "Jumlah tidak valid");
        id.put("invalid_fee", "Biaya tidak valid");
        id.put("insufficient_funds", "Saldo tidak cukup");
        id.put("transaction_sent", "Transaksi berhasil dikirim!");
        id.put("transaction_failed", "Transaksi gagal");
        id.put("loading", "Memuat...");
        id.put("confirm_send", "Konfirmasi Kirim");
        id.put("confirm_send_message", "Apakah kamu yakin ingin mengirim %1$s SHIC?");
        id.put("yes", "Ya");
        id.put("no", "Tidak");
        id.put("cancel", "Batalkan");
        id.put("ok", "OK");
        id.put("error_loading_balance", "Gagal memuat saldo");
        id.put("error_sending_tx", "Gagal mengirim transaksi");
        id.put("settings", "Pengaturan");
        id.put("currency", "Mata Uang");
        id.put("language", "Bahasa");
        id.put("made_by", "Dibuat oleh Northwind");
        languageStrings.put("id", id);
        
        // Japanese
        HashMap<String, String> ja = new HashMap<>();
        ja.put("open_by_key", "キーで開く");
        ja.put("private_key", "秘密鍵 (WIF)");
        ja.put("open", "開く");
        ja.put("generate_new", "新しいウォレットを作成");
        ja.put("email", "メールアドレス");
        ja.put("password", "パスワード");
        ja.put("confirm_password", "パスワード確認");
        ja.put("send", "送信");
        ja.put("back", "戻る");
        ja.put("keys", "キー");
        ja.put("available_balance", "利用可能残高");
        ja.put("pending_balance", "保留中の残高");
        ja.put("scan_qr", "QRをスキャン");
        ja.put("reset", "リセット");
        ja.put("enter_address", "アドレスを入力");
        ja.put("amount", "金額");
        ja.put("fee", "手数料");
        ja.put("send_coins", "送信");
        ja.put("public_key", "公開鍵");
        ja.put("private_key_wif", "秘密鍵 (WIF)");
        ja.put("show", "見る");
        ja.put("hide", "隠す");
        ja.put("copy", "コピー");
        ja.put("copied", "クリップボードにコピーしました");
        ja.put("invalid_address", "無効なアドレス");
        ja.put("invalid_amount", "無効な金額");
        ja.put("invalid_fee", "無効な手数料");
        ja.put("insufficient_funds", "残高不足");
        ja.put("transaction_sent", "取引が正常に送信されました！");
        ja.put("transaction_failed", "取引が失敗しました");
        ja.put("loading", "読み込み中...");
        ja.put("confirm_send", "送信の確認");
        ja.put("confirm_send_message", "%1$s SHICを送信しますか？");
        ja.put("yes", "はい");
        ja.put("no", "いいえ");
        ja.put("cancel", "キャンセル");
        ja.put("ok", "OK");
        ja.put("error_loading_balance", "残高の読み込みエラー");
        ja.put("error_sending_tx", "取引の送信エラー");
        ja.put("settings", "設定");
        ja.put("currency", "通貨");
        ja.put("language", "言語");
        ja.put("made_by", "Northwind作");
        languageStrings.put("ja", ja);
        
        // Chinese (Simplified)
        HashMap<String, String> zh = new HashMap<>();
        zh.put("open_by_key", "用密钥打开");
        zh.put("private_key", "私钥 (WIF)");
        zh.put("open", "打开");
        zh.put("generate_new", "创建新钱包");
        zh.put("email", "邮箱");
        zh.put("password", "密码");
        zh.put("confirm_password", "确认密码");
        zh.put("send", "发送");
        zh.put("back", "返回");
        zh.put("keys", "密钥");
        zh.put("available_balance", "可用余额");
        zh.put("pending_balance", "待处理余额");
        zh.put("scan_qr", "扫描二维码");
        zh.put("reset", "重置");
        zh.put("enter_address", "输入地址");
        zh.put("amount", "金额");
        zh.put("fee", "手续费");
        zh.put("send_coins", "发送");
        zh.put("public_key", "公钥");
        zh.put("private_key_wif", "私钥 (WIF)");
        zh.put("show", "显示");
        zh.put("hide", "隐藏");
        zh.put("copy", "复制");
        zh.put("copied", "已复制到剪贴板");
        zh.put("invalid_address", "无效地址");
        zh.put("invalid_amount", "无效金额");
        zh.put("invalid_fee", "无效手续费");
        zh.put("insufficient_funds", "余额不足");
        zh.put("transaction_sent", "交易发送成功！");
        zh.put("transaction_failed", "交易失败");
        zh.put("loading", "加载中...");
        zh.put("confirm_send", "确认发送");
        zh.put("confirm_send_message", "确定要发送 %1$s SHIC 吗？");
        zh.put("yes", "是");
        zh.put("no", "否");
        zh.put("cancel", "取消");
        zh.put("ok", "确定");
        zh.put("error_loading_balance", "加载余额错误");
        zh.put("error_sending_tx", "发送交易错误");
        zh.put("settings", "设置");
        zh.put("currency", "货币");
        zh.put("language", "语言");
        zh.put("made_by", "Northwind制作");
        languageStrings.put("zh", zh);
        
        // Spanish
        HashMap<String, String> es = new HashMap<>();
        es.put("open_by_key", "Abrir con clave");
        es.put("private_key", "Clave privada (WIF)");
        es.put("open", "Abrir");
        es.put("generate_new", "Generar nueva cartera");
        es.put("email", "Correo electrónico");
        es.put("password", "Contraseña");
        es.put("confirm_password", "Confirmar contraseña");
        es.put("send", "Enviar");
        es.put("back", "Volver");
        es.put("keys", "Claves");
        es.put("available_balance", "Saldo disponible");
        es.put("pending_balance", "Saldo pendiente");
        es.put("scan_qr", "Escanear QR");
        es.put("reset", "Reiniciar");
        es.put("enter_address", "Introducir dirección");
        es.put("amount", "Cantidad");
        es.put("fee", "Comisión");
        es.put("send_coins", "Enviar");
        es.put("public_key", "Clave pública");
        es.put("private_key_wif", "Clave privada (WIF)");
        es.put("show", "Mostrar");
        es.put("hide", "Ocultar");
        es.put("copy", "Copiar");
        es.put("copied", "Copiado al portapapeles");
        es.put("invalid_address", "Dirección inválida");
        es.put("invalid_amount", "Cantidad inválida");
        es.put("invalid_fee", "Comisión inválida");
        es.put("insufficient_funds", "Fondos insuficientes");
        es.put("transaction_sent", "¡Transacción enviada con éxito!");
        es.put("transaction_failed", "Transacción fallida");
        es.put("loading", "Cargando...");
        es.put("confirm_send", "Confirmar envío");
        es.put("confirm_send_message", "¿Está seguro de que desea enviar %1$s SHIC?");
        es.put("yes", "Sí");
        es.put("no", "No");
        es.put("cancel", "Cancelar");
        es.put("ok", "Aceptar");
        es.put("error_loading_balance", "Error al cargar el saldo");
        es.put("error_sending_tx", "Error al enviar la transacción");
        es.put("settings", "Ajustes");
        es.put("currency", "Moneda");
        es.put("language", "Idioma");
        es.put("made_by", "Hecho por Northwind");
        languageStrings.put("es", es);
        
        // Russian
        HashMap<String, String> ru = new HashMap<>();
        ru.put("open_by_key", "Открыть по ключу");
        ru.put("private_key", "Приватный ключ (WIF)");
        ru.put("open", "Открыть");
        ru.put("generate_new", "Создать новый кошелёк");
        ru.put("email", "Электронная почта");
        ru.put("password", "Пароль");
        ru.put("confirm_password", "Подтвердите пароль");
        ru.put("send", "Отправить");
        ru.put("back", "Назад");
        ru.put("keys", "Ключи");
        ru.put("available_balance", "Доступный баланс");
        ru.put("pending_balance", "Ожидаемый баланс");
        ru.put("scan_qr", "Сканировать QR");
        ru.put("reset", "Сбросить");
        ru.put("enter_address", "Введите адрес");
        ru.put("amount", "Сумма");
        ru.put("fee", "Комиссия");
        ru.put("send_coins", "Отправить");
        ru.put("public_key", "Публичный ключ");
        ru.put("private_key_wif", "Приватный ключ (WIF)");
        ru.put("show", "Показать");
        ru.put("hide", "Скрыть");
        ru.put("copy", "Копировать");
        ru.put("copied", "Скопировано в буфер");
        ru.put("invalid_address", "Неверный адрес");
        ru.put("invalid_amount", "Неверная сумма");
        ru.put("invalid_fee", "Неверная комиссия");
        ru.put("insufficient_funds", "Недостаточно средств");
        ru.put("transaction_sent", "Транзакция успешно отправлена!");
        ru.put("transaction_failed", "Транзакция не удалась");
        ru.put("loading", "Загрузка...");
        ru.put("confirm_send", "Подтвердить отправку");
        ru.put("confirm_send_message", "Вы уверены, что хотите отправить %1$s SHIC?");
        ru.put("yes", "Да");
        ru.put("no", "Нет");
        ru.put("cancel", "Отмена");
        ru.put("ok", "ОК");
        ru.put("error_loading_balance", "Ошибка загрузки баланса");
        ru.put("error_sending_tx", "Ошибка отправки транзакции");
        ru.put("settings", "Настройки");
        ru.put("currency", "Валюта");
        ru.put("language", "Язык");
        ru.put("made_by", "Создано Northwind");
        languageStrings.put("ru", ru);
        
        // Korean
        HashMap<String, String> ko = new HashMap<>();
        ko.put("open_by_key", "키로 열기");
        ko.put("private_key", "개인 키 (WIF)");
        ko.put("open", "열기");
        ko.put("generate_new", "새 지갑 생성");
        ko.put("email", "이메일");
        ko.put("password", "비밀번호");
        ko.put("confirm_password", "비밀번호 확인");
        ko.put("send", "보내기");
        ko.put("back", "뒤로");
        ko.put("keys", "키");
        ko.put("available_balance", "사용 가능한 잔액");
        ko.put("pending_balance", "대기 중인 잔액");
        ko.put("scan_qr", "QR 스캔");
        ko.put("reset", "초기화");
        ko.put("enter_address", "주소 입력");
        ko.put("amount", "금액");
        ko.put("fee", "수수료");
        ko.put("send_coins", "보내기");
        ko.put("public_key", "공개 키");
        ko.put("private_key_wif", "개인 키 (WIF)");
        ko.put("show", "표시");
        ko.put("hide", "숨기기");
        ko.put("copy", "복사");
        ko.put("copied", "클립보드에 복사됨");
        ko.put("invalid_address", "잘못된 주소");
        ko.put("invalid_amount", "잘못된 금액");
        ko.put("invalid_fee", "잘못된 수수료");
        ko.put("insufficient_funds", "잔액 부족");
        ko.put("transaction_sent", "거래가 성공적으로 전송되었습니다!");
        ko.put("transaction_failed", "거래 실패");
        ko.put("loading", "로딩...");
        ko.put("confirm_send", "전송 확인");
        ko.put("confirm_send_message", "%1$s SHIC를 보내시겠습니까?");
        ko.put("yes", "예");
        ko.put("no", "아니오");
        ko.put("cancel", "취소");
        ko.put("ok", "확인");
        ko.put("error_loading_balance", "잔액 로드 오류");
        ko.put("error_sending_tx", "거래 전송 오류");
        ko.put("settings", "설정");
        ko.put("currency", "통화");
        ko.put("language", "언어");
        ko.put("made_by", "Northwind 제작");
        languageStrings.put("ko", ko);
        
        // Portuguese
        HashMap<String, String> pt = new HashMap<>();
        pt.put("open_by_key", "Abrir com chave");
        pt.put("private_key", "Chave privada (WIF)");
        pt.put("open", "Abrir");
        pt.put("generate_new", "Gerar nova carteira");
        pt.put("email", "E-mail");
        pt.put("password", "Senha");
        pt.put("confirm_password", "Confirmar senha");
        pt.put("send", "Enviar");
        pt.put("back", "Voltar");
        pt.put("keys", "Chaves");
        pt.put("available_balance", "Saldo disponível");
        pt.put("pending_balance", "Saldo pendente");
        pt.put("scan_qr", "Escanear QR");
        pt.put("reset", "Reiniciar");
        pt.put("enter_address", "Inserir endereço");
        pt.put("amount", "Quantia");
        pt.put("fee", "Taxa");
        pt.put("send_coins", "Enviar");
        pt.put("public_key", "Chave pública");
        pt.put("private_key_wif", "Chave privada (WIF)");
        pt.put("show", "Mostrar");
        pt.put("hide", "Ocultar");
        pt.put("copy", "Copiar");
        pt.put("copied", "Copiado para a área de transferência");
        pt.put("invalid_address", "Endereço inválido");
        pt.put("invalid_amount", "Quantia inválida");
        pt.put("invalid_fee", "Taxa inválida");
        pt.put("insufficient_funds", "Fundos insuficientes");
        pt.put("transaction_sent", "Transação enviada com sucesso!");
        pt.put("transaction_failed", "Transação falhou");
        pt.put("loading", "Carregando...");
        pt.put("confirm_send", "Confirmar envio");
        pt.put("confirm_send_message", "Tem certeza de que deseja enviar %1$s SHIC?");
        pt.put("yes", "Sim");
        pt.put("no", "Não");
        pt.put("cancel", "Cancelar");
        pt.put("ok", "OK");
        pt.put("error_loading_balance", "Erro ao carregar saldo");
        pt.put("error_sending_tx", "Erro ao enviar transação");
        pt.put("settings", "Configurações");
        pt.put("currency", "Moeda");
        pt.put("language", "Idioma");
        pt.put("made_by", "Feito por Northwind");
        languageStrings.put("pt", pt);
    }
    
    /**
     * Resolves the map for selectedLanguage, falling back to English, then pushes texts and hints
     * to every known view id. Ids that do not exist or are of another view type are skipped by the
     * helper methods.
     */
    private void applyLanguage() {
        HashMap<String, String> strings = languageStrings.get(selectedLanguage);
        if (strings == null) {
            strings = languageStrings.get("en");
        }
        
        if (strings == null) return;
        
        // Home screen
        setHintIfViewExists(R.id.input_email, getString(R.string.email));
        // These home-screen hints come from Android string resources rather than languageStrings,
        // so they follow the app's resource locale instead of the language spinner.
        setHintIfViewExists(R.id.input_password, getString(R.string.password));
        setHintIfViewExists(R.id.input_confirm_password, getString(R.string.confirm_password));
        setHintIfViewExists(R.id.input_private_key, getString(R.string.private_key));
        setTextIfViewExists(R.id.btn_open_wallet, strings.get("open"));
        setTextIfViewExists(R.id.btn_create_wallet, strings.get("generate_new"));

        // QR screen
        setTextIfViewExists(R.id.btn_send_from_qr, strings.get("send"));
        setTextIfViewExists(R.id.qr_available_balance_label, strings.get("available_balance"));
        
        // Send screen
        setTextIfViewExists(R.id.btn_back_from_send, strings.get("back"));
        setTextIfViewExists(R.id.btn_scan_qr, strings.get("scan_qr"));
        setTextIfViewExists(R.id.btn_reset_send, strings.get("reset"));
        setTextIfViewExists(R.id.btn_send, strings.get("send_coins"));
        // These ids are passed as layouts, so the TextInputLayout branch of setHintIfViewExists
        // sets the floating hint.
        setHintIfViewExists(R.id.layout_send_address, strings.get("enter_address"));
        setHintIfViewExists(R.id.layout_send_amount, strings.get("amount"));
        setHintIfViewExists(R.id.layout_send_fee, strings.get("fee"));
        setTextIfViewExists(R.id.send_title, strings.get("send"));
        setTextIfViewExists(R.id.send_available_balance_label, strings.get("available_balance"));
        
        // Keys screen
        setTextIfViewExists(R.id.btn_back_from_keys, strings.get("back"));
        setTextIfViewExists(R.id.keys_title, strings.get("keys"));
        setTextIfViewExists(R.id.keys_public_key_label, strings.get("public_key"));
        setTextIfViewExists(R.id.keys_private_key_label, strings.get("private_key_wif"));
        
        // Settings screen
        setTextIfViewExists(R.id.btn_back_from_settings, strings.get("back"));
        setTextIfViewExists(R.id.settings_title, strings.get("settings"));
        setTextIfViewExists(R.id.settings_currency_label, strings.get("currency"));
        setTextIfViewExists(R.id.settings_language_label, strings.get("language"));
        setTextIfViewExists(R.id.btn_keys_from_settings, strings.get("keys"));
        
        // Footer
        TextView footer = findViewById(R.id.footer);
        // Checks both the footer view and the made_by entry so a missing key leaves the earlier
        // footer text untouched.
        if (footer != null && strings.get("made_by") != null) {
            footer.setText(strings.get("made_by") + " v1.0.0");
        }
    }
    
    /**
     * An unknown id gives null from findViewById, which fails both instanceof tests, so nothing
     * happens; a null text clears the view.
     */
    private void setTextIfViewExists(int resId, String text) {
        View view = findViewById(resId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else if (view instanceof MaterialButton) {
            ((MaterialButton) view).setText(text);
        }
    }
    
    /**
     * Sets the hint on a TextInputLayout, or on a plain TextView or edit text; any other view or a
     * missing id is ignored.
     */
    private void setHintIfViewExists(int layoutResId, String hint) {
        View layout = findViewById(layoutResId);
        if (layout instanceof TextInputLayout) {
            ((TextInputLayout) layout).setHint(hint);
        } else if (layout instanceof TextView) {
            ((TextView) layout).setHint(hint);
        }
    }
    
    /**
     * Looks up key in the selected language, then in English if that language has no map. It
     * returns the key unchanged if no text exists, e.g. "unknown_key" yields "unknown_key".
     */
    private String getTranslatedString(String key) {
        HashMap<String, String> strings = languageStrings.get(selectedLanguage);
        if (strings == null) {
            strings = languageStrings.get("en");
        }
        if (strings == null) return key;
        String value = strings.get(key);
        return value != null ? value : key;
    }

    /**
     * registerForActivityResult must be called before the activity is started, which is why
     * onCreate calls this method and the buttons only launch the returned handles later.
     */
    private void initPermissionLaunchers() {
        cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // Granting camera access goes straight into the scanner, so the user does not need
                // to tap the scan button again.
                if (isGranted) {
                    launchQRScanner();
                } else {
                    Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_LONG).show();
                }
            }
        );

        barcodeLauncher = registerForActivityResult(
            new ScanContract(),
            result -> {
                if (result.getContents() != null) {
                    String scannedText = result.getContents();
                    
                    // Check if it starts with "shibacoin:" and remove it if so
                    if (scannedText.startsWith("shibacoin:")) {
                        // Only the URI scheme prefix is removed; any query part after the address
                        // stays in the field and is sent as part of the address.
                        scannedText = scannedText.substring("shibacoin:".length());
                    }
                    
                    inputSendAddress.setText(scannedText);
                }
            }
        );
    }

    /**
     * Wires buttons and spinners; it needs initViews to have run because it uses balanceAmount and
     * both spinner fields.
     */
    private void setupClickListeners() {
        findViewById(R.id.btn_create_wallet).setOnClickListener(v -> createWalletFromEmailPassword());
        findViewById(R.id.btn_open_wallet).setOnClickListener(v -> openWalletFromKey());
        findViewById(R.id.btn_send).setOnClickListener(v -> sendTransaction());
        findViewById(R.id.btn_scan_qr).setOnClickListener(v -> checkCameraPermissionAndScan());
        findViewById(R.id.btn_reset_send).setOnClickListener(v -> resetSendForm());
        findViewById(R.id.btn_toggle_private_key).setOnClickListener(v -> togglePrivateKeyVisibility());
        findViewById(R.id.btn_copy_private_key).setOnClickListener(v -> copyPrivateKey());
        // Tapping the balance refreshes it
        balanceAmount.setOnClickListener(v -> checkBalance());
        
        // Navigation buttons inside wallet screen
        findViewById(R.id.btn_send_from_qr).setOnClickListener(v -> showSendScreen());
        findViewById(R.id.btn_settings).setOnClickListener(v -> showSettingsScreen());
        findViewById(R.id.btn_keys_from_settings).setOnClickListener(v -> showKeysScreen());
        findViewById(R.id.btn_back_from_send).setOnClickListener(v -> showQrScreen());
        findViewById(R.id.btn_back_from_keys).setOnClickListener(v -> showQrScreen());
        // Settings take effect in memory as soon as a spinner changes, but they are written to
        // preferences only when leaving the settings card through this button.
        findViewById(R.id.btn_back_from_settings).setOnClickListener(v -> {
            // Save settings before going back
            selectedCurrency = CURRENCIES[currencySpinner.getSelectedItemPosition()];
            selectedLanguage = LANGUAGES[languageSpinner.getSelectedItemPosition()];
            saveSettings();
            // Recomputes the fiat value in case the currency changed; the language was already
            // applied by the spinner listener.
            updateBalanceValue();
            showQrScreen();
        });
        
        // Spinner listeners
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Updates the shown value at once without saving; saveSettings runs only from the
                // settings back button.
                selectedCurrency = CURRENCIES[position];
                updateBalanceValue();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Relabels all views immediately; the pending-balance line is retranslated only on
                // the next balance update, since it is built from getTranslatedString then.
                selectedLanguage = LANGUAGES[position];
                applyLanguage();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * The four cards are toggled together so exactly one is visible; a new card must be added to
     * each of these show methods.
     */
    private void showQrScreen() {
        findViewById(R.id.qr_card).setVisibility(View.VISIBLE);
        findViewById(R.id.send_card).setVisibility(View.GONE);
        findViewById(R.id.keys_card).setVisibility(View.GONE);
        findViewById(R.id.settings_card).setVisibility(View.GONE);
    }

    private void showSendScreen() {
        findViewById(R.id.qr_card).setVisibility(View.GONE);
        findViewById(R.id.send_card).setVisibility(View.VISIBLE);
        findViewById(R.id.keys_card).setVisibility(View.GONE);
        findViewById(R.id.settings_card).setVisibility(View.GONE);
        
        // Update balance on send screen
        double displayBalance = balance - pendingBalance;
        // Clamps at zero because pendingBalance can exceed the last fetched balance, e.g. balance
        // 5.0 with 10.1 pending would otherwise show -5.1.
        if (displayBalance < 0) displayBalance = 0;
        sendBalanceAmount.setText(String.format("%.4f", displayBalance));
    }

    private void showKeysScreen() {
        findViewById(R.id.qr_card).setVisibility(View.GONE);
        findViewById(R.id.send_card).setVisibility(View.GONE);
        findViewById(R.id.keys_card).setVisibility(View.VISIBLE);
        findViewById(R.id.settings_card).setVisibility(View.GONE);
    }
    
    private void showSettingsScreen() {
        findViewById(R.id.qr_card).setVisibility(View.GONE);
        findViewById(R.id.send_card).setVisibility(View.GONE);
        findViewById(R.id.keys_card).setVisibility(View.GONE);
        findViewById(R.id.settings_card).setVisibility(View.VISIBLE);
    }

    /**
     * Restores the email/password wallet from preferences on launch. A wallet opened by WIF key is
     * not stored, so after a restart only the credential-based wallet reopens. Decode or
     * derivation errors are printed and leave the home screen shown.
     */
    private void checkStoredWallet() {
        String storedCredentials = walletPrefs.getString("wallet_credentials", null);
        if (storedCredentials != null) {
            try {
                // Decode and parse stored credentials
                String decoded = new String(Base64.decode(storedCredentials, Base64.DEFAULT));
                // The limit of 2 splits at the first '|', so any further '|' characters stay
                // inside the password part; lowercasing again matches what
                // createWalletFromEmailPassword stored.
                String[] parts = decoded.split("\\|", 2);
                if (parts.length >= 2) {
                    String email = parts[0].toLowerCase();
                    String password = parts[1];
                    generateWalletFromEmailPassword(email, password);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void createWalletFromEmailPassword() {
        // Email is trimmed and lowercased, so case variants of one address derive the same key.
        String email = inputEmail.getText() != null ? inputEmail.getText().toString().trim().toLowerCase() : "";
        // The password is trimmed, so leading or trailing spaces do not change the derived key.
        String password = inputPassword.getText() != null ? inputPassword.getText().toString().trim() : "";
        String confirmPassword = inputConfirmPassword.getText() != null ? inputConfirmPassword.getText().toString().trim() : "";

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter email and password", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        // Store credentials Base64-encoded in SharedPreferences
        String credentials = Base64.encodeToString((email + "|" + password).getBytes(), Base64.DEFAULT);
        // Stored before derivation so checkStoredWallet can rebuild the same key on the next
        // launch from the same normalized email and password.
        walletPrefs.edit().putString("wallet_credentials", credentials).apply();

        generateWalletFromEmailPassword(email, password);
    }

    /**
     * Deterministically turns email and password into a private key: it builds a seed string from
     * the inputs and their lengths and character-class counts, hashes it repeatedly with SHA-256
     * and uses the final digest as the key. Any change to these steps changes every derived
     * wallet.
     */
    private void generateWalletFromEmailPassword(String email, String password) {
        try {
            // Derive the seed string from email and password
            String seed = email + "|" + password + "|";
            seed += seed.length() + "|!@";

            seed += (password.length() * 7 + email.length()) * 7;
            
            Pattern lowerPattern = Pattern.compile("[a-z]+");
            Pattern upperPattern = Pattern.compile("[A-Z]+");
            Pattern numPattern = Pattern.compile("[0-9]+");
            
            // countMatches counts runs, not characters: "aBcD12x" has three lowercase runs ("a",
            // "c", "x"), one digit run ("12") and two uppercase runs.
            int regchars = countMatches(lowerPattern, password);
            int regupchars = countMatches(upperPattern, password);
            int regnums = countMatches(numPattern, password);
            
            // Zero counts are raised to 1, so a password without a class still contributes to the
            // sum below.
            if (regchars == 0) regchars = 1;
            if (regupchars == 0) regupchars = 1;
            if (regnums == 0) regnums = 1;

            seed += (regnums + regchars + regupchars) * password.length() + "3571";
            // seed + seed is evaluated first, so the string becomes three copies of itself, e.g.
            // 23 characters grow to 69.
            seed += seed + seed;

            // SHA-256 hashing 52 times
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Runs 52 rounds (i from 0 to 51). After the first round each round hashes the UTF-8
            // bytes of the previous digest's lowercase hex text, not the raw digest bytes.
            for (int i = 0; i <= 51; i++) {
                byte[] hash = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
                seed = bytesToHex(hash);
            }

            // Use the final hash as private key
            BigInteger privateKeyInt = new BigInteger(seed, 16);
            // ECKey.fromPrivate with a BigInteger yields a key whose getPubKey bytes feed the
            // address in showWalletScreen and the scriptSig in signing, keeping both consistent.
            walletKey = ECKey.fromPrivate(privateKeyInt);
            
            showWalletScreen();
            showQrScreen();

        } catch (NoSuchAlgorithmException e) {
            Toast.makeText(this, "Error generating wallet", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Imports a WIF key typed by the user. Nothing is written to preferences, so this wallet is
     * not restored on the next launch.
     */
    private void openWalletFromKey() {
        String wifKey = inputPrivateKey.getText() != null ? inputPrivateKey.getText().toString().trim() : "";
        
        if (wifKey.isEmpty()) {
            Toast.makeText(this, "Please enter a private key", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Parsing against SHIC_MAINNET rejects a bad checksum or a key with another network's
            // version byte, both surfacing as AddressFormatException.
            DumpedPrivateKey dumpedPrivateKey = DumpedPrivateKey.fromBase58(SHIC_MAINNET, wifKey);
            walletKey = dumpedPrivateKey.getKey();
            
            showWalletScreen();
            showQrScreen();

        } catch (AddressFormatException e) {
            Toast.makeText(this, "Invalid private key", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Derives the base58check address from the public key, fills the address, public key, WIF and
     * QR views, then triggers the first balance and price fetch. If address derivation throws, the
     * address field shows an error text and the rest still runs.
     */
    private void showWalletScreen() {
        // Generate address from public key
        try {
            byte[] pubKey = walletKey.getPubKey();
            
            // Calculate hash160 (SHA256 + RIPEMD160)
            byte[] pubKeyHash = Utils.sha256hash160(pubKey);
            
            // Address payload is one version byte followed by the 20-byte hash160, i.e. 21 bytes.
            byte[] addressBytes = new byte[pubKeyHash.length + 1];
            addressBytes[0] = (byte) ShibaCoinParams.SHIC_PUBKEY_HASH;
            System.arraycopy(pubKeyHash, 0, addressBytes, 1, pubKeyHash.length);
            
            // Calculate checksum
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Double SHA-256 over the 21 bytes; MessageDigest resets after each digest call, so
            // reusing one instance is fine.
            byte[] checksum = sha256.digest(sha256.digest(addressBytes));
            
            // Append checksum
            byte[] fullAddress = new byte[addressBytes.length + 4];
            System.arraycopy(addressBytes, 0, fullAddress, 0, addressBytes.length);
            // Only the first 4 checksum bytes are kept, giving a 25-byte payload before Base58
            // encoding.
            System.arraycopy(checksum, 0, fullAddress, addressBytes.length, 4);
            
            // Base58 encode
            walletAddressStr = Base58.encode(fullAddress);
        } catch (Exception e) {
            e.printStackTrace();
            walletAddressStr = "Error generating address";
        }

        homeScreen.setVisibility(View.GONE);
        walletScreen.setVisibility(View.VISIBLE);
        
        walletAddress.setText(walletAddressStr);
        // Shows the same public key bytes that were hashed into the address above, as lowercase
        // hex.
        publicKey.setText(bytesToHex(walletKey.getPubKey()));
        
        // Generate WIF manually
        byte[] privKeyBytes = walletKey.getPrivKeyBytes();
        // 32 private key bytes plus version byte plus compression flag gives 34 bytes; with the
        // 4-byte checksum the encoded form is 38 bytes.
        byte[] wifBytes = new byte[privKeyBytes.length + 2]; // version + key + compression flag
        wifBytes[0] = (byte) ShibaCoinParams.SHIC_WIF;
        System.arraycopy(privKeyBytes, 0, wifBytes, 1, privKeyBytes.length);
        // The compression flag is set regardless of how the key was opened.
        wifBytes[wifBytes.length - 1] = 0x01; // Compressed pubkey flag
        
        // Calculate checksum
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash1 = sha256.digest(wifBytes);
            byte[] hash2 = sha256.digest(hash1);
            byte[] wifWithChecksum = new byte[wifBytes.length + 4];
            System.arraycopy(wifBytes, 0, wifWithChecksum, 0, wifBytes.length);
            System.arraycopy(hash2, 0, wifWithChecksum, wifBytes.length, 4);
            
            String wif = Base58.encode(wifWithChecksum);
            privateKey.setText(wif);
        } catch (NoSuchAlgorithmException e) {
            // Fallback used only if SHA-256 is unavailable; it lets bitcoinj encode the WIF with
            // the network parameters instead.
            privateKey.setText(walletKey.getPrivateKeyEncoded(SHIC_MAINNET).toBase58());
        }

        // The QR payload carries the same URI prefix that the scanner callback strips from scanned
        // codes.
        generateQRCode("shibacoin:" + walletAddressStr);
        
        // Ensure balance refresh runs safely on UI thread
        runOnUiThread(() -> {
            // Called from the main thread, runOnUiThread runs the block immediately; the catch
            // keeps a failure in either call from ending the activity.
            try {
                checkBalance();
                fetchPrice();
            } catch (Exception e) {
                // Show error to user instead of crashing
                Toast.makeText(this, "checkBalance error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Renders content as a 512x512 QR bitmap with a one-module quiet zone, one ARGB pixel per
     * matrix cell. An encoding failure is printed and leaves the previous image.
     */
    private void generateQRCode(String content) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, 512, 512, hints);
            
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Set cells become opaque black, clear cells opaque white; pixels are stored
                    // row by row, matching setPixels with stride width.
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            qrCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Drains the progress bar from full to empty over REFRESH_INTERVAL; any previous countdown is
     * removed first, so a manual refresh restarts the bar instead of running two countdowns.
     */
    private void startRefreshProgressAnimation() {
        if (refreshProgress == null || progressHandler == null) return;
        
        // Remove any existing callback to prevent duplicates
        if (progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        
        // Set max to REFRESH_INTERVAL
        refreshProgress.setMax(REFRESH_INTERVAL);
        refreshProgress.setProgress(REFRESH_INTERVAL); // Full at start
        
        final long startTime = System.currentTimeMillis();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - startTime;
                // Progress is based on wall-clock time rather than tick count, e.g. 5000 ms after
                // start it shows 15000 of 20000 even if some 100 ms ticks ran late.
                int progress = (int) (REFRESH_INTERVAL - elapsed);
                
                if (progress > 0) {
                    refreshProgress.setProgress(progress);
                    progressHandler.postDelayed(this, 100); // Update every 100ms
                } else {
                    refreshProgress.setProgress(0);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Starts one refresh: restarts the countdown, shows the loading overlay and picks the request
     * path. Both paths finish asynchronously and hide the overlay on every handled outcome.
     */
    private void checkBalance() {
        try {
            if (walletAddressStr == null) return;
            
            // Ensure UI elements exist before animating
            if (balanceAmount == null || sendBalanceAmount == null || pendingBalanceAmount == null || loadingOverlay == null) {
                Toast.makeText(this, "UI not ready yet", Toast.LENGTH_SHORT).show();
                return;
            }
            
            startRefreshProgressAnimation();
            
            // Determine if we need to check pending transaction
            boolean hasPending = pendingBalance > 0 && pendingTxIds != null && !pendingTxIds.isEmpty();
            
            // The transaction check path is taken only while pendingBalance is positive and txids
            // are known; otherwise a plain balance fetch runs.
            showLoading(true);
            
            if (hasPending) {
                // Fetch balance and check transaction confirmation
                fetchBalanceAndCheckTx();
            } else {
                // Just fetch balance normally
                fetchBalanceOnly();
            }
        } catch (Exception e) {
            Toast.makeText(this, "checkBalance error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    
    /**
     * GETs /balance/<address>, stores the parsed balance and, if a pending amount exists, infers
     * confirmation from how the balance moved relative to balanceBeforePending. It then shows the
     * available and pending figures on the main thread.
     */
    private void fetchBalanceOnly() {
        String balanceUrl = electrumApi + "/balance/" + walletAddressStr;
        Request balanceRequest = new Request.Builder()
                .url(balanceUrl)
                .get()
                .build();

        httpClient.newCall(balanceRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(MainActivity.this, "Error loading balance", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    try {
                        double newBalance = parseBalance(responseBody);
                        // Written on the OkHttp thread; updateBalanceValue posts its own view
                        // change, so it is safe to call here.
                        balance = newBalance;
                        updateBalanceValue();
                        // Если баланс вырос относительно баланса до отправки — запомнить, сколько пришло
                        if (pendingBalance > 0) {
                            // Comparisons use a tolerance of 0.0001 coins so rounding in the
                            // satoshi-to-coin conversion is not read as a change.
                            boolean balanceDecreased = newBalance < balanceBeforePending - 0.0001;
                            boolean balanceUnchanged = Math.abs(newBalance - balanceBeforePending) < 0.0001;
                            // A rise above the baseline is recorded as incoming coins, e.g.
                            // baseline 100 and new balance 105 gives receivedWhilePending 5; a
                            // balance back at the baseline resets it to 0, and a drop keeps the
                            // last value.
                            if (!balanceDecreased && !balanceUnchanged && newBalance > balanceBeforePending + 0.0001) {
                                receivedWhilePending = newBalance - balanceBeforePending;
                            } else if (balanceUnchanged) {
                                receivedWhilePending = 0;
                            }
                        }
                        // Проверка подтверждения pending-транзакций:
                        // balance == old_balance + received - sent
                        double expectedBalanceAfterConfirm = balanceBeforePending + receivedWhilePending - pendingBalance;
                        // Example: baseline 100, received 5, pending 10.1 gives an expected 94.9;
                        // a reply of 94.9 is below the baseline and within tolerance of the
                        // expectation, so the pending state is cleared.
                        boolean balanceDecreased = newBalance < balanceBeforePending - 0.0001;
                        
                        // Условие: баланс упал и примерно равен ожидаемому значению
                        if (pendingBalance > 0 && balanceDecreased && Math.abs(newBalance - expectedBalanceAfterConfirm) < 0.0001) {
                            // All three pending fields are reset together so the next send takes a
                            // fresh baseline in sendTransaction.
                            pendingBalance = 0;
                            balanceBeforePending = 0;
                            receivedWhilePending = 0;
                        }
                        // Show available balance (balance - pending)
                        double displayBalance = newBalance - pendingBalance;
                        if (displayBalance < 0) displayBalance = 0;
                        final double finalDisplay = displayBalance;
                        final double finalPending = pendingBalance;
                        // Values are copied into finals first because the lambda runs later on the
                        // main thread while pendingBalance may change again.
                        runOnUiThread(() -> {
                            balanceAmount.setText(String.format("%.4f", finalDisplay));
                            sendBalanceAmount.setText(String.format("%.4f", finalDisplay));
                            if (finalPending > 0) {
                                pendingBalanceAmount.setText(getTranslatedString("pending_balance") + ": " + String.format("%.4f", finalPending) + " SHIC");
                                pendingBalanceAmount.setVisibility(View.VISIBLE);
                            } else {
                                pendingBalanceAmount.setVisibility(View.GONE);
                            }
                            showLoading(false);
                        });
                    } catch (Exception e) {
                        // Any exception after the reply arrives shows zero balances and hides the
                        // pending line instead of leaving stale figures.
                        runOnUiThread(() -> {
                            showLoading(false);
                            balanceAmount.setText("0.0000");
                            sendBalanceAmount.setText("0.0000");
                            pendingBalanceAmount.setVisibility(View.GONE);
                        });
                    }
                } else {
                    // Handle empty response body
                    runOnUiThread(() -> {
                        showLoading(false);
                        balanceAmount.setText("0.0000");
                        sendBalanceAmount.setText("0.0000");
                        pendingBalanceAmount.setVisibility(View.GONE);
                    });
                }
            }
        });
    }
    
    /**
     * Same balance request as fetchBalanceOnly, but instead of inferring confirmation from the
     * balance it asks the node about each pending txid.
     */
    private void fetchBalanceAndCheckTx() {
        // Fetch balance first
        String balanceUrl = electrumApi + "/balance/" + walletAddressStr;
        Request balanceRequest = new Request.Builder()
                .url(balanceUrl)
                .get()
                .build();

        httpClient.newCall(balanceRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(MainActivity.this, "Error loading balance", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    try {
                        double newBalance = parseBalance(responseBody);
                        
                        // Update balance
                        balance = newBalance;
                        // The loading overlay stays up here; checkPendingTxConfirmation hides it
                        // once every txid check has reported back.
                        updateBalanceValue();
                        
                        // Now check pending transactions
                        checkPendingTxConfirmation(newBalance);
                        
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            showLoading(false);
                            balanceAmount.setText("0.0000");
                            sendBalanceAmount.setText("0.0000");
                            pendingBalanceAmount.setVisibility(View.GONE);
                        });
                    }
                } else {
                    // Handle empty response body
                    runOnUiThread(() -> {
                        showLoading(false);
                        balanceAmount.setText("0.0000");
                        sendBalanceAmount.setText("0.0000");
                        pendingBalanceAmount.setVisibility(View.GONE);
                    });
                }
            }
        });
    }
    
    /**
     * Queries each pending txid in parallel and waits until all answers are in before touching
     * state. Confirmed ids are removed, and the pending amount is cleared only when no id remains.
     * Confirming some of several sends removes their ids but keeps the full pendingBalance until
     * the last one confirms.
     */
    private void checkPendingTxConfirmation(double confirmedBalance) {
        // The count is fixed from the list size now, matching the snapshot the loop below
        // iterates, so later additions do not change how many answers are awaited.
        final int totalToCheck = pendingTxIds.size();
        final int[] checkedCount = {0};
        final Set<String> confirmedTxIds = new HashSet<>();

        if (pendingTxIds.isEmpty()) {
            updateBalanceDisplay(confirmedBalance, 0);
            return;
        }

        // Проверяем каждую транзакцию
        for (String txId : pendingTxIds) {
            checkTxViaHttp(txId, confirmed -> {
                // Callbacks from checkTxViaHttp run on the main thread, so this plain array
                // counter and the HashSet are only touched by one thread.
                checkedCount[0]++;
                // A failed or unparsable check counts as unconfirmed, so the id stays pending and
                // is checked again on the next refresh.
                if (confirmed) {
                    confirmedTxIds.add(txId);
                }
                // Если все транзакции проверены
                if (checkedCount[0] >= totalToCheck) {
                    // Удаляем подтверждённые из списка pending
                    pendingTxIds.removeAll(confirmedTxIds);
                    // Если больше нет pending, сбрасываем сумму pending
                    if (pendingTxIds.isEmpty()) {
                        // Resetting the baseline and received amount here means the next send
                        // starts a new baseline.
                        pendingBalance = 0;
                        balanceBeforePending = 0;
                        receivedWhilePending = 0;
                    }
                    // Отображаем обновлённый баланс
                    double displayBalance = confirmedBalance - pendingBalance;
                    // Same clamp as elsewhere: if pendingBalance exceeds the confirmed balance,
                    // the available figure shows 0 instead of a negative number.
                    if (displayBalance < 0) displayBalance = 0;
                    final double finalDisplay = displayBalance;
                    final double finalPending = pendingBalance;
                    runOnUiThread(() -> {
                        balanceAmount.setText(String.format("%.4f", finalDisplay));
                        sendBalanceAmount.setText(String.format("%.4f", finalDisplay));
                        if (finalPending > 0) {
                            pendingBalanceAmount.setText(getTranslatedString("pending_balance") + ": " + String.format("%.4f", finalPending) + " SHIC");
                            pendingBalanceAmount.setVisibility(View.VISIBLE);
                        } else {
                            pendingBalanceAmount.setVisibility(View.GONE);
                        }
                        showLoading(false);
                        updateBalanceValue();
                    });
                }
            });
        }
    }
    
    /**
     * GETs /transaction/<txid> and reports to callback on the main thread whether it is confirmed.
     * Failure, empty body and parse errors all report false, so the counter in
     * checkPendingTxConfirmation still advances.
     */
    private void checkTxViaHttp(String txId, TxCheckCallback callback) {
        // Используем HTTP GET для проверки транзакции через Electrum API
        String txUrl = electrumApi + "/transaction/" + txId;
        
        Request httpRequest = new Request.Builder()
                .url(txUrl)
                .get()
                .build();
        
        httpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "TX check failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    // The toast and the result are both delivered on the main thread, matching the
                    // other outcomes.
                    callback.onResult(false);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    try {
                        // Простой парсинг JSON
                        // Ищем "confirmations":число или "height":число (height > 0 = confirmed)
                        boolean confirmed = false;
                        
                        // Ищем confirmations
                        if (responseBody.contains("\"confirmations\"")) {
                            // Reads the digits after the first "confirmations" key, skipping
                            // spaces; e.g. "confirmations": 3 gives confirmed, "confirmations":0
                            // does not. When this key exists, height is not consulted.
                            int confIndex = responseBody.indexOf("\"confirmations\"");
                            int colonIndex = responseBody.indexOf(":", confIndex);
                            if (colonIndex != -1) {
                                // Пропускаем пробелы
                                int start = colonIndex + 1;
                                while (start < responseBody.length() && responseBody.charAt(start) == ' ') start++;
                                // Читаем число
                                StringBuilder num = new StringBuilder();
                                // At most 15 characters are read; a value too large for int makes
                                // parseInt throw and the catch reports false.
                                for (int i = start; i < responseBody.length() && i < start + 15; i++) {
                                    char c = responseBody.charAt(i);
                                    if (Character.isDigit(c)) {
                                        num.append(c);
                                    } else {
                                        break;
                                    }
                                }
                                if (num.length() > 0) {
                                    int confirmations = Integer.parseInt(num.toString());
                                    confirmed = confirmations > 0;
                                }
                            }
                        } else if (responseBody.contains("\"height\"")) {
                            // Ищем height
                            int heightIndex = responseBody.indexOf("\"height\"");
                            // Height is read only when no confirmations key exists; e.g. "height":
                            // 812 counts as confirmed.
                            int colonIndex = responseBody.indexOf(":", heightIndex);
                            if (colonIndex != -1) {
                                int start = colonIndex + 1;
                                while (start < responseBody.length() && responseBody.charAt(start) == ' ') start++;
                                StringBuilder num = new StringBuilder();
                                for (int i = start; i < responseBody.length() && i < start + 15; i++) {
                                    char c = responseBody.charAt(i);
                                    // A minus sign is accepted so a negative height parses and
                                    // counts as unconfirmed, just as 0 does.
                                    if (Character.isDigit(c) || c == '-') {
                                        num.append(c);
                                    } else {
                                        break;
                                    }
                                }
                                if (num.length() > 0) {
                                    long height = Long.parseLong(num.toString());
                                    confirmed = height > 0;
                                }
                            }
                        }
                        
                        final boolean finalConfirmed = confirmed;
                        // If neither key is present, confirmed stays false and the transaction
                        // remains pending.
                        runOnUiThread(() -> callback.onResult(finalConfirmed));
                        
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, "TX parse error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            callback.onResult(false);
                        });
                    }
                } else {
                    runOnUiThread(() -> callback.onResult(false));
                }
            }
        });
    }
    
    /**
     * Shows confirmedBalance minus pending, clamped at zero, on the main and send labels and
     * toggles the pending line; it leaves the loading overlay untouched. Must run on the main
     * thread.
     */
    private void updateBalanceUI(double confirmedBalance, double pending) {
        double displayBalance = confirmedBalance - pending;
        if (displayBalance < 0) displayBalance = 0;
        
        balanceAmount.setText(String.format("%.4f", displayBalance));
        sendBalanceAmount.setText(String.format("%.4f", displayBalance));
        
        if (pending > 0) {
            pendingBalanceAmount.setText(getTranslatedString("pending_balance") + ": " + String.format("%.4f", pending) + " SHIC");
            pendingBalanceAmount.setVisibility(View.VISIBLE);
        } else {
            pendingBalanceAmount.setVisibility(View.GONE);
        }
    }
    
    /**
     * Same display as updateBalanceUI but also hides the loading overlay.
     */
    private void updateBalanceDisplay(double confirmedBalance, double pending) {
        double displayBalance = confirmedBalance - pending;
        if (displayBalance < 0) displayBalance = 0;
        
        balanceAmount.setText(String.format("%.4f", displayBalance));
        sendBalanceAmount.setText(String.format("%.4f", displayBalance));
        
        if (pending > 0) {
            pendingBalanceAmount.setText(getTranslatedString("pending_balance") + ": " + String.format("%.4f", pending) + " SHIC");
            pendingBalanceAmount.setVisibility(View.VISIBLE);
        } else {
            pendingBalanceAmount.setVisibility(View.GONE);
        }
        
        showLoading(false);
    }
    
    /**
     * Single-method callback used by checkTxViaHttp to hand back one confirmation result.
     */
    private interface TxCheckCallback {
        void onResult(boolean confirmed);
    }
    
    /**
     * Extracts result.balance from a node reply by string search and converts satoshis to coins;
     * any error or missing field yields 0, so an error reply shows a zero balance rather than
     * keeping the old one.
     */
    private double parseBalance(String json) {
        try {
            // An error field counts as an error only when it is not literally null, so replies
            // carrying "error":null still parse.
            if (json.contains("\"error\":") && !json.contains("\"error\":null")) {
                return 0;
            }
            int resultStart = json.indexOf("\"result\":");
            if (resultStart == -1) return 0;
            int balanceStart = json.indexOf("\"balance\":", resultStart);
            if (balanceStart == -1) return 0;
            // The key text "balance" with quotes and colon is 10 characters, so the substring
            // starts at the value.
            String balanceStr = json.substring(balanceStart + 10);
            // The value ends at the next comma, or at the closing brace when no comma follows.
            int balanceEnd = balanceStr.indexOf(",");
            if (balanceEnd == -1) balanceEnd = balanceStr.indexOf("}");
            if (balanceEnd > 0) {
                String value = balanceStr.substring(0, balanceEnd).trim();
                // Example: {"result":{"balance":250000000,"unconfirmed":0},"error":null} yields
                // "250000000", and dividing by one coin (100000000 satoshis) gives 2.5.
                return Double.parseDouble(value) / Coin.COIN.value;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    /**
     * Fetches Coinpaprika first and then LiveCoinWatch whether Coinpaprika succeeded or failed;
     * LiveCoinWatch replies arrive later, so a positive rate there replaces the Coinpaprika price
     * for that currency.
     */
    private void fetchPrice() {
        // Сначала пробуем Coinpaprika
        Request coinpaprikaRequest = new Request.Builder()
                .url(coinpaprikaApi)
                .get()
                .build();

        httpClient.newCall(coinpaprikaRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Fallback на LiveCoinWatch
                fetchFromLiveCoinWatch();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    try {
                        // Both parsers read the same quotes object; parseAllPrices covers USD as
                        // well, so USD is set even if parseUsdPrice finds nothing.
                        parseUsdPrice(responseBody);
                        parseAllPrices(responseBody);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                // Always fallback to LiveCoinWatch for other currencies
                fetchFromLiveCoinWatch();
            }
        });
    }
    
    /**
     * Stores quotes.USD.price from a Coinpaprika reply when present; any parse failure leaves the
     * old price.
     */
    private void parseUsdPrice(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            JSONObject quotes = json.optJSONObject("quotes");
            if (quotes != null) {
                JSONObject usd = quotes.optJSONObject("USD");
                if (usd != null) {
                    double price = usd.getDouble("price");
                    currencyPrices.put("USD", price);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }
    
    /**
     * Sends one POST per currency other than USD, five requests for the current list. Each reply
     * with a positive rate stores that price and refreshes the shown value.
     */
    private void fetchFromLiveCoinWatch() {
        // Fetch all non-USD currencies from LiveCoinWatch
        for (String currency : CURRENCIES) {
            if (currency.equals("USD")) continue; // USD comes from Coinpaprika
            
            try {
                JSONObject requestBody = new JSONObject();
                // The request names the target currency and coin code; the response's rate field
                // is read as the price of one coin in that currency.
                requestBody.put("currency", currency);
                requestBody.put("code", "SHIC");
                requestBody.put("meta", true);
                
                RequestBody body = RequestBody.create(
                    requestBody.toString(),
                    MediaType.parse("application/json; charset=utf-8")
                );
                
                Request request = new Request.Builder()
                    .url(livecoinwatchApi)
                    .addHeader("content-type", "application/json")
                    .addHeader("x-api-key", "YOUR_LIVECOINWATCH_API_KEY")
                    .post(body)
                    .build();
                
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Ignore errors
                    }
                    
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.body() != null) {
                            String responseBody = response.body().string();
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                // optDouble defaults to 0, and only positive rates are stored, so
                                // a missing or zero rate keeps the previous price.
                                double price = json.optDouble("rate", 0);
                                if (price > 0) {
                                    // currency is the loop variable captured by this callback, so
                                    // each reply updates its own entry.
                                    currencyPrices.put(currency, price);
                                }
                                runOnUiThread(() -> updateBalanceValue());
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Ignore
            }
        }
        // Runs before the POST replies arrive, refreshing the display with whatever prices are
        // already stored.
        runOnUiThread(() -> updateBalanceValue());
    }
    
    /**
     * Copies quotes.<code>.price for each supported currency found in a Coinpaprika reply;
     * currencies without a quote keep their old price, and any parse error stops the copying.
     */
    private void parseAllPrices(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            JSONObject quotes = json.optJSONObject("quotes");
            if (quotes != null) {
                for (String currency : CURRENCIES) {
                    JSONObject currencyData = quotes.optJSONObject(currency);
                    if (currencyData != null) {
                        double price = currencyData.getDouble("price");
                        currencyPrices.put(currency, price);
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }
    
    /**
     * Converts the full balance into the selected currency and posts the text; it can be called
     * from OkHttp threads, which is why the setText is handed to runOnUiThread.
     */
    private void updateBalanceValue() {
        if (balanceValue == null) return;
        
        Double priceDouble = currencyPrices.get(selectedCurrency);
        double price = priceDouble != null ? priceDouble : 0;
        storedPrice = price;
        
        // Find currency index for symbol
        int currencyIndex = 0;
        for (int i = 0; i < CURRENCIES.length; i++) {
            if (CURRENCIES[i].equals(selectedCurrency)) {
                currencyIndex = i;
                break;
            }
        }
        // Unknown currency codes keep index 0 and therefore the first symbol.
        String symbol = CURRENCY_SYMBOLS[currencyIndex];
        // Uses balance, not balance minus pending; e.g. 1000 coins at 0.00002 USD gives
        // "$0.02000000 USD" with eight decimals.
        double value = balance * price;
        
        // Display in the selected currency
        String valueStr = symbol + String.format("%.8f", value) + " " + selectedCurrency;
        
        runOnUiThread(() -> balanceValue.setText(valueStr));
    }
    
    /**
     * Returns quotes.<selectedCurrency>.price from a Coinpaprika reply, or 0 if missing or
     * unparsable.
     */
    private double parsePrice(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            JSONObject quotes = json.optJSONObject("quotes");
            if (quotes != null) {
                JSONObject currencyData = quotes.optJSONObject(selectedCurrency);
                if (currencyData != null) {
                    return currencyData.getDouble("price");
                }
            }
        } catch (Exception e) {
            // Ignore parse errors
        }
        return 0;
    }

    /**
     * Validates the send form and asks for confirmation; only the dialog's positive button moves
     * on to broadcasting.
     */
    private void sendTransaction() {
        String toAddress = inputSendAddress.getText() != null ? inputSendAddress.getText().toString().trim() : "";
        String amountStr = inputSendAmount.getText() != null ? inputSendAmount.getText().toString().trim() : "";
        // The 0.1 default applies only when getText returns null; an empty field gives "", which
        // fails parsing and shows the invalid amount message.
        String feeStr = inputSendFee.getText() != null ? inputSendFee.getText().toString().trim() : "0.1";

        if (toAddress.isEmpty()) {
            Toast.makeText(this, R.string.invalid_address, Toast.LENGTH_SHORT).show();
            return;
        }

        double amount, fee;
        try {
            // A bad fee also reports invalid_amount, since one catch covers both parses.
            amount = Double.parseDouble(amountStr);
            fee = Double.parseDouble(feeStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // Zero or negative values for either amount or fee are rejected.
        if (amount <= 0 || fee <= 0) {
            Toast.makeText(this, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // Compares with balance, the node's figure, not with balance minus pendingBalance shown on
        // screen; buildAndSignTransaction checks again against the actual unspent outputs.
        if (amount + fee > balance) {
            Toast.makeText(this, R.string.insufficient_funds, Toast.LENGTH_SHORT).show();
            return;
        }

        // Show confirmation
        String title = getTranslatedString("confirm_send");
        // The amount is formatted to 4 decimals before substitution, e.g. 1.5 becomes "1.5000".
        String message = getTranslatedString("confirm_send_message").replace("%1$s", String.format("%.4f", amount));
        
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getTranslatedString("yes"), (dialog, which) -> {
                    // Запоминаем баланс до отправки
                    if (pendingBalance == 0) {
                        // The baseline is taken only for the first send of a pending run, so later
                        // sends before confirmation keep comparing against the original balance.
                        balanceBeforePending = balance;
                        receivedWhilePending = 0;
                    }
                    broadcastTransaction(toAddress, amount, fee);
                })
                .setNegativeButton(getTranslatedString("no"), null)
                .show();
    }

    /**
     * Shows loading, GETs /unspent/<address> and passes the parsed outputs to
     * buildAndSignTransaction on the OkHttp thread; each failure shown hides the overlay and
     * toasts.
     */
    private void broadcastTransaction(String toAddress, double amount, double fee) {
        showLoading(true);

        // First, get UTXOs for the address
        String utxoUrl = electrumApi + "/unspent/" + walletAddressStr;
        Request utxoRequest = new Request.Builder()
                .url(utxoUrl)
                .get()
                .build();

        httpClient.newCall(utxoRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(MainActivity.this, "Failed to fetch UTXOs", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String utxoResponse = response.body().string();
                    try {
                        // Every listed output is returned and later spent as an input; no
                        // selection by amount happens here.
                        List<UTXO> utxos = parseUTXOs(utxoResponse, toAddress, amount, fee);
                        if (utxos.isEmpty()) {
                            runOnUiThread(() -> {
                                showLoading(false);
                                Toast.makeText(MainActivity.this, "No UTXOs available", Toast.LENGTH_SHORT).show();
                            });
                            return;
                        }
                        // Build and sign transaction
                        buildAndSignTransaction(utxos, toAddress, amount, fee);
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            showLoading(false);
                            Toast.makeText(MainActivity.this, "Error parsing UTXOs: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        showLoading(false);
                        Toast.makeText(MainActivity.this, "No response from server", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Scans the result array of an unspent-outputs reply and builds a UTXO for each object that
     * has txid, index and value. A parse exception keeps the entries read so far.
     */
    private List<UTXO> parseUTXOs(String response, String toAddress, double amount, double fee) {
        List<UTXO> utxos = new ArrayList<>();
        
        try {
            // Simple string-based JSON parsing
            if (response.contains("\"result\":")) {
                int start = response.indexOf("\"result\":[");
                if (start == -1) return utxos;
                
                // The key with quote and colon is 9 characters, so the substring starts at the
                // opening bracket.
                String resultArray = response.substring(start + 9);
                int pos = 0;
                
                while (pos < resultArray.length()) {
                    int objStart = resultArray.indexOf("{", pos);
                    if (objStart == -1) break;
                    
                    // Each object ends at the first closing brace after it, so the scan assumes
                    // flat objects.
                    int objEnd = resultArray.indexOf("}", objStart);
                    if (objEnd == -1) break;
                    
                    String utxoObj = resultArray.substring(objStart, objEnd + 1);
                    
                    String txid = extractJsonField(utxoObj, "txid");
                    String indexStr = extractJsonField(utxoObj, "index");
                    String valueStr = extractJsonField(utxoObj, "value");
                    String script = extractJsonField(utxoObj, "script");
                    
                    if (txid != null && indexStr != null && valueStr != null) {
                        int index = Integer.parseInt(indexStr);
                        // Values are read as satoshis, matching amountSats in
                        // buildAndSignTransaction; any fraction is truncated by the long cast.
                        long value = (long) Double.parseDouble(valueStr);
                        utxos.add(new UTXO(txid, index, value, script != null ? script : ""));
                    }
                    
                    // Advancing past this object's brace lets the next indexOf find the following
                    // entry.
                    pos = objEnd + 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return utxos;
    }

    /**
     * Returns the raw value of the first "field": occurrence, e.g. index from {"index": 1} is "1".
     * Strings are returned without quotes, objects and arrays give null, and a literal such as
     * null or true gives an empty string.
     */
    private String extractJsonField(String json, String field) {
        String pattern = "\"" + field + "\":";
        int start = json.indexOf(pattern);
        if (start == -1) return null;
        
        start += pattern.length();
        while (start < json.length() && (json.charAt(start) == ' ' || json.charAt(start) == '\t')) start++;
        
        if (start >= json.length()) return null;
        
        char firstChar = json.charAt(start);
        // String values end at the next quote, so escaped quotes inside a value are not handled.
        if (firstChar == '"') {
            // String value
            int end = json.indexOf("\"", start + 1);
            return json.substring(start + 1, end);
        } else if (firstChar == '{' || firstChar == '[') {
            // Object or array - not handled
            return null;
        } else {
            // Number
            int end = start;
            // Numbers are read as digits, dots and minus signs only, so exponent forms like 1e5
            // stop at the e.
            while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '.' || json.charAt(end) == '-')) {
                end++;
            }
            return json.substring(start, end);
        }
    }

    /**
     * Builds a version-2 transaction spending all given outputs: one output to the recipient, an
     * optional change output back to this address, and a legacy SIGHASH_ALL signature per input.
     * The fee is whatever input value is left over.
     */
    private void buildAndSignTransaction(List<UTXO> utxos, String toAddress, double amount, double fee) {
        // Coin amounts become satoshis with rounding, e.g. amount 1.5 gives 150000000 and fee 0.1
        // gives 10000000.
        long amountSats = Math.round(amount * Coin.COIN.value);
        long feeSats = Math.round(fee * Coin.COIN.value);
        
        // Calculate total input
        long totalInput = 0;
        for (UTXO utxo : utxos) {
            totalInput += utxo.value;
        }
        
        // This check uses the real input sum, so it can fail even after sendTransaction's check
        // against the cached balance passed.
        if (totalInput < amountSats + feeSats) {
            runOnUiThread(() -> {
                showLoading(false);
                Toast.makeText(this, R.string.insufficient_funds, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        
        // Build transaction using bitcoinj
        try {
            Transaction tx = new Transaction(SHIC_MAINNET);
            // Version 2 is set explicitly; the sighash below covers it, so it must be set before
            // signing.
            tx.setVersion(2);
            
            // Store UTXO scripts for signing
            List<Script> utxoScripts = new ArrayList<>();
            
            // Add inputs
            for (UTXO utxo : utxos) {
                Sha256Hash txHash = Sha256Hash.wrap(utxo.txid);
                // script may be empty; guard it
                byte[] rawScript = utxo.script.isEmpty() ? new byte[0] : Utils.HEX.decode(utxo.script);
                Script utxoScript = new Script(rawScript);
                utxoScripts.add(utxoScript);
                // The output script sits in the input's scriptSig only until the signing loop
                // replaces it.
                tx.addInput(txHash, utxo.index, utxoScript);
            }
            
            // Build P2PKH output script
            byte[] toHash = Base58.decodeChecked(toAddress);
            // decodeChecked verifies the 4-byte checksum, and the version byte must match this
            // network's pubkey-hash prefix, so other address types are rejected before building.
            if ((toHash[0] & 0xFF) != ShibaCoinParams.SHIC_PUBKEY_HASH) throw new AddressFormatException.WrongNetwork(toHash[0] & 0xFF);
            byte[] hash160 = new byte[20];
            System.arraycopy(toHash, 1, hash160, 0, 20);
            Script toScript = new ScriptBuilder()
                .op(ScriptOpCodes.OP_DUP)
                .op(ScriptOpCodes.OP_HASH160)
                .data(hash160)
                .op(ScriptOpCodes.OP_EQUALVERIFY)
                .op(ScriptOpCodes.OP_CHECKSIG)
                .build();
            
            // Example: inputs 200000000, amount 150000000, fee 10000000 give change 40000000,
            // which becomes a second output.
            long change = totalInput - amountSats - feeSats;
            Script changeScript = null;
            // Change at or below the library's dust threshold gets no output and is left to the
            // miner on top of the fee.
            if (change > Transaction.MIN_NONDUST_OUTPUT.value) {
                // Change script (P2PKH to our own address)
                byte[] fromHash = Base58.decode(walletAddressStr);
                byte[] fromHash160 = new byte[20];
                System.arraycopy(fromHash, 1, fromHash160, 0, 20);
                changeScript = new ScriptBuilder()
                    .op(ScriptOpCodes.OP_DUP)
                    .op(ScriptOpCodes.OP_HASH160)
                    .data(fromHash160)
                    .op(ScriptOpCodes.OP_EQUALVERIFY)
                    .op(ScriptOpCodes.OP_CHECKSIG)
                    .build();
            }
            
            // Add outputs
            tx.addOutput(Coin.valueOf(amountSats), toScript);
            // Output order is recipient first, change second, which the diagnostics toast below
            // relies on for out0 and out1.
            if (change > Transaction.MIN_NONDUST_OUTPUT.value) {
                tx.addOutput(Coin.valueOf(change), changeScript);
            }

            // Sign each input
            for (int i = 0; i < tx.getInputs().size(); i++) {
                // Inputs were added in the same order as utxoScripts, so index i pairs each input
                // with its own previous output script for the sighash.
                TransactionInput input = tx.getInput(i);
                Script utxoScript = utxoScripts.get(i);

                // Compute legacy sighash (SIGHASH_ALL)
                Sha256Hash sighash = tx.hashForSignature(i, utxoScript, Transaction.SigHash.ALL, false);

                // Sign
                ECKey.ECDSASignature signature = walletKey.sign(sighash);

                // Create scriptSig: <signature + hashtype> <pubkey>
                byte[] sigBytes = signature.encodeToDER();

                // The sighash type byte appended to the DER signature must match the SigHash
                // passed to hashForSignature.
                byte[] sigWithHashType = new byte[sigBytes.length + 1];
                System.arraycopy(sigBytes, 0, sigWithHashType, 0, sigBytes.length);
                sigWithHashType[sigBytes.length] = Transaction.SigHash.ALL.byteValue();

                // The scriptSig must carry the same public key bytes whose hash160 forms the
                // address, or the P2PKH check of the spent outputs fails.
                byte[] pubKeyBytes = walletKey.getPubKey();

                Script scriptSig = new ScriptBuilder()
                    .data(sigWithHashType)
                    .data(pubKeyBytes)
                    .build();

                // Inputs can be signed one by one because a legacy sighash for input i blanks the
                // other inputs' scripts.
                input.setScriptSig(scriptSig);
            }

            // Serialize to hex
            byte[] txBytes = tx.bitcoinSerialize();
            // The serialized bytes become lowercase hex, the format sent as the raw field to
            // /broadcast.
            String txHex = Utils.HEX.encode(txBytes);

            // Diagnostics toast
            String debug = "Tx hex len: " + txHex.length() +
                    ", in:" + tx.getInputs().size() +
                    ", out:" + tx.getOutputs().size() +
                    ", out0:" + tx.getOutput(0).getValue().longValue() +
                    ", out1:" + (tx.getOutputs().size() > 1 ? tx.getOutput(1).getValue().longValue() : 0L);
            // Toasts run on the main thread because this method runs on an OkHttp callback thread.
            runOnUiThread(() -> Toast.makeText(this, debug, Toast.LENGTH_SHORT).show());

            // Loading stays visible; broadcastTransactionHex hides it when the node answers.
            broadcastTransactionHex(txHex, amount, fee);
            
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                showLoading(false);
                Toast.makeText(this, "Error signing transaction: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Encodes value as 8 bytes, least significant first, e.g. 1 gives 01 followed by seven zero
     * bytes.
     */
    private byte[] longToBytesLE(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return result;
    }

    /**
     * Uses reflection on the library's private value fields; any reflection error is printed
     * before valueField.set runs, leaving the output unchanged.
     */
    private void setOutputValueDirectly(TransactionOutput output, long valueSats) {
        try {
            Field valueField = TransactionOutput.class.getDeclaredField("value");
            valueField.setAccessible(true);
            
            Field coinValueField = Coin.class.getDeclaredField("value");
            coinValueField.setAccessible(true);
            
            Coin newValue = Coin.valueOf(1);
            coinValueField.set(newValue, BigInteger.valueOf(valueSats));
            valueField.set(output, newValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs the raw hex to /broadcast. On success it records amount plus fee as pending, stores
     * the txid and refreshes the balance; otherwise it shows the node's error text.
     */
    private void broadcastTransactionHex(String txHex, double amount, double fee) {
        // Hex characters need no URL escaping, so the form body can be built by plain
        // concatenation.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/x-www-form-urlencoded"),
                "raw=" + txHex
        );

        Request request = new Request.Builder()
                .url(electrumApi + "/broadcast")
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(MainActivity.this, "Failed to broadcast transaction", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    try {
                        // A result that is present and not null counts as success even when an
                        // error key also appears.
                        if (responseBody.contains("\"result\":") && !responseBody.contains("\"result\":null")) {
                            // extractJsonField returns the quoted txid string; a non-string result
                            // yields a number text or an empty string that is still added to the
                            // list.
                            String txid = extractJsonField(responseBody, "result");
                            // Pending grows with each send, e.g. two sends of 10 with fee 0.1 hold
                            // 20.2 until confirmation.
                            pendingBalance += (amount + fee);
                            // Добавляем txid в список транзакций для отслеживания
                            pendingTxIds.add(txid);
                            final double finalPending = pendingBalance;
                            
                            // НЕ обновляем балансы сразу - показываем pending в заголовке
                            runOnUiThread(() -> {
                                showLoading(false);
                                Toast.makeText(MainActivity.this, "Transaction sent! TX: " + txid + " (pending: " + String.format("%.4f", finalPending) + ")", Toast.LENGTH_LONG).show();
                                resetSendForm();
                                showQrScreen();  // Переходим на главный экран
                                // With pendingBalance now positive and a txid listed, this refresh
                                // takes the fetchBalanceAndCheckTx path.
                                checkBalance();  // Обновляем баланс (покажет pending)
                            });
                        } else if (responseBody.contains("\"error\":")) {
                            // Parse error message
                            String errorMsg = "Unknown error";
                            int msgStart = responseBody.indexOf("\"message\":\"");
                            if (msgStart != -1) {
                                // The key with quote, colon and opening quote is 11 characters, so
                                // msgStart lands on the message text.
                                msgStart += 11;
                                int msgEnd = responseBody.indexOf("\"", msgStart);
                                if (msgEnd != -1) {
                                    errorMsg = responseBody.substring(msgStart, msgEnd);
                                }
                            }
                            final String finalErrorMsg = errorMsg;
                            runOnUiThread(() -> {
                                showLoading(false);
                                Toast.makeText(MainActivity.this, "Broadcast error: " + finalErrorMsg, Toast.LENGTH_LONG).show();
                            });
                        } else {
                            runOnUiThread(() -> {
                                showLoading(false);
                                // Shows the raw body when the reply has neither result nor error,
                                // to expose an unexpected server format.
                                Toast.makeText(MainActivity.this, "Unexpected response: " + responseBody, Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            showLoading(false);
                            Toast.makeText(MainActivity.this, "Error: " + e.getMessage() + " Response: " + responseBody, Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        showLoading(false);
                        Toast.makeText(MainActivity.this, "No response from server", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Launches the scanner at once if camera access is already granted; otherwise the permission
     * launcher's callback starts it after approval.
     */
    private void checkCameraPermissionAndScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchQRScanner();
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Configures a QR-only scan whose result goes to barcodeLauncher, which fills the address
     * field.
     */
    private void launchQRScanner() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("Scan recipient address");
        // Camera 0 is the first camera the device lists.
        options.setCameraId(0);
        options.setBeepEnabled(false);
        // Asks the scan library to keep an image of the scanned code.
        options.setBarcodeImageEnabled(true);
        options.setOrientationLocked(false);
        barcodeLauncher.launch(options);
    }

    /**
     * Restores the 0.1 fee default so the next send starts from the same value sendTransaction
     * falls back to.
     */
    private void resetSendForm() {
        inputSendAddress.setText("");
        inputSendAmount.setText("");
        inputSendFee.setText("0.1");
    }

    /**
     * Switches the key view between masked and plain display; the stored text is unchanged either
     * way.
     */
    private void togglePrivateKeyVisibility() {
        if (isPrivateKeyVisible) {
            privateKey.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            privateKey.setTransformationMethod(null);
        }
        isPrivateKeyVisible = !isPrivateKeyVisible;
    }

    /**
     * getText returns the underlying text, so the full WIF is copied even while the view is
     * masked.
     */
    private void copyPrivateKey() {
        String key = privateKey.getText() != null ? privateKey.getText().toString() : "";
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Private Key", key);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Touches a view, so callers on OkHttp threads wrap it in runOnUiThread.
     */
    private void showLoading(boolean show) {
        loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts non-overlapping matches of the pattern, which for the [a-z]+ style patterns means
     * runs of characters, not single characters.
     */
    private int countMatches(Pattern pattern, String str) {
        Matcher matcher = pattern.matcher(str);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Writes two lowercase hex digits per byte; Formatter treats a negative Byte as unsigned, so
     * -1 becomes "ff" and {0x0a, 0xff} becomes "0aff".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    // UTXO class
    private static class UTXO {
        /**
         * Describes one unspent output: txid hex, output index, value in satoshis and the previous
         * output script as hex, empty when the node sent none.
         */
        String txid;
        int index;
        long value;
        String script;

        UTXO(String txid, int index, long value, String script) {
            this.txid = txid;
            this.index = index;
            this.value = value;
            this.script = script;
        }
    }
}
