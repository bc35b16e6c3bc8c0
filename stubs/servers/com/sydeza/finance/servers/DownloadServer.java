// Replacement for the app's download server, which can't be had: it serves, on 127.0.0.1 and a
// free port, /downloads/quotes.php?currencies=AAABBB,... (each quote computed from the rate table
// held here), /downloads/sms_providers.json (the SMS provider catalogue) and /downloads/sale.json
// (the offer). The app is pointed at it by the system property com.sydeza.finance.downloadServer.
package com.sydeza.finance.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadServer {

    private final HttpServer mServer;
    /** Units of each currency per one unit of a common reference currency. */
    private final Map<String, Double> mRates = new ConcurrentHashMap<>();
    /** The catalogue and the offer, by file name, as JSON text. */
    private final Map<String, String> mFiles = new ConcurrentHashMap<>();

    public DownloadServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/downloads/", this::handle);
        mServer.start();
    }

    /** The base URL for com.sydeza.finance.downloadServer. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Sets how many units of the currency one unit of the reference currency buys. */
    public void setRate(String code, double unitsPerReference) {
        mRates.put(code.toUpperCase(), unitsPerReference);
    }

    /** Serves a file: "sms_providers.json" or "sale.json". */
    public void setFile(String name, String json) {
        mFiles.put(name, json);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
        String body;
        if (name.equals("quotes.php"))
            body = quotes(exchange.getRequestURI().getQuery());
        else
            body = mFiles.get(name);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * One line "AAABBB,rate" per requested pair, in request order, where rate is the units of BBB
     * per one AAA. A pair that is not two codes of the table gets 0.
     */
    private String quotes(String query) {
        String list = query != null && query.startsWith("currencies=") ? query.substring("currencies=".length()) : "";
        StringBuilder out = new StringBuilder();
        for (String pair : list.split(",")) {
            Double from = pair.length() == 6 ? mRates.get(pair.substring(0, 3).toUpperCase()) : null;
            Double to = pair.length() == 6 ? mRates.get(pair.substring(3).toUpperCase()) : null;
            double rate = from != null && to != null ? to / from : 0;
            out.append(pair).append(',').append(rate).append('\n');
        }
        return out.toString();
    }
}
