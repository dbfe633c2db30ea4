/*
 * Stand-in for the rate feeds the app downloads (no bank is reachable from here): a small HTTP
 * server on 127.0.0.1 (JDK com.sun.net.httpserver, free port) that the tests and the start command
 * run and point the URL fields of CurrencyApplication at. It answers, in the formats the app's
 * parsers read, the Bank of Russia daily and dynamic XML, the NBRB daily and dynamic XML, the
 * Ukrainian daily XML (these three feeds windows-1251 / utf-8 as the app decodes them), the ECB
 * daily and 90-day XML, the bitcoin JSON and the Brent JSON.
 *
 * Every answer is built from the rates CSV the run gives it, one line per rate:
 *   feed,date,code,nominal,rate
 * feed is cbr, nbrb, nbu, ecb, btc or oil; date is yyyy-MM-dd or a day offset from today (0, -1);
 * rate is units of the feed's base currency per nominal (per euro for ecb, USD for btc and oil).
 * A daily feed answers the latest date at or before the requested one (404 when there is none);
 * the dynamic feeds answer the requested range. Feed ids and names of the currencies come from
 * the app's reference files (res/xml/*_ref.xml), as the banks use the same ids.
 */
package feedstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {
    static final DateTimeFormatter CBR = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final DateTimeFormatter NBRB = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final DateTimeFormatter NBU = DateTimeFormatter.ofPattern("ddMMyyyy");
    static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;
    static final Charset CP1251 = Charset.forName("windows-1251");

    /** One rate of the CSV. */
    static class Rate {
        String feed, code, nominal, rate;
        LocalDate date;
    }

    /** A currency of a reference file: feed id and name. */
    static class Ref {
        String id, name, numCode;
    }

    private final HttpServer server;
    private final File refDir;
    private volatile List<Rate> rates = new ArrayList<>();

    private FeedServer(File refDir) throws IOException {
        this.refDir = refDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server with the rates of csv; refDir holds the app's *_ref.xml files. */
    public static FeedServer start(File csv, File refDir) throws IOException {
        FeedServer s = new FeedServer(refDir);
        s.load(csv);
        s.server.start();
        return s;
    }

    /** Replaces the rates the server answers from. */
    public void load(File csv) throws IOException {
        List<Rate> list = new ArrayList<>();
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(",");
            if (f.length < 5 || line.startsWith("#") || f[0].equals("feed")) continue;
            Rate r = new Rate();
            r.feed = f[0].trim();
            String d = f[1].trim();
            r.date = d.contains("-") && d.length() == 10 ? LocalDate.parse(d) : LocalDate.now().plusDays(Long.parseLong(d));
            r.code = f[2].trim();
            r.nominal = f[3].trim();
            r.rate = f[4].trim();
            list.add(r);
        }
        rates = list;
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = null;
        Charset cs = StandardCharsets.UTF_8;
        String type = "text/xml";
        try {
            switch (path) {
                case "/cbr/daily":
                    body = daily("cbr", LocalDate.parse(q.get("date_req"), CBR));
                    cs = CP1251;
                    break;
                case "/cbr/dynamic":
                    body = cbrDynamic(q.get("val_nm_rq"), LocalDate.parse(q.get("date_req1"), CBR), LocalDate.parse(q.get("date_req2"), CBR));
                    cs = CP1251;
                    break;
                case "/nbrb/daily":
                    body = daily("nbrb", LocalDate.parse(q.get("ondate"), NBRB));
                    break;
                case "/nbrb/dynamic":
                    body = nbrbDynamic(q.get("curId"), LocalDate.parse(q.get("fromDate"), NBRB), LocalDate.parse(q.get("toDate"), NBRB));
                    break;
                case "/nbu/daily":
                    body = daily("nbu", LocalDate.parse(q.get("date"), NBU));
                    cs = CP1251;
                    break;
                case "/ecb/daily":
                    body = ecb(LocalDate.now(), 1);
                    break;
                case "/ecb/hist-90d":
                    body = ecb(LocalDate.now(), 90);
                    break;
                case "/btc":
                    body = bitcoin();
                    type = "application/json";
                    break;
                case "/oil":
                    body = oil();
                    type = "application/json";
                    break;
            }
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(cs);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=" + cs.name());
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The latest date of feed at or before day, or null. */
    private LocalDate latest(String feed, LocalDate day) {
        LocalDate best = null;
        for (Rate r : rates) {
            if (r.feed.equals(feed) && !r.date.isAfter(day) && (best == null || r.date.isAfter(best))) best = r.date;
        }
        return best;
    }

    private List<Rate> on(String feed, LocalDate day) {
        List<Rate> list = new ArrayList<>();
        for (Rate r : rates) if (r.feed.equals(feed) && r.date.equals(day)) list.add(r);
        return list;
    }

    /** Reference currencies of a feed by char code, read from the app's reference file. */
    private Map<String, Ref> refs(String feed) {
        String file = feed.equals("cbr") ? "russian_cb_ref.xml" : feed.equals("nbrb") ? "belorussian_nb_ref.xml" : "ukrainian_nb_ref.xml";
        Map<String, Ref> m = new HashMap<>();
        try {
            String xml = new String(Files.readAllBytes(new File(refDir, file).toPath()), StandardCharsets.UTF_8);
            Matcher v = Pattern.compile("<Valute ID=\"([^\"]*)\">(.*?)</Valute>").matcher(xml);
            while (v.find()) {
                Ref r = new Ref();
                r.id = v.group(1);
                r.name = tag(v.group(2), "Name");
                r.numCode = tag(v.group(2), "NumCode");
                m.put(tag(v.group(2), "CharCode"), r);
            }
        } catch (IOException e) {
            // no reference file: char codes stand for the ids
        }
        return m;
    }

    private static String tag(String xml, String name) {
        Matcher t = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return t.find() ? t.group(1) : "";
    }

    private static Ref ref(Map<String, Ref> refs, String code) {
        Ref r = refs.get(code);
        if (r == null) {
            r = new Ref();
            r.id = code;
            r.name = code;
            r.numCode = "";
        }
        return r;
    }

    /** Daily XML of cbr, nbrb or nbu for the latest date at or before day. */
    private String daily(String feed, LocalDate day) {
        LocalDate d = latest(feed, day);
        if (d == null) return null;
        Map<String, Ref> refs = refs(feed);
        StringBuilder sb = new StringBuilder();
        if (feed.equals("nbrb")) {
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><DailyExRates Date=\"").append(d.format(NBRB)).append("\">");
            for (Rate r : on(feed, d)) {
                Ref f = ref(refs, r.code);
                sb.append("<Currency Id=\"").append(f.id).append("\"><NumCode>").append(f.numCode)
                        .append("</NumCode><CharCode>").append(r.code).append("</CharCode><Scale>").append(r.nominal)
                        .append("</Scale><Name>").append(f.name).append("</Name><Rate>").append(r.rate).append("</Rate></Currency>");
            }
            return sb.append("</DailyExRates>").toString();
        }
        boolean cbr = feed.equals("cbr");
        sb.append("<?xml version=\"1.0\" encoding=\"windows-1251\"?><ValCurs Date=\"")
                .append(cbr ? d.format(CBR) : d.format(CBR).replace('.', '/')).append("\" name=\"Foreign Currency Market\">");
        for (Rate r : on(feed, d)) {
            Ref f = ref(refs, r.code);
            sb.append("<Valute ").append(cbr ? "ID" : "id").append("=\"").append(f.id).append("\"><NumCode>").append(f.numCode)
                    .append("</NumCode><CharCode>").append(r.code).append("</CharCode><Nominal>").append(r.nominal)
                    .append("</Nominal><Name>").append(f.name).append("</Name><Value>")
                    .append(cbr ? r.rate.replace('.', ',') : r.rate).append("</Value></Valute>");
        }
        return sb.append("</ValCurs>").toString();
    }

    /** Code of the reference currency with the given feed id, or the id itself. */
    private String codeOf(String feed, String id) {
        for (Map.Entry<String, Ref> e : refs(feed).entrySet()) if (e.getValue().id.equals(id)) return e.getKey();
        return id;
    }

    private List<Rate> range(String feed, String code, LocalDate from, LocalDate to) {
        List<Rate> list = new ArrayList<>();
        for (Rate r : rates) {
            if (r.feed.equals(feed) && r.code.equals(code) && !r.date.isBefore(from) && !r.date.isAfter(to)) list.add(r);
        }
        list.sort((a, b) -> a.date.compareTo(b.date));
        return list;
    }

    private String cbrDynamic(String id, LocalDate from, LocalDate to) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?><ValCurs ID=\"").append(id)
                .append("\" DateRange1=\"").append(from.format(CBR)).append("\" DateRange2=\"").append(to.format(CBR))
                .append("\" name=\"Foreign Currency Market Dynamic\">");
        for (Rate r : range("cbr", codeOf("cbr", id), from, to)) {
            sb.append("<Record Date=\"").append(r.date.format(CBR)).append("\" Id=\"").append(id).append("\"><Nominal>")
                    .append(r.nominal).append("</Nominal><Value>").append(r.rate.replace('.', ',')).append("</Value></Record>");
        }
        return sb.append("</ValCurs>").toString();
    }

    private String nbrbDynamic(String id, LocalDate from, LocalDate to) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Currency Id=\"").append(id)
                .append("\" FromDate=\"").append(from.format(NBRB)).append("\" ToDate=\"").append(to.format(NBRB)).append("\">");
        for (Rate r : range("nbrb", codeOf("nbrb", id), from, to)) {
            sb.append("<Record Date=\"").append(r.date.format(NBRB)).append("\"><Rate>").append(r.rate).append("</Rate></Record>");
        }
        return sb.append("</Currency>").toString();
    }

    /** ECB XML of the last days (1: the daily feed, 90: the 90-day feed), newest first. */
    private String ecb(LocalDate today, int days) {
        TreeSet<LocalDate> dates = new TreeSet<>();
        for (Rate r : rates) {
            if (r.feed.equals("ecb") && !r.date.isAfter(today) && r.date.isAfter(today.minusDays(days == 1 ? 3650 : days))) dates.add(r.date);
        }
        if (dates.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\"><gesmes:subject>Reference rates</gesmes:subject><Cube>");
        int n = 0;
        for (LocalDate d : dates.descendingSet()) {
            if (days == 1 && n++ > 0) break;
            sb.append("<Cube time=\"").append(d.format(ISO)).append("\">");
            for (Rate r : on("ecb", d)) {
                sb.append("<Cube currency=\"").append(r.code).append("\" rate=\"").append(r.rate).append("\"/>");
            }
            sb.append("</Cube>");
        }
        return sb.append("</Cube></gesmes:Envelope>").toString();
    }

    private String bitcoin() {
        LocalDate d = latest("btc", LocalDate.now());
        if (d == null) return null;
        Rate r = on("btc", d).get(0);
        return "{\"code\":\"USD\",\"name\":\"US Dollar\",\"rate\":" + r.rate + "}";
    }

    /** Brent prices of the last 25 dates, newest first, dates as dd.MM. */
    private String oil() {
        List<Rate> list = range("oil", "BRENT", LocalDate.now().minusYears(1), LocalDate.now());
        if (list.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("{\"last25\":[");
        for (int i = list.size() - 1, n = 0; i >= 0 && n < 25; i--, n++) {
            Rate r = list.get(i);
            if (n > 0) sb.append(',');
            sb.append("{\"date\":\"").append(r.date.format(DateTimeFormatter.ofPattern("dd.MM"))).append("\",\"price\":").append(r.rate).append('}');
        }
        return sb.append("]}").toString();
    }
}
