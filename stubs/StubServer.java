/*
 * Stand-in for the servers that MainActivity talks to and that can't be had here: the wallet node
 * (balance, unspent, broadcast, transaction), the Coinpaprika ticker and LiveCoinWatch's coins/single.
 * It runs on 127.0.0.1 in the same process as the tests or the launcher, which point the app at url().
 * The node keeps a small chain in memory: a broadcast transaction is checked (each input must spend a known
 * unspent output, with a signature that verifies) and waits until mine() confirms it in a block that also
 * pays a reward. The prices come from the table in prices (USD price and each currency's rate of SHIC).
 */
package com.calvalor.stubs;

import com.calvalor.app.ShibaCoinParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptPattern;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    public static final String TICKER = "/v1/tickers/shic-shibacoin";
    public static final String COINS_SINGLE = "/coins/single";
    private static final NetworkParameters PARAMS = ShibaCoinParams.get();

    /** USD price and each currency's rate of SHIC. */
    public final Map<String, Double> prices = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    private final Map<String, Integer> heights = new HashMap<>();
    private final Map<String, String> spentBy = new HashMap<>();
    private int height;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** Mines a block: confirms the waiting transactions and pays the reward to the address. */
    public synchronized void mine(String address, long rewardSats) {
        height++;
        for (String txid : transactions.keySet()) {
            heights.putIfAbsent(txid, height);
        }
        Transaction reward = new Transaction(PARAMS);
        reward.addInput(new TransactionInput(PARAMS, reward, new ScriptBuilder().number(height).build().getProgram()));
        reward.addOutput(Coin.valueOf(rewardSats), LegacyAddress.fromBase58(PARAMS, address));
        transactions.put(reward.getTxId().toString(), reward);
        heights.put(reward.getTxId().toString(), height);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            synchronized (this) {
                answer = answer(path, body);
            }
        } catch (RuntimeException | JSONException e) {
            answer = "{\"result\":null,\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, String body) throws JSONException {
        // Answers with quotes.USD.price alone and ignores any query such as quotes=, where the
        // Coinpaprika ticker returns the coin's full record with the quotes asked for.
        if (path.equals(TICKER)) {
            return "{\"quotes\":{\"USD\":{\"price\":" + price("USD") + "}}}";
        }
        if (path.equals(COINS_SINGLE)) {
            // Reads only code and currency from the body and ignores the HTTP method and headers,
            // unlike LiveCoinWatch, which takes POST requests with an x-api-key header and refuses
            // a missing or wrong key.
            JSONObject request = new JSONObject(body);
            if (!request.optString("code").equals("SHIC")) {
                throw new IllegalArgumentException("unknown coin " + request.optString("code"));
            }
            return "{\"rate\":" + price(request.optString("currency")) + "}";
        }
        String[] parts = path.split("/");
        switch (parts.length > 1 ? parts[1] : path) {
            case "balance":
                return "{\"result\":{\"balance\":" + balance(parts[2]) + "}}";
            case "unspent":
                return "{\"result\":[" + String.join(",", unspent(parts[2])) + "]}";
            case "transaction":
                return "{\"result\":{\"confirmations\":" + confirmations(parts[2]) + "}}";
            case "broadcast":
                return "{\"result\":\"" + broadcast(body.substring(body.indexOf("raw=") + 4)) + "\"}";
            default:
                throw new IllegalArgumentException("unknown call " + path);
        }
    }

    private double price(String currency) {
        Double price = prices.get(currency);
        if (price == null) {
            throw new IllegalArgumentException("no price in " + currency);
        }
        return price;
    }

    /** Sum of the address's confirmed outputs that no confirmed transaction spends. */
    private long balance(String address) {
        long balance = 0;
        for (TransactionOutput output : outputsOf(address)) {
            String spender = spentBy.get(key(output.getOutPointFor()));
            if (spender == null || !heights.containsKey(spender)) {
                balance += output.getValue().value;
            }
        }
        return balance;
    }

    /** The address's confirmed outputs that no transaction has spent yet. */
    private List<String> unspent(String address) {
        List<String> unspent = new ArrayList<>();
        for (TransactionOutput output : outputsOf(address)) {
            if (!spentBy.containsKey(key(output.getOutPointFor()))) {
                unspent.add("{\"txid\":\"" + output.getParentTransactionHash() + "\",\"index\":" + output.getIndex()
                        + ",\"value\":" + output.getValue().value
                        + ",\"script\":\"" + Utils.HEX.encode(output.getScriptBytes()) + "\"}");
            }
        }
        return unspent;
    }

    private List<TransactionOutput> outputsOf(String address) {
        LegacyAddress.fromBase58(PARAMS, address); // an address that isn't this coin's is an error answer
        List<TransactionOutput> outputs = new ArrayList<>();
        for (Transaction tx : transactions.values()) {
            if (heights.containsKey(tx.getTxId().toString())) {
                for (TransactionOutput output : tx.getOutputs()) {
                    if (address.equals(addressOf(output))) {
                        outputs.add(output);
                    }
                }
            }
        }
        return outputs;
    }

    private int confirmations(String txid) {
        if (!transactions.containsKey(txid)) {
            throw new IllegalArgumentException("unknown transaction " + txid);
        }
        Integer confirmedAt = heights.get(txid);
        return confirmedAt == null ? 0 : height - confirmedAt + 1;
    }

    /** Checks each input against the output it spends, then keeps the transaction unconfirmed. */
    private String broadcast(String raw) {
        Transaction tx = new Transaction(PARAMS, Utils.HEX.decode(raw));
        for (int i = 0; i < tx.getInputs().size(); i++) {
            TransactionInput input = tx.getInput(i);
            String key = key(input.getOutpoint());
            Transaction parent = transactions.get(input.getOutpoint().getHash().toString());
            if (parent == null || input.getOutpoint().getIndex() >= parent.getOutputs().size() || spentBy.containsKey(key)) {
                throw new IllegalArgumentException("input " + i + " spends no unspent output");
            }
            TransactionOutput spent = parent.getOutput(input.getOutpoint().getIndex());
            input.getScriptSig().correctlySpends(tx, i, null, spent.getValue(), spent.getScriptPubKey(), Script.ALL_VERIFY_FLAGS);
        }
        String txid = tx.getTxId().toString();
        for (TransactionInput input : tx.getInputs()) {
            spentBy.put(key(input.getOutpoint()), txid);
        }
        transactions.put(txid, tx);
        return txid;
    }

    private static String key(TransactionOutPoint outpoint) {
        return outpoint.getHash() + ":" + outpoint.getIndex();
    }

    private static String addressOf(TransactionOutput output) {
        Script script = output.getScriptPubKey();
        return ScriptPattern.isP2PKH(script)
                ? LegacyAddress.fromPubKeyHash(PARAMS, ScriptPattern.extractHashFromP2PKH(script)).toString()
                : null;
    }
}
