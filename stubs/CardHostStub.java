/*
 * Serves a form-encoded protocol on the loopback address under /evo, answering each request with
 * an XML Response envelope built from in-memory data read once from a tab-separated file of
 * bracketed sections. The constructor checks and loads that file; handle then parses the query and
 * body fields, and answer checks the operation and, except for HELPLIST, the terminal password
 * before calling one builder per operation. Builders write into an Xml buffer or throw Refusal,
 * which becomes AD_stato 1. Changes from CARDREG, SPOSTACARDREG and OPEREG stay in memory, and
 * answer runs under the instance lock.
 */
package stubs;

/*
 * CardHostStub - a stand-in for the card operator's host, which can't be had.
 *
 * It answers the app's POST requests to http://HOST:PORT/evo (form fields ope, login, pwd,
 * v01, v02, ..., nbloc) with the host's XML envelope. Every reply is computed from the data
 * file (default stubs/cardhost-data.txt) and from the changes made since start. The file is
 * read once per start and never written: all changes stay in memory.
 *
 * Start:  java stubs/CardHostStub.java PORT [DATA_FILE]
 * Tests:  HttpServer s = CardHostStub.start(0, path); ... s.stop(0);
 *
 * JDK only, kept Java 8 compatible so it compiles under any test source level.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public final class CardHostStub implements HttpHandler {

    static final String DEFAULT_DATA = "stubs/cardhost-data.txt";
    static final int PAGE_SIZE = 3;
    static final String FORM_TITLE = "Anagrafica titolare";
    static final String MOVE_TITLE = "Sposta titolare";
    static final List<String> OPERATIONS = Arrays.asList("LOGIN", "HELPLIST", "CLILIST", "CARDANAGLIST",
            "CARDREG", "SPOSTACARDANAGLIST", "SPOSTACARDREG", "OPEREG", "OPELIST");

    // ---- data model ----

    /** A card holder: the card form's field codes mapped to their values. */
    static final class Client {
        final String id, status;
        final Map<String, String> values = new LinkedHashMap<String, String>();

        Client(String id, String status) { this.id = id; this.status = status; }

        String get(String code) {
            return orEmpty(values.get(code));
        }

        String name() {
            return (get("COGNOME") + " " + get("NOME")).trim();
        }
    }

    static final class Card {
        final String code, pin;
        String holder;        // client id or ""
        long credit, points;  // balance P (cents), balance R (points)
        final Set<String> usedVouchers = new HashSet<String>(); // type-04 causali already used

        Card(String code, String pin, long credit, long points, String holder) {
            this.code = code; this.pin = pin; this.credit = credit; this.points = points; this.holder = holder;
        }
    }

    /** A refusal by the application: AD_stato 1 with the reason in AD_descr. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String reason) { super(reason); }
    }

    final Map<String, String> passwords = new LinkedHashMap<String, String>();
    final Map<String, Map<String, String>> settings = new LinkedHashMap<String, Map<String, String>>();
    final Map<String, List<String[]>> menus = new LinkedHashMap<String, List<String[]>>();
    final List<String[]> categories = new ArrayList<String[]>();
    final List<String[]> fields = new ArrayList<String[]>();
    final Map<String, Client> clients = new LinkedHashMap<String, Client>();
    final Map<String, Card> cards = new LinkedHashMap<String, Card>();
    final Map<String, String[]> causali = new LinkedHashMap<String, String[]>();
    final Map<String, String[]> prizes = new LinkedHashMap<String, String[]>();
    final List<String> helpImages = new ArrayList<String>();
    int nextMovementId = 1;

    // ---- start-up ----

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/CardHostStub.java PORT [DATA_FILE]");
            System.exit(2);
        }
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        HttpServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("CardHostStub listening on http://localhost:" + server.getAddress().getPort()
                + "/evo (data: " + data + ")");
    }

    /** Reads dataFile and starts the stub on port (0 = any free port). */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        CardHostStub stub = new CardHostStub(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/evo", stub);
        server.start();
        return server;
    }

    /** Sections of the data file and how many columns each record needs at least. */
    static final List<String> SECTIONS = Arrays.asList("terminal", "setting", "menu", "category", "field",
            "client", "card", "causale", "prize", "help");
    static final int[] COLUMNS = {2, 3, 16, 3, 14, 2, 5, 12, 5, 1};

    CardHostStub(Path dataFile) throws IOException {
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        String section = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replace("\r", "");
            if (n == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String where = dataFile + ":" + (n + 1) + ": ";
            if (line.trim().startsWith("[")) {
                section = line.trim().replaceAll("[\\[\\]]", "");
                if (!SECTIONS.contains(section)) throw new IOException(where + "unknown section [" + section + "]");
                continue;
            }
            if (section == null) throw new IOException(where + "record before any [section]");
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim().equals("-") ? "" : f[i].trim();
            int needed = COLUMNS[SECTIONS.indexOf(section)];
            if (f.length < needed) throw new IOException(where + "[" + section + "] needs " + needed + " tab-separated columns");
            try {
                load(section, f);
            } catch (RuntimeException e) {
                throw new IOException(where + e.getMessage(), e);
            }
        }
        for (Card c : cards.values()) {
            if (!c.holder.isEmpty() && !clients.containsKey(c.holder)) {
                throw new IOException(dataFile + ": card " + c.code + " names unknown client " + c.holder);
            }
        }
    }

    private void load(String section, String[] f) {
        if (section.equals("terminal")) {
            passwords.put(f[0], f[1]);
        } else if (section.equals("setting")) {
            mapFor(settings, f[0]).put(f[1], f[2]);
        } else if (section.equals("menu")) {
            List<String[]> menu = menus.get(f[0]);
            if (menu == null) menus.put(f[0], menu = new ArrayList<String[]>());
            menu.add(Arrays.copyOfRange(f, 1, 16));
        } else if (section.equals("category")) {
            categories.add(Arrays.copyOf(f, 3));
        } else if (section.equals("field")) {
            fields.add(Arrays.copyOf(f, 14));
        } else if (section.equals("client")) {
            Client c = new Client(f[0], f[1]);
            for (int i = 2; i < f.length; i++) {
                int eq = f[i].indexOf('=');
                if (eq < 1) throw new IllegalArgumentException("client value must be FIELD=value: " + f[i]);
                c.values.put(f[i].substring(0, eq), f[i].substring(eq + 1));
            }
            clients.put(c.id, c);
        } else if (section.equals("card")) {
            if (!isLuhnCard(f[0])) throw new IllegalArgumentException("card " + f[0] + " is not 16 digits with a Luhn check digit");
            cards.put(f[0], new Card(f[0], f[1], Long.parseLong(f[2]), Long.parseLong(f[3]), f[4]));
        } else if (section.equals("causale")) {
            causali.put(f[0], numbers(f, 3, 5, 6));
        } else if (section.equals("prize")) {
            prizes.put(f[0], numbers(f, 2, 3));
        } else {
            helpImages.add(f[0]);
        }
    }

    /** Returns f after checking that the given columns are integers. */
    private static String[] numbers(String[] f, int... columns) {
        for (int c : columns) Integer.parseInt(f[c]);
        return f;
    }

    private static Map<String, String> mapFor(Map<String, Map<String, String>> all, String key) {
        Map<String, String> m = all.get(key);
        if (m == null) all.put(key, m = new LinkedHashMap<String, String>());
        return m;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/evo") && !path.equals("/evo/")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String xml = null;
            Map<String, String> req = new LinkedHashMap<String, String>();
            try {
                parseForm(exchange.getRequestURI().getRawQuery(), req);
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), req);
            } catch (IllegalArgumentException e) {
                xml = hostError(-3, "Richiesta non valida"); // bad %-encoding in the form
            }
            if (xml == null) {
                try {
                    synchronized (this) {
                        xml = answer(req);
                    }
                } catch (RuntimeException e) {
                    xml = hostError(-9, "Errore interno: " + e);
                }
            }
            byte[] out = xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // ---- protocol ----

    String answer(Map<String, String> req) {
        String ope = param(req, "ope");
        if (!OPERATIONS.contains(ope)) return hostError(-2, "Operazione sconosciuta");
        String login = param(req, "login");
        if (!ope.equals("HELPLIST")) {
            String pwd = passwords.get(login);
            if (pwd == null || !pwd.equals(param(req, "pwd"))) return hostError(-1, "Credenziali non valide");
        }
        Xml x = new Xml();
        try {
            if (ope.equals("LOGIN")) login(x, login);
            else if (ope.equals("HELPLIST")) helpList(x);
            else if (ope.equals("CLILIST")) clientList(x, param(req, "nbloc"), v(req, 1), v(req, 2));
            else if (ope.equals("CARDANAGLIST")) cardForm(x, v(req, 1));
            else if (ope.equals("CARDREG")) cardReg(x, v(req, 1), v(req, 2), v(req, 3), v(req, 4));
            else if (ope.equals("SPOSTACARDANAGLIST")) {
                Card old = checkMove(v(req, 2), v(req, 3))[0];
                form(x, MOVE_TITLE, old.code, clients.get(old.holder));
            } else if (ope.equals("SPOSTACARDREG")) moveReg(x, v(req, 2), v(req, 3), v(req, 4), v(req, 5));
            else if (ope.equals("OPELIST")) opeList(x, v(req, 1));
            else opeReg(x, req, login);
        } catch (Refusal r) {
            return appReply("1", r.getMessage(), "");
        }
        return appReply("0", "", x.toString());
    }

    static String param(Map<String, String> req, String name) {
        return orEmpty(req.get(name));
    }

    static String v(Map<String, String> req, int position) {
        return param(req, String.format("v%02d", position));
    }

    /** HostData only: used for host errors (HD_stato not 0, no ApplicationData). */
    static String hostError(int code, String descr) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><HostData>" + tag("HD_stato", String.valueOf(code))
                + tag("HD_descr", descr) + "</HostData></Response>";
    }

    /** Host OK; ApplicationData with AD_stato, AD_descr and the operation's tags. */
    static String appReply(String stato, String descr, String body) {
        return hostError(0, "").replace("</Response>", "<ApplicationData>" + tag("AD_stato", stato)
                + tag("AD_descr", descr) + body + "</ApplicationData></Response>");
    }

    /** Terminal settings: the "*" rows, overridden by the terminal's own, plus menu_data and categ_data. */
    Map<String, String> settingsOf(String login) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        if (settings.containsKey("*")) s.putAll(settings.get("*"));
        if (settings.containsKey(login)) s.putAll(settings.get(login));
        List<String[]> menu = menus.containsKey(login) ? menus.get(login) : menus.get("*");
        s.put("menu_data", joinRecords(menu == null ? Collections.<String[]>emptyList() : menu));
        s.put("categ_data", joinRecords(categories));
        return s;
    }

    /** Records joined by ";_;", fields by ";-;" (the app's menu_data / categ_data format). */
    static String joinRecords(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            for (int i = 0; i < rows.get(r).length; i++) sb.append(i > 0 ? ";-;" : r > 0 ? ";_;" : "").append(rows.get(r)[i]);
        }
        return sb.toString();
    }

    void login(Xml x, String login) {
        x.open("AD_ArrayOf_paramlist");
        for (Map.Entry<String, String> e : settingsOf(login).entrySet()) {
            x.open("AD_param").add("AD_nome", e.getKey()).add("AD_valore", e.getValue()).close("AD_param");
        }
        x.close("AD_ArrayOf_paramlist");
    }

    void helpList(Xml x) {
        counts(x, helpImages.size(), 1, 1, helpImages.size());
        x.open("AD_ArrayOf_helplist");
        for (String image : helpImages) x.open("AD_help").add("AD_immagine", image).close("AD_help");
        x.close("AD_ArrayOf_helplist");
    }

    static void counts(Xml x, int total, int blocks, int block, int perBlock) {
        x.add("AD_numrecordtot", String.valueOf(total)).add("AD_numblocchitot", String.valueOf(blocks))
                .add("AD_numblocco", String.valueOf(block)).add("AD_numrecordblocco", String.valueOf(perBlock));
    }

    Card cardOf(String clientId) {
        for (Card c : cards.values()) if (c.holder.equals(clientId)) return c;
        return null;
    }

    void clientList(Xml x, String nbloc, String text, String scope) {
        int block = nbloc.trim().matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(nbloc.trim())) : 1; // "" = first
        String needle = text.trim().toLowerCase(Locale.ITALIAN);
        boolean withoutCard = scope.equals("REGCARD");
        List<Client> found = new ArrayList<Client>();
        for (Client c : clients.values()) {
            Card card = cardOf(c.id);
            if (card == null && !withoutCard) continue;
            if (needle.isEmpty() || c.name().toLowerCase(Locale.ITALIAN).contains(needle)
                    || c.get("CITTA").toLowerCase(Locale.ITALIAN).contains(needle)
                    || (card != null && card.code.contains(needle))) {
                found.add(c);
            }
        }
        Collections.sort(found, (a, b) -> a.name().compareToIgnoreCase(b.name()) != 0
                ? a.name().compareToIgnoreCase(b.name()) : a.id.compareTo(b.id));
        int total = found.size();
        counts(x, total, (total + PAGE_SIZE - 1) / PAGE_SIZE, block, PAGE_SIZE);
        x.open("AD_ArrayOf_clientelist");
        long from = (long) (block - 1) * PAGE_SIZE;
        for (long i = from; i < Math.min(total, from + PAGE_SIZE); i++) {
            Client c = found.get((int) i);
            Card card = cardOf(c.id);
            String code = card == null ? "" : card.code;
            x.open("AD_cliente").add("AD_idcliente", c.id).add("AD_statocli", c.status)
                    .add("AD_clientedescr", c.name()).add("AD_indirizzo", c.get("INDIRIZZO")).add("AD_cap", c.get("CAP"))
                    .add("AD_citta", c.get("CITTA")).add("AD_prov", c.get("PROV")).add("AD_nazione", c.get("NAZIONE"))
                    .add("AD_email", c.get("EMAIL")).add("AD_tel", c.get("TELEFONO")).add("AD_fax", "")
                    .add("AD_cell", c.get("CELLULARE")).add("AD_idcard", code).add("AD_statocard", card == null ? "" : "A")
                    .add("AD_blacklist", "N")
                    .add("AD_rigatesto01", c.name()).add("AD_rigaparam01", "L|S|")
                    .add("AD_rigatesto02", c.get("CITTA")).add("AD_rigaparam02", "M|S|Città")
                    .add("AD_rigatesto03", code).add("AD_rigaparam03", "S|S|Carta")
                    .close("AD_cliente");
        }
        x.close("AD_ArrayOf_clientelist");
    }

    /** The card form with values from holder (may be null); the IDCARD row carries cardCode. */
    void form(Xml x, String title, String cardCode, Client holder) {
        x.add("AD_messaggio01", title);
        counts(x, fields.size(), 1, 1, fields.size());
        x.open("AD_ArrayOf_cardanaglist");
        for (String[] f : fields) {
            String value = f[2].equals("IDCARD") ? cardCode
                    : holder != null && holder.values.containsKey(f[2]) ? holder.get(f[2]) : f[4]; // f[4]: default
            x.open("AD_campo").add("AD_sezcodice", f[0]).add("AD_seztitolo", f[1]).add("AD_codice", f[2])
                    .add("AD_titolo", f[3]).add("AD_valore", value);
            for (int p = 1; p <= 10; p++) x.add(String.format("AD_param%02d", p), p <= 9 ? f[4 + p] : "");
            x.close("AD_campo");
        }
        x.close("AD_ArrayOf_cardanaglist");
    }

    /** CARDANAGLIST: the form for a card, or the empty form for a new card when code is "". */
    void cardForm(Xml x, String code) {
        Card card = cards.get(code);
        if (card == null && !code.isEmpty()) throw new Refusal("Carta inesistente");
        form(x, FORM_TITLE, code, card == null ? null : clients.get(card.holder));
    }

    /** Holder values after applying v03/v04 on top of base; refuses when a required field ends up empty. */
    Map<String, String> mergeValues(Client base, String codesText, String valuesText) {
        String[] codes = codesText.split("\\|", -1);
        String[] values = valuesText.split("\\|", -1);
        if (codes.length != values.length) throw new Refusal("Numero di campi e di valori diverso");
        Map<String, String> merged = new LinkedHashMap<String, String>();
        if (base != null) merged.putAll(base.values);
        for (int i = 0; i < codes.length; i++) {
            String[] f = field(codes[i].trim());
            if (f != null && !f[2].equals("IDCARD") && !f[5].equals("URL")) merged.put(f[2], values[i].trim());
        }
        for (String[] f : fields) {
            boolean required = f[10].equals("S") && !f[2].equals("IDCARD") && !f[5].equals("URL");
            if (required && (merged.get(f[2]) == null || merged.get(f[2]).isEmpty())) {
                throw new Refusal("Campo obbligatorio mancante: " + f[7]);
            }
        }
        return merged;
    }

    String[] field(String code) {
        for (String[] f : fields) if (f[2].equals(code)) return f;
        return null;
    }

    Client newClient() {
        int n = clients.size() + 1;
        while (clients.containsKey(String.format("CL%02d", n))) n++;
        Client c = new Client(String.format("CL%02d", n), "A");
        clients.put(c.id, c);
        return c;
    }

    void cardReg(Xml x, String mode, String code, String codes, String values) {
        if (!mode.equals("ADD") && !mode.equals("UPD")) throw new Refusal("Operazione non valida: " + mode);
        Card card = null;
        if (mode.equals("UPD")) {
            card = cards.get(code);
            if (card == null) throw new Refusal("Carta inesistente");
        }
        Client holder = card == null ? null : clients.get(card.holder);
        Map<String, String> merged = mergeValues(holder, codes, values);
        if (card == null) {
            String newCode = newCardCode();
            card = new Card(newCode, newCode.substring(12), 0, 0, ""); // PIN: last 4 digits
            cards.put(newCode, card);
        }
        if (holder == null) {
            holder = newClient();
            card.holder = holder.id;
        }
        holder.values.clear();
        holder.values.putAll(merged);
        x.add("AD_messaggio01", "Carta " + card.code + (mode.equals("ADD") ? " registrata" : " aggiornata"))
                .add("AD_messaggio02", "Titolare: " + holder.get("NOME") + " " + holder.get("COGNOME"))
                .add("AD_messaggio03", "Saldo punti: " + card.points);
    }

    /** Checks a holder move from oldCode to newCode; returns {old, new}. */
    Card[] checkMove(String newCode, String oldCode) {
        Card old = cards.get(oldCode);
        if (old == null) throw new Refusal("Carta vecchia inesistente");
        if (old.holder.isEmpty()) throw new Refusal("Carta vecchia senza titolare");
        Card nw = cards.get(newCode);
        if (nw == null) throw new Refusal("Carta nuova inesistente");
        if (!nw.holder.isEmpty()) throw new Refusal("Carta nuova già assegnata");
        return new Card[] {old, nw};
    }

    void moveReg(Xml x, String newCode, String codes, String values, String oldCode) {
        Card[] move = checkMove(newCode, oldCode);
        Card old = move[0];
        Card nw = move[1];
        Client holder = clients.get(old.holder);
        Map<String, String> merged = mergeValues(holder, codes, values);
        holder.values.clear();
        holder.values.putAll(merged);
        nw.holder = old.holder;
        nw.credit += old.credit;
        nw.points += old.points;
        nw.usedVouchers.addAll(old.usedVouchers);
        old.holder = "";
        old.credit = 0;
        old.points = 0;
        x.add("AD_messaggio01", "Titolare spostato sulla carta " + nw.code)
                .add("AD_messaggio02", "Saldo credito: " + euro(nw.credit))
                .add("AD_messaggio03", "Saldo punti: " + nw.points);
    }

    void opeReg(Xml x, Map<String, String> req, String login) {
        Card card = cards.get(v(req, 1));
        if (card == null) throw new Refusal("Carta inesistente");
        String type = v(req, 2);
        String id = v(req, 3);
        if (!Arrays.asList("01", "02", "03", "04").contains(type)) throw new Refusal("Tipo operazione non valido");
        boolean prize = type.equals("03");
        String[] rule = prize ? prizes.get(id) : causali.get(id); // both keep "PIN required" in column 4
        if (rule == null) throw new Refusal(prize ? "Premio inesistente" : "Causale inesistente");
        if (!prize && !rule[2].equals(type)) throw new Refusal("Causale non valida per questa operazione");
        boolean pinRequired = rule[4].equals("S");
        int flags = Integer.parseInt(rule[3]);
        Map<String, String> terminal = settingsOf(login);

        // The app lists: card, type, causale/prize, [amount], [phone], [MOVCOND, credit],
        // [category, only when chosen], [PIN], [PIN again], and sends each non-empty value as
        // v<position in that full list>, so empty values leave gaps. Walk the same positions.
        int pos = 4;
        String amountText = "";
        String phone = "";
        String movCond = "N";
        String creditText = "";
        if ((type.equals("01") && (flags & 3) != 0) || type.equals("02")) amountText = v(req, pos++);
        if (type.equals("03") && (flags & 4) != 0) phone = v(req, pos++);
        if ((flags & 16) != 0) {
            movCond = v(req, pos++);
            creditText = v(req, pos++);
        }
        if ((flags & 8) != 0 && isCategory(v(req, pos))) pos++; // category: sent only when chosen
        String rich = orEmpty(terminal.get("pref_termrichcardpassw"));
        List<String> pins = new ArrayList<String>();
        if (pinRequired) pins.add(v(req, pos++));
        if (movCond.equals("S") && !creditText.isEmpty() && (rich.equals("D") || rich.equals("S"))) {
            pins.add(v(req, pos++));
        }
        for (String pin : pins) if (!pin.equals(card.pin)) throw new Refusal("PIN errato");

        long prevCredit = card.credit;
        long prevPoints = card.points;
        long amount;
        String toPay = "";
        String message;
        if (type.equals("01")) {
            amount = (flags & 3) != 0 ? cents(amountText, "Importo non valido", false) : 0;
            long credit = 0;
            if (movCond.equals("S") && !creditText.isEmpty()) {
                credit = cents(creditText, "Credito da utilizzare non valido", true);
                if (credit > amount) throw new Refusal("Credito da utilizzare superiore all'importo");
                if (credit > card.credit) throw new Refusal("Credito insufficiente");
            }
            long earned = (flags & 3) != 0 ? amount * Long.parseLong(rule[5]) / 100 : Long.parseLong(rule[5]);
            card.credit -= credit;
            card.points += earned;
            toPay = String.valueOf(amount - credit);
            message = "Punti accreditati: " + earned;
        } else if (type.equals("02")) {
            amount = cents(amountText, "Importo non valido", false);
            card.credit += amount;
            message = "Credito ricaricato: " + euro(amount) + " " + currency(terminal);
        } else if (prize) {
            if ((flags & 4) != 0 && phone.trim().isEmpty()) throw new Refusal("Numero di telefono mancante");
            amount = Long.parseLong(rule[2]);
            if (card.points < amount) throw new Refusal("Punti insufficienti");
            card.points -= amount;
            message = "Premio ritirato: " + rule[1];
        } else {
            if (card.usedVouchers.contains(id)) throw new Refusal("Buono già utilizzato");
            amount = Long.parseLong(rule[6]);
            card.credit += amount;
            card.usedVouchers.add(id);
            message = "Buono accreditato: " + euro(amount) + " " + currency(terminal);
        }
        x.add("AD_idmovimento", String.valueOf(nextMovementId++)).add("AD_importo", String.valueOf(amount))
                .add("AD_importodapagare", toPay).add("AD_messaggio", message.trim())
                .add("AD_mostrapremio", card.points >= cheapestPrize() ? "S" : "N")
                .add("AD_nuovosaldop", String.valueOf(card.credit)).add("AD_precsaldop", String.valueOf(prevCredit))
                .add("AD_nuovosaldor", String.valueOf(card.points)).add("AD_precsaldor", String.valueOf(prevPoints))
                .add("AD_limitepunti", orEmpty(terminal.get("pref_termlimitepunti")))
                .add("AD_limitepuntinum", orEmpty(terminal.get("pref_termlimitepuntinum")));
    }

    /** OPELIST: the card's holder and balances, and the causali it may take (a used voucher no more). */
    void opeList(Xml x, String code) {
        Card card = cards.get(code);
        if (card == null) throw new Refusal("Carta inesistente");
        x.add("AD_clientedescr", card.holder.isEmpty() ? "" : clients.get(card.holder).name())
                .add("AD_saldop", String.valueOf(card.credit)).add("AD_saldor", String.valueOf(card.points));
        List<String[]> listed = new ArrayList<String[]>();
        for (String[] c : causali.values()) if (!card.usedVouchers.contains(c[0])) listed.add(c);
        counts(x, listed.size(), 1, 1, listed.size());
        x.open("AD_ArrayOf_opelist");
        for (String[] c : listed) {
            x.open("AD_ope").add("AD_idcausale", c[0]).add("AD_descrope", c[1]).add("AD_tipoope", c[2])
                    .add("AD_opeparam01", c[3]).add("AD_richiestapin", c[4]).add("AD_minval", c[7]).add("AD_maxval", c[8])
                    .add("AD_rigatesto01", c[9]).add("AD_rigatesto02", c[10]).add("AD_rigatesto03", c[11]).close("AD_ope");
        }
        x.close("AD_ArrayOf_opelist");
    }

    boolean isCategory(String value) {
        for (String[] c : categories) if (!value.isEmpty() && (c[0].equals(value) || c[2].equals(value))) return true;
        return false;
    }

    long cheapestPrize() {
        long min = Long.MAX_VALUE;
        for (String[] p : prizes.values()) min = Math.min(min, Long.parseLong(p[2]));
        return min;
    }

    static long cents(String text, String error, boolean zeroAllowed) {
        String t = text.trim();
        if (!t.matches("\\d{1,12}") || (!zeroAllowed && Long.parseLong(t) == 0)) throw new Refusal(error);
        return Long.parseLong(t);
    }

    static String currency(Map<String, String> terminal) {
        return orEmpty(terminal.get("pref_servimportovaluta"));
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Cents as "12,34". */
    static String euro(long cents) {
        long a = Math.abs(cents);
        return (cents < 0 ? "-" : "") + (a / 100) + "," + String.format("%02d", a % 100);
    }

    // ---- card numbers ----

    static boolean isLuhnCard(String code) {
        return code.matches("\\d{16}") && luhnDigit(code.substring(0, 15)) == code.charAt(15) - '0';
    }

    /** Check digit making body + digit pass the Luhn (mod 10) test. */
    static int luhnDigit(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            int d = body.charAt(body.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return (10 - sum % 10) % 10;
    }

    /** Highest existing 15-digit body + 1, with its check digit. */
    String newCardCode() {
        long body = 803900100000000L;
        for (String code : cards.keySet()) body = Math.max(body, Long.parseLong(code.substring(0, 15)));
        String code;
        do {
            String b = String.format("%015d", ++body);
            code = b + luhnDigit(b);
        } while (cards.containsKey(code));
        return code;
    }

    // ---- XML ----

    /** Builds the operation's tags inside ApplicationData. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder();

        Xml open(String name) { sb.append('<').append(name).append('>'); return this; }
        Xml close(String name) { sb.append("</").append(name).append('>'); return this; }
        Xml add(String name, String value) { sb.append(tag(name, value)); return this; }

        @Override
        public String toString() { return sb.toString(); }
    }

    static String tag(String name, String value) {
        return value == null || value.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c);
            }
        }
        return sb.toString();
    }
}
