/*
 * Stands in for the payments back end that cannot be had here: the SOAP web service
 * <base>AppService.asmx (the NPWA_* methods the app calls) and the AEPS handler
 * <base>AEPS1Service.ashx (Method 1, 2, 3, 4, 7, 8, 9 and 101). A JDK HTTP server on 127.0.0.1;
 * its state lives in memory, seeded from seed.json beside this file (a class-path resource), and
 * every answer is computed from the request and that state.
 *
 * Test-facing API:
 *   BackendServer.start(port)    starts on 127.0.0.1 (port 0 picks a free one); stop() ends it
 *   baseUrl()                    "http://127.0.0.1:<port>/", the host's URL extra
 *   sessionId(), accessKey()     the seeded session (the sesionkey and accesskey extras)
 *   records(kind)                what was done, oldest first, as report rows; kind is "UB" (bill
 *                                payments, OU 0 and 1), "WALLET", "AEPS" or "SETTLEMENT"
 *   agent(), kycImages()         the agent profile (KYCST "1" = KYC done) and KYC images received
 *   ownAccounts()                the agent's settlement accounts (BKID, BKNM, BANKID, ACNO, IFSC)
 *   walletBalance(), aepsBalance()   balances the transactions move
 *   otp(mobile)                  the last wallet-transfer OTP sent to that mobile number
 * Report filters: ST 1 Success, 2 Pending, 3 Failed, 0 or empty all; TT 2 withdrawal,
 * 3 balance enquiry, 4 mini statement, 0 or empty all; dates d/M/yyyy, both ends included.
 * Alone: java -cp <test class path> backend.BackendServer [port]   (prints the base URL)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class BackendServer {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d/M/yyyy");
    private static final DateTimeFormatter BILL_DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** One thing done: its report row (the fields the report screens read) and internal facts. */
    private static final class Rec {
        final String kind;
        final LocalDateTime at = LocalDateTime.now();
        final String status;
        final Map<String, String> row = new LinkedHashMap<>();
        final Map<String, String> x = new HashMap<>();

        Rec(String kind, String status) {
            this.kind = kind;
            this.status = status;
        }
    }

    /** A refused request; its message goes back as STMSG (STCODE 1) or as the AEPS Error. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message, null, false, false);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Map<String, Object> seed;
    private final String seedSession;
    private final String seedKey;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> agent = new LinkedHashMap<>();
    private final Map<String, byte[]> kyc = new LinkedHashMap<>();
    private final List<Map<String, String>> accounts = new ArrayList<>();
    private final List<Rec> recs = new ArrayList<>();
    /** Bills with amount options (by REQID) and wallet OTPs (by REFNO) awaiting their next step. */
    private final Map<String, Map<String, String>> pending = new HashMap<>();
    /** Amounts saved by NPWA_UBSaveOptionAmount, by biller and customer, for the next payment. */
    private final Map<String, Double> chosen = new HashMap<>();
    private final Map<String, Double> customers = new HashMap<>();
    /** The last OTP texted to each mobile number. */
    private final Map<String, String> texts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private double wallet;
    private double aeps;
    private long seq = 100000;

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        // All state starts from seed.json on every start and lives only in memory. Payments, KYC
        // changes and balances are gone once the process ends, and no external system is
        // contacted.
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("backend/seed.json is not on the class path");
            seed = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        seedSession = str(map(seed.get("session")).get("id"));
        seedKey = str(map(seed.get("session")).get("key"));
        sessions.put(seedSession, seedKey);
        map(seed.get("agent")).forEach((k, v) -> agent.put(k, str(v)));
        for (Object o : list(seed.get("ownAccounts"))) {
            Map<String, Object> a = map(o);
            addAccount(settlementBank(str(a.get("BankID"))), str(a.get("ACNO")), str(a.get("IFSC")));
        }
        wallet = num(seed.get("walletBalance"));
        aeps = num(seed.get("aepsBalance"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    public String sessionId() {
        return seedSession;
    }

    public String accessKey() {
        return seedKey;
    }

    public synchronized List<Map<String, String>> records(String kind) {
        return recs.stream().filter(r -> r.kind.equals(kind)).map(r -> new LinkedHashMap<>(r.row))
                .collect(Collectors.toList());
    }

    public synchronized Map<String, String> agent() {
        return new LinkedHashMap<>(agent);
    }

    public synchronized Map<String, byte[]> kycImages() {
        return new LinkedHashMap<>(kyc);
    }

    public synchronized List<Map<String, String>> ownAccounts() {
        return accounts.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    public synchronized double walletBalance() {
        return wallet;
    }

    public synchronized double aepsBalance() {
        return aeps;
    }

    public synchronized String otp(String mobile) {
        return texts.get(mobile);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String out = "Not found";
            String type = "text/plain; charset=utf-8";
            int code = 200;
            synchronized (this) {
                try {
                    if (path.endsWith("/AppService.asmx")) {
                        out = soap(body);
                        type = "application/soap+xml; charset=utf-8";
                    } else if (path.endsWith("/AEPS1Service.ashx")) {
                        out = aepsService(ex.getRequestURI().getRawQuery(), body);
                    } else {
                        code = 404;
                    }
                } catch (RuntimeException e) {
                    code = 500;
                    out = "Server error: " + e;
                }
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private String soap(String envelope) {
        Matcher m = Pattern.compile("<(?:\\w+:)?Body>\\s*<(\\w+)").matcher(envelope);
        String method = m.find() ? m.group(1) : "";
        String sid = tag(envelope, "SessionID");
        String req = URLDecoder.decode(tag(envelope, "sRequest"), StandardCharsets.UTF_8);
        Map<String, Object> resp;
        // Only the seeded session is accepted, because no method here opens a new one. After
        // NPWA_SessionClose removes it, every call gets STCODE 2 until the server is restarted.
        if (sid.isEmpty() || !tag(envelope, "AccessKey").equals(sessions.get(sid))) {
            resp = reply(2, "Session expired or invalid. Please sign in again.");
        } else {
            try {
                resp = call(method, sid, req);
            } catch (Refused r) {
                resp = reply(1, r.getMessage());
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
                + Json.write(Map.of("WARESP", resp)) + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
    }

    private Map<String, Object> call(String method, String sid, String q) {
        switch (method) {
            case "NPWA_GetAppMenu":
                return ok("Menu rights", "MRIGHTS", str(seed.get("rights")));
            case "NPWA_SessionClose":
                sessions.remove(sid);
                return ok("Session closed");
            case "NPWA_GetServiceTypeList":
                return serviceTypes(ou(q));
            case "NPWA_GetServiceList":
                return serviceList(ou(q));
            case "NPWA_GetServiceLogo":
                return ok(Map.of("LOGO", logo(str(service(tag(q, "SID")).get("COLOR")))));
            case "NPWA_UBGetFieldList":
                return fieldList(service(tag(q, "SID")));
            case "NPWA_UBGetMasterList":
                return ok(masterList(tag(q, "FID")));
            case "NPWA_UBBillVerify":
                return verify(service(tag(q, "SID")), tag(q, "DATA"));
            case "NPWA_UBSaveOptionAmount":
                return saveOptions(tag(q, "REQID"), tag(q, "AMTLST"));
            case "NPWA_UBBillPayment":
                return pay(service(tag(q, "SID")), tag(q, "DATA"));
            case "NPWA_UBTransactionRep":
                return report("UB", q, r -> (tag(q, "SERCODE").isEmpty() || r.x.get("SERCODE").equals(tag(q, "SERCODE")))
                        && (tag(q, "OU").isEmpty() || r.x.get("OU").equals(tag(q, "OU"))));
            case "NPWA_UBTrnRecData":
                return billReceipt(find("UB", "TRNNO", tag(q, "TNO")));
            case "NPWA_EPPWSendOTP":
                return sendOtp(tag(q, "CMOBNO"), tag(q, "AMT"));
            case "NPWA_EPPWSendMoney":
                return sendMoney(tag(q, "CMOBNO"), tag(q, "AMT"), tag(q, "OTP"), tag(q, "REFNO"));
            case "NPWA_EPPWTransactionRep":
                return report("WALLET", q, r -> tag(q, "CMOBNO").isEmpty() || r.row.get("CMOBNO").equals(tag(q, "CMOBNO")));
            case "NPWA_AEPSFundSettlementRep":
                return report("SETTLEMENT", q, r -> true);
            case "NPWA_GetAgentBankList":
                return agentBanks();
            case "NPWA_AEPSTransactionRep":
                return report("AEPS", q, r -> (tag(q, "UIDVID").isEmpty() || r.x.get("UID").endsWith(tag(q, "UIDVID")))
                        && (tag(q, "CMOBNO").isEmpty() || r.row.get("CMOBNO").equals(tag(q, "CMOBNO")))
                        && (all(tag(q, "TT")) || r.x.get("METHOD").equals(tag(q, "TT"))));
            case "NPWA_AEPSTrnRecData":
                return ok(new LinkedHashMap<>(find("AEPS", "TRNID", tag(q, "TID")).row));
            case "NPWA_GetAgentInfo":
                return ok(new LinkedHashMap<>(agent));
            case "NPWA_UpdateAgentInfo":
                return updateAgent(q);
            default:
                throw new Refused("Unknown method " + method);
        }
    }

    // ---- Billers ----

    private Map<String, Object> serviceTypes(String ou) {
        List<Object> types = new ArrayList<>();
        for (Object o : list(seed.get("serviceTypes"))) {
            Map<String, Object> t = map(o);
            if (str(t.get("OU")).equals(ou)) types.add(Map.of("SERTYPEID", t.get("SERTYPEID"), "SERTYPENAME", t.get("SERTYPENAME")));
        }
        if (types.isEmpty()) throw new Refused("No service type found");
        return ok(types);
    }

    private Map<String, Object> serviceList(String ou) {
        List<Object> rows = new ArrayList<>();
        for (Object o : list(seed.get("services"))) {
            Map<String, Object> s = map(o);
            if (!str(s.get("OU")).equals(ou)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : new String[]{"SERID", "OPRID", "SERMODE", "SERNAME", "SERTYPE", "SERCODE", "REM", "UB"}) row.put(k, s.get(k));
            rows.add(row);
        }
        if (rows.isEmpty()) throw new Refused("No biller found");
        return ok(rows);
    }

    private Map<String, Object> service(String sid) {
        for (Object o : list(seed.get("services"))) {
            if (str(map(o).get("SERID")).equals(sid)) return map(o);
        }
        throw new Refused("Biller " + sid + " not found");
    }

    private Map<String, Object> fieldList(Map<String, Object> svc) {
        List<Object> fields = new ArrayList<>();
        for (Object f : list(svc.get("fields"))) fields.add(new LinkedHashMap<>(map(f)));
        return ok(fields, "ISVBE", svc.get("ISVBE"));
    }

    private List<Object> masterList(String fid) {
        Object l = map(seed.get("masterLists")).get(fid);
        if (l == null) throw new Refused("No list for field " + fid);
        return list(l);
    }

    /** Checks the "FLDID|value$FLDID|value" data against the biller's fields; gives id -> value. */
    private Map<String, String> fieldValues(Map<String, Object> svc, String data) {
        Map<String, String> got = new HashMap<>();
        for (String part : data.split("\\$")) {
            int bar = part.indexOf('|');
            if (bar > 0) got.put(part.substring(0, bar), part.substring(bar + 1).trim());
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Object o : list(svc.get("fields"))) {
            Map<String, Object> f = map(o);
            String id = str(f.get("FLDID"));
            String name = str(f.get("FLDNAME"));
            String v = got.getOrDefault(id, "");
            values.put(id, v);
            if (str(f.get("ISAF")).equals("1")) continue;
            boolean required = str(f.get("ISMND")).equals("1") || str(f.get("ISPF")).equals("1");
            if (str(f.get("FLDTYPE")).equalsIgnoreCase("master") || str(f.get("FLDTYPE")).equalsIgnoreCase("choice")) {
                if (v.isEmpty() && required) throw new Refused("Please select " + name);
                if (!v.isEmpty() && masterList(id).stream().noneMatch(e -> str(map(e).get("VF")).equals(v))) {
                    throw new Refused("Invalid " + name);
                }
            } else {
                if (v.isEmpty() && required) throw new Refused("Please enter " + name);
                if (str(f.get("FLDTYPE")).equalsIgnoreCase("Numeric") && !v.matches("\\d*")) throw new Refused(name + " must be numeric");
                if (v.length() > num(f.get("MAXLEN"))) throw new Refused(name + " is longer than " + str(f.get("MAXLEN")) + " characters");
            }
        }
        return values;
    }

    /** The customer a bill belongs to: the values of the biller's key (ISPF) fields. */
    private String customerKey(Map<String, Object> svc, Map<String, String> values) {
        List<String> key = new ArrayList<>();
        for (Object o : list(svc.get("fields"))) {
            if (str(map(o).get("ISPF")).equals("1")) key.add(values.get(str(map(o).get("FLDID"))));
        }
        return String.join("-", key);
    }

    /** This month's bill, derived from biller and customer; BAMT is what is still unpaid. */
    private Map<String, String> bill(Map<String, Object> svc, String key) {
        // The bill is computed rather than fetched from a biller. h is the hash of "SERID|key"
        // folded into 0..999999, and it picks the customer name and bill number. The full amount
        // is 150 + h % 4850, so it runs from 150 to 4999; for example, h = 12345 gives 150 + 2645
        // = 2795.
        int h = Math.floorMod((svc.get("SERID") + "|" + key).hashCode(), 1_000_000);
        // The bill date is the 5th of this month, or the 5th of last month if today is before the
        // 5th. Only successful UB records made since then are subtracted as paid.
        LocalDate billDate = LocalDate.now().withDayOfMonth(5);
        if (billDate.isAfter(LocalDate.now())) billDate = billDate.minusMonths(1);
        LocalDateTime since = billDate.atStartOfDay();
        double paid = recs.stream().filter(r -> r.kind.equals("UB") && r.status.equals("1") && !r.at.isBefore(since)
                && r.x.get("SERID").equals(svc.get("SERID")) && r.x.get("KEY").equals(key))
                .mapToDouble(r -> Double.parseDouble(r.row.get("AMT"))).sum();
        List<Object> names = list(seed.get("customerNames"));
        Map<String, String> b = new LinkedHashMap<>();
        b.put("Biller-Name", str(svc.get("SERNAME")));
        b.put("Customer-Name", str(names.get(h % names.size())));
        b.put("Bill-Date", billDate.format(BILL_DAY));
        b.put("Bill-Period", billDate.minusMonths(1).format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)));
        b.put("Bill-Number", String.format("BN%06d", h));
        b.put("DueDate", billDate.plusDays(15).format(BILL_DAY));
        b.put("BAMT", money(Math.max(0, 150 + h % 4850 - paid)));
        return b;
    }

    private Map<String, Object> verify(Map<String, Object> svc, String data) {
        if (!str(svc.get("ISVBE")).equals("1")) throw new Refused("Bill fetch is not offered for " + svc.get("SERNAME"));
        String key = customerKey(svc, fieldValues(svc, data));
        Map<String, String> bill = bill(svc, key);
        double due = Double.parseDouble(bill.get("BAMT"));
        if (due <= 0) throw new Refused("No bill due for " + key);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("BILLRESP", bill);
        if (svc.get("amountOptions") != null) {
            List<Object> options = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (Object o : list(svc.get("amountOptions"))) {
                String v = money(Math.ceil(due * num(map(o).get("PCT")) / 100));
                options.add(Map.of("AMTNM", map(o).get("AMTNM"), "AMTVAL", v));
                values.add(v);
            }
            String reqId = "RQ" + next();
            pending.put(reqId, Map.of("SERID", str(svc.get("SERID")), "KEY", key, "AMOUNTS", String.join(",", values)));
            msg.put("AMTOPT", options);
            msg.put("REQID", reqId);
        }
        return ok(msg);
    }

    private Map<String, Object> saveOptions(String reqId, String amounts) {
        Map<String, String> p = pending.get(reqId);
        if (p == null || p.get("AMOUNTS") == null) throw new Refused("Bill request " + reqId + " not found; verify the bill again");
        double sum = 0;
        for (String a : amounts.split(",")) {
            double v = amount(a);
            if (List.of(p.get("AMOUNTS").split(",")).stream().noneMatch(o -> Double.parseDouble(o) == v)) {
                throw new Refused("Amount " + a + " is not offered for this bill");
            }
            sum += v;
        }
        chosen.put(p.get("SERID") + "|" + p.get("KEY"), sum);
        pending.remove(reqId);
        return ok("Amount " + money(sum) + " saved");
    }

    private Map<String, Object> pay(Map<String, Object> svc, String data) {
        Map<String, String> values = fieldValues(svc, data);
        String key = customerKey(svc, values);
        String field = "";
        for (Object o : list(svc.get("fields"))) {
            if (str(map(o).get("ISAF")).equals("1")) field = values.get(str(map(o).get("FLDID")));
        }
        Double saved = chosen.remove(svc.get("SERID") + "|" + key);
        double amt = saved != null ? saved : amount(field);
        Map<String, String> bill = bill(svc, key);
        if (str(svc.get("ISVBE")).equals("1") && amt > Double.parseDouble(bill.get("BAMT"))) {
            throw new Refused("Amount exceeds the bill due of Rs " + bill.get("BAMT"));
        }
        boolean funded = amt <= wallet;
        Rec r = record("UB", funded ? "1" : "3");
        String no = "UB" + seq;
        r.row.put("TRNNO", no);
        r.row.put("TRNDATE", r.at.format(STAMP));
        r.row.put("SERID", str(svc.get("SERID")));
        r.row.put("PROID", str(svc.get("OPRID")));
        r.row.put("SERNAME", str(svc.get("SERNAME")));
        r.row.put("SERTYPE", str(svc.get("SERTYPE")));
        r.row.put("CUSTNO", key);
        r.row.put("AMT", money(amt));
        // The operator reference comes from rrn(), built from today's date and this server's
        // sequence, not from any biller. A failed payment keeps it empty.
        r.row.put("OPRID", funded ? rrn() : "");
        r.row.put("STTDSC", statusName(r.status));
        r.row.put("STTMSG", funded ? "Bill paid" : "Insufficient wallet balance");
        r.x.putAll(bill);
        r.x.put("SERID", str(svc.get("SERID")));
        r.x.put("KEY", key);
        r.x.put("OU", str(svc.get("OU")));
        r.x.put("SERCODE", str(svc.get("SERCODE")));
        if (!funded) throw new Refused("Payment failed: insufficient wallet balance (Rs " + money(wallet) + ")");
        wallet -= amt;
        return ok("Payment of Rs " + money(amt) + " to " + svc.get("SERNAME") + " for " + key + " successful. Txn No " + no);
    }

    private Map<String, Object> billReceipt(Rec r) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("FRNM", agent.get("FRNM"));
        m.put("TRDT", r.row.get("TRNDATE"));
        m.put("BLNM", r.row.get("SERNAME"));
        m.put("BLID", r.row.get("PROID"));
        m.put("TRID", r.row.get("TRNNO"));
        m.put("TRMD", "Cash");
        m.put("CSNM", r.x.get("Customer-Name"));
        m.put("BLPR", r.x.get("Bill-Period"));
        m.put("BLNO", r.x.get("Bill-Number"));
        m.put("BLDT", r.x.get("Bill-Date"));
        m.put("DUDT", r.x.get("DueDate"));
        m.put("INCH", "AGT");
        m.put("APNO", r.row.get("OPRID"));
        m.put("TRST", r.row.get("STTDSC"));
        m.put("RFMN", agent.get("MOBNO"));
        return ok(m);
    }

    // ---- Wallet transfer ----

    private Map<String, Object> sendOtp(String mobile, String amt) {
        if (!mobile.matches("\\d{10}")) throw new Refused("Enter a valid 10 digit mobile number");
        double a = amount(amt);
        if (a > wallet) throw new Refused("Insufficient wallet balance (Rs " + money(wallet) + ")");
        String ref = "RF" + next();
        Map<String, String> p = new HashMap<>();
        p.put("CMOBNO", mobile);
        p.put("AMT", money(a));
        p.put("OTP", String.format("%06d", random.nextInt(1_000_000)));
        p.put("AT", LocalDateTime.now().toString());
        pending.put(ref, p);
        // Nothing is sent to the phone; the code is only stored, and tests read it back through
        // otp(). sendMoney then needs the same REFNO, mobile and amount within 10 minutes.
        texts.put(mobile, p.get("OTP"));
        return ok("OTP sent to " + mask(mobile), "REFNO", ref);
    }

    private Map<String, Object> sendMoney(String mobile, String amt, String otp, String ref) {
        Map<String, String> p = pending.get(ref);
        if (p == null || p.get("OTP") == null) throw new Refused("Unknown reference; request a new OTP");
        if (LocalDateTime.parse(p.get("AT")).plusMinutes(10).isBefore(LocalDateTime.now())) throw new Refused("OTP expired; request a new OTP");
        if (!p.get("CMOBNO").equals(mobile) || !p.get("AMT").equals(money(amount(amt)))) {
            throw new Refused("Mobile number or amount differ from the OTP request");
        }
        if (!p.get("OTP").equals(otp.trim())) throw new Refused("Invalid OTP");
        pending.remove(ref);
        double a = amount(amt);
        boolean funded = a <= wallet;
        Rec r = record("WALLET", funded ? "1" : "3");
        r.row.put("TRNID", "WT" + seq);
        r.row.put("TRNDATE", r.at.format(STAMP));
        r.row.put("CMOBNO", mobile);
        r.row.put("AMT", money(a));
        r.row.put("BRNO", funded ? rrn() : "");
        r.row.put("STATUS", statusName(r.status));
        r.row.put("STATUSMSG", funded ? "Money sent" : "Insufficient wallet balance");
        if (!funded) throw new Refused("Transfer failed: insufficient wallet balance (Rs " + money(wallet) + ")");
        // The transfer only lowers this server's wallet figure; no money reaches any wallet behind
        // the mobile number.
        wallet -= a;
        return ok("Rs " + money(a) + " sent to " + mask(mobile) + ". Txn ID " + r.row.get("TRNID"));
    }

    // ---- Agent, own accounts, settlement ----

    private Map<String, Object> agentBanks() {
        if (accounts.isEmpty()) throw new Refused("No bank account added yet");
        List<Object> l = new ArrayList<>();
        for (Map<String, String> a : accounts) {
            l.add(Map.of("BKID", Integer.parseInt(a.get("BKID")), "BKNM", a.get("BKNM") + " A/c " + mask(a.get("ACNO"))));
        }
        return ok(l);
    }

    private Map<String, Object> updateAgent(String q) {
        if (agent.get("KYCST").equals("1")) throw new Refused("KYC is complete; the profile can no longer be changed");
        String name = tag(q, "AGTNM").trim();
        if (name.isEmpty()) throw new Refused("Please enter the agent name");
        if (!tag(q, "STTID").matches("[1-9]\\d*")) throw new Refused("Please select a state");
        if (!tag(q, "PINCD").matches("(\\d{6})?")) throw new Refused("Pin code must be 6 digits");
        String pan = tag(q, "PANNO").trim().toUpperCase(Locale.ROOT);
        if (!pan.matches("([A-Z]{5}\\d{4}[A-Z])?")) throw new Refused("Invalid PAN number");
        if (!tag(q, "ADRNO").matches("(\\d{12})?")) throw new Refused("Aadhaar number must be 12 digits");
        for (String t : new String[]{"PANIF", "ADRFRTIF", "ADRBCKIF", "SHPIF"}) {
            if (tag(q, t).isBlank()) continue;
            try {
                kyc.put(t, Base64.getMimeDecoder().decode(tag(q, t).trim()));
            } catch (IllegalArgumentException e) {
                throw new Refused("Image " + t + " is not valid Base64");
            }
        }
        agent.put("AGTNM", name);
        agent.put("ADD", tag(q, "ADD"));
        agent.put("STTID", tag(q, "STTID"));
        agent.put("CITY", tag(q, "CITY"));
        agent.put("PINCD", tag(q, "PINCD"));
        agent.put("PANNO", pan);
        agent.put("ADRNO", tag(q, "ADRNO"));
        List<String> missing = new ArrayList<>();
        if (pan.isEmpty()) missing.add("PAN number");
        if (agent.get("ADRNO").isEmpty()) missing.add("Aadhaar number");
        String[][] images = {{"PANIF", "PAN"}, {"ADRFRTIF", "Aadhaar front"}, {"ADRBCKIF", "Aadhaar back"}, {"SHPIF", "shop"}};
        for (String[] i : images) if (!kyc.containsKey(i[0])) missing.add(i[1] + " image");
        agent.put("KYCST", missing.isEmpty() ? "1" : "0");
        agent.put("KYCSTMSG", missing.isEmpty() ? "KYC completed" : "KYC pending: " + String.join(", ", missing));
        return ok("Profile updated. " + agent.get("KYCSTMSG"));
    }

    private Map<String, String> settlementBank(String bankId) {
        for (Object o : list(seed.get("settlementBanks"))) {
            if (str(map(o).get("BankID")).equals(bankId)) return Map.of("BankID", bankId, "BankName", str(map(o).get("BankName")));
        }
        throw new Refused("Please select a bank from the list");
    }

    private String addAccount(Map<String, String> bank, String acno, String ifsc) {
        if (!acno.matches("\\d{9,18}")) throw new Refused("Account number must be 9 to 18 digits");
        if (!ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}")) throw new Refused("Invalid IFSC code");
        for (Map<String, String> a : accounts) {
            if (a.get("BANKID").equals(bank.get("BankID")) && a.get("ACNO").equals(acno)) throw new Refused("This account is already added");
        }
        Map<String, String> a = new LinkedHashMap<>();
        a.put("BKID", String.valueOf(accounts.size() + 1));
        a.put("BKNM", bank.get("BankName"));
        a.put("BANKID", bank.get("BankID"));
        a.put("ACNO", acno);
        a.put("IFSC", ifsc);
        accounts.add(a);
        return "Bank account " + mask(acno) + " with " + bank.get("BankName") + " added successfully";
    }

    private String settle(Map<String, Object> req, boolean commit) {
        Map<String, String> acct = accounts.stream().filter(a -> a.get("BKID").equals(str(req.get("BKID")))).findFirst()
                .orElseThrow(() -> new Refused("Please select a registered bank account"));
        double amt = amount(str(req.get("SAMT")));
        Object mode = map(seed.get("paymentModes")).get(str(req.get("TRMD")));
        if (mode == null) throw new Refused("Please select a payment mode");
        double charge = num(map(mode).get("charge"));
        boolean funded = amt + charge <= aeps;
        if (!commit && funded) return money(charge);
        if (!commit) throw new Refused("Insufficient AEPS balance (Rs " + money(aeps) + ")");
        Rec r = record("SETTLEMENT", funded ? "1" : "3");
        r.row.put("STLID", "ST" + seq);
        r.row.put("TRNDATE", r.at.format(STAMP));
        r.row.put("ACNO", acct.get("ACNO"));
        r.row.put("AMT", money(amt));
        r.row.put("BKNM", acct.get("BKNM"));
        r.row.put("STATUS", statusName(r.status));
        r.row.put("STATUSMSG", funded ? "Settled to bank account" : "Insufficient AEPS balance");
        r.row.put("TRNMODE", str(map(mode).get("name")));
        r.row.put("CHG", money(charge));
        r.row.put("IFSC", acct.get("IFSC"));
        r.row.put("BRNO", funded ? rrn() : "");
        if (!funded) throw new Refused("Settlement failed: insufficient AEPS balance (Rs " + money(aeps) + ")");
        // No bank transfer is made; settling only lowers the in-memory AEPS balance by the amount
        // plus the mode's charge. Method 8 runs the same checks without recording anything and
        // returns just the charge.
        aeps -= amt + charge;
        return "Settlement of Rs " + money(amt) + " to " + acct.get("BKNM") + " A/c " + mask(acct.get("ACNO"))
                + " accepted. Ref " + r.row.get("STLID");
    }

    // ---- AEPS1Service.ashx ----

    private String aepsService(String rawQuery, String body) {
        Map<String, String> query = new HashMap<>();
        for (String p : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) query.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        String method = query.getOrDefault("Method", "");
        if (method.equals("1") || method.equals("101")) {
            List<Object> banks = new ArrayList<>();
            for (Object o : list(seed.get(method.equals("1") ? "aepsBanks" : "settlementBanks"))) banks.add(map(o));
            return Json.write(banks);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            String cdata = body.isBlank() ? query.getOrDefault("CData", "") : body;
            Map<String, Object> req;
            try {
                req = map(Json.parse(new String(Base64.getMimeDecoder().decode(cdata.trim()), StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                throw new Refused("Invalid request data");
            }
            if (!str(req.get("ASKEY")).equals(sessions.get(str(req.get("SSNID"))))) throw new Refused("Session expired or invalid");
            if (method.isEmpty()) method = str(req.get("Method"));
            String success;
            String trnId = null;
            switch (method) {
                case "2", "3", "4" -> {
                    Rec r = aepsTransaction(method, req);
                    success = r.x.get("MESSAGE");
                    trnId = r.row.get("TRNID");
                }
                case "7" -> success = addAccount(settlementBank(str(req.get("BKID"))), str(req.get("ACNO")).trim(),
                        str(req.get("IFSC")).trim().toUpperCase(Locale.ROOT));
                case "8" -> success = settle(req, false);
                case "9" -> success = settle(req, true);
                default -> throw new Refused("Unknown method " + method);
            }
            result.put("Success", success);
            result.put("Error", "null");
            if (trnId != null) result.put("TrnID", trnId);
        } catch (Refused r) {
            result.put("Success", "null");
            result.put("Error", r.getMessage());
        }
        return Json.write(result);
    }

    private Rec aepsTransaction(String method, Map<String, Object> req) {
        String uid = str(req.get("UID")).trim();
        String mobile = str(req.get("CNO")).trim();
        String iin = str(req.get("BIN"));
        if (!uid.matches("\\d{12}")) throw new Refused("Aadhaar number must be 12 digits");
        if (!mobile.matches("\\d{10}")) throw new Refused("Enter a valid 10 digit mobile number");
        String bank = list(seed.get("aepsBanks")).stream().filter(b -> str(map(b).get("IIN")).equals(iin))
                .map(b -> str(map(b).get("BankName"))).findFirst().orElseThrow(() -> new Refused("Please select a bank"));
        String pid = unescape(str(req.get("RDCI")));
        // Only the errCode of the captured PidData is checked, case-insensitively. No biometric
        // authentication with UIDAI takes place, unlike a live AEPS transaction.
        if (!pid.toLowerCase(Locale.ROOT).matches("(?s).*<resp\\s[^>]*errcode=\"0\".*")) throw new Refused("Biometric capture failed; capture again");
        double amt = method.equals("2") ? amount(str(req.get("AMT"))) : 0;
        double max = num(seed.get("aepsMaxWithdrawal"));
        if (method.equals("2") && (amt <= 0 || amt > max)) throw new Refused("Withdrawal amount must be from 1 to " + money(max));
        String acct = uid + "|" + iin;
        double balance = account(uid, iin);
        boolean funded = amt <= balance;
        Rec r = record("AEPS", funded ? "1" : "3");
        String type = str(map(seed.get("aepsTypes")).get(method));
        r.row.put("TRNID", "AE" + seq);
        r.row.put("TRNDATE", r.at.format(STAMP));
        r.row.put("TRNTYP", type);
        r.row.put("UIDVID", "XXXXXXXX" + uid.substring(8));
        r.row.put("CMOBNO", mobile);
        r.row.put("BKNM", bank);
        r.row.put("AMT", money(amt));
        r.row.put("BRNO", rrn());
        r.row.put("STATUS", statusName(r.status));
        r.row.put("FRNM", agent.get("FRNM"));
        r.row.put("CCF", money(0));
        r.x.put("UID", uid);
        r.x.put("ACCT", acct);
        r.x.put("METHOD", method);
        if (!funded) {
            r.row.put("ABL", money(balance));
            throw new Refused("Cash withdrawal failed: insufficient funds in the customer's account");
        }
        if (amt > 0) {
            customers.put(acct, balance - amt);
            // A withdrawal moves the amount from the derived customer balance into the agent's
            // AEPS balance. Balance enquiries and mini statements (amount 0) change neither.
            aeps += amt;
        }
        r.row.put("ABL", money(balance - amt));
        r.x.put("MESSAGE", switch (method) {
            case "2" -> type + " of Rs " + money(amt) + " successful. Available balance Rs " + r.row.get("ABL");
            case "3" -> type + " successful. Available balance Rs " + r.row.get("ABL");
            default -> statement(acct, bank, uid, r.row.get("ABL"));
        });
        return r;
    }

    /** The customer's balance at a bank: derived from Aadhaar and bank at first use, then moved by withdrawals. */
    private double account(String uid, String iin) {
        // The customer's bank is never asked; the first use of "Aadhaar|IIN" seeds 2000 plus a
        // hash folded into 0..47999, giving 2000 to 49999. Later withdrawals lower the stored
        // figure.
        return customers.computeIfAbsent(uid + "|" + iin, k -> 2000.0 + Math.floorMod(k.hashCode(), 48000));
    }

    private String statement(String acct, String bank, String uid, String balance) {
        StringBuilder b = new StringBuilder("<html><body><h3>Mini Statement</h3><p>" + bank + ", Aadhaar XXXXXXXX" + uid.substring(8)
                + "</p><table border=\"1\"><tr><th>Date</th><th>Type</th><th>Amount</th></tr>");
        // The mini statement lists only successful withdrawals made through this server for that
        // Aadhaar and bank, at most the last five, oldest first.
        List<Rec> done = recs.stream().filter(r -> r.kind.equals("AEPS") && r.status.equals("1")
                && r.x.get("ACCT").equals(acct) && r.x.get("METHOD").equals("2")).collect(Collectors.toList());
        for (Rec r : done.subList(Math.max(0, done.size() - 5), done.size())) {
            b.append("<tr><td>").append(r.row.get("TRNDATE")).append("</td><td>Dr ").append(r.row.get("TRNTYP"))
                    .append("</td><td>").append(r.row.get("AMT")).append("</td></tr>");
        }
        return b.append("</table><p>Available balance Rs ").append(balance).append("</p></body></html>").toString();
    }

    // ---- Reports and records ----

    private Map<String, Object> report(String kind, String q, java.util.function.Predicate<Rec> match) {
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(tag(q, "FDT").trim(), DAY);
            to = LocalDate.parse(tag(q, "TDT").trim(), DAY);
        } catch (RuntimeException e) {
            throw new Refused("Invalid date; use d/M/yyyy");
        }
        if (to.isBefore(from)) throw new Refused("From date is after To date");
        String st = tag(q, "ST");
        List<Object> rows = recs.stream().filter(r -> r.kind.equals(kind) && !r.at.toLocalDate().isBefore(from)
                && !r.at.toLocalDate().isAfter(to) && (all(st) || r.status.equals(st)) && match.test(r))
                .map(r -> new LinkedHashMap<>(r.row)).collect(Collectors.toList());
        if (rows.isEmpty()) throw new Refused("No record found");
        return ok(rows);
    }

    private Rec find(String kind, String key, String value) {
        return recs.stream().filter(r -> r.kind.equals(kind) && r.row.get(key).equals(value.trim())).findFirst()
                .orElseThrow(() -> new Refused("Transaction " + value + " not found"));
    }

    private Rec record(String kind, String status) {
        next();
        Rec r = new Rec(kind, status);
        recs.add(r);
        return r;
    }

    private String statusName(String id) {
        return str(map(seed.get("statuses")).get(id));
    }

    private static boolean all(String filter) {
        return filter.isBlank() || filter.trim().equals("0");
    }

    // ---- Small helpers ----

    private long next() {
        return ++seq;
    }

    /** A 12-digit bank reference: day of year and sequence. */
    private String rrn() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyDDD")) + String.format("%07d", seq);
    }

    private static Map<String, Object> reply(int code, Object msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("STCODE", code);
        m.put("STMSG", msg);
        return m;
    }

    private static Map<String, Object> ok(Object msg, Object... extra) {
        Map<String, Object> m = reply(0, msg);
        for (int i = 0; i < extra.length; i += 2) m.put((String) extra[i], extra[i + 1]);
        return m;
    }

    private static String ou(String q) {
        return tag(q, "OU").isBlank() ? "0" : tag(q, "OU").trim();
    }

    /** The first <name>..</name> wherever it stands, HTML entities decoded; "" when absent. */
    private static String tag(String text, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(text);
        return m.find() ? unescape(m.group(1)) : "";
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static double amount(String s) {
        String t = s == null ? "" : s.trim();
        if (!t.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(t) <= 0) throw new Refused("Enter a valid amount");
        return Double.parseDouble(t);
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String mask(String s) {
        return "XXXX" + s.substring(Math.max(0, s.length() - 4));
    }

    private static String logo(String rgb) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, Integer.parseInt(rgb, 16));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String str(Object o) {
        if (o instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue());
        return o == null ? "" : o.toString();
    }

    private static double num(Object o) {
        return o instanceof Number n ? n.doubleValue() : Double.parseDouble(str(o).trim());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }
}
