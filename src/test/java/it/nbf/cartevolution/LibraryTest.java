/*
 * Feeds hand-built host replies to the library's response classes and checks the records, block
 * counters and error texts they produce. reply wraps application data in a Response whose HostData
 * status is 0, while hostError gives a non-zero status and no ApplicationData. counts, client and
 * field build the paging counters and list entries those replies carry. Every response is
 * constructed with a LoginActivity built before each test as its context, and list responses fill
 * the list passed to them, so a second block extends the rows of the first.
 */
package it.nbf.cartevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.nbf.evoapplibrary.AppActivity;
import it.nbf.evoapplibrary.CardListResponse;
import it.nbf.evoapplibrary.CardRecord;
import it.nbf.evoapplibrary.ClientListResponse;
import it.nbf.evoapplibrary.ClientRecord;
import it.nbf.evoapplibrary.CouponListResponse;
import it.nbf.evoapplibrary.CouponRecord;
import it.nbf.evoapplibrary.FormatUtils;
import it.nbf.evoapplibrary.MessageResponse;
import it.nbf.evoapplibrary.StatusResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/**
 * The library's replies, parsed through XmlReader as the screens parse them, and the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Rebuilt before each test, so no screen state carries over between tests.
     */
    private AppActivity context;

    @Before
    public void screen() {
        // Any running screen serves as the AppActivity the response classes need; LoginActivity is
        // built here.
        context = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Document reply(String applicationData) throws Exception {
        // HD_stato 0 with an empty HD_descr marks the host part as successful, leaving the outcome
        // to the application data.
        String xml = "<Response><HostData><HD_stato>0</HD_stato><HD_descr/></HostData><ApplicationData>"
                + applicationData + "</ApplicationData></Response>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Document hostError(String status, String description) throws Exception {
        // With no ApplicationData element, only the host status and description can be read.
        String xml = "<Response><HostData><HD_stato>" + status + "</HD_stato><HD_descr>" + description
                + "</HD_descr></HostData></Response>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String counts(int total, int block, int perBlock) {
        // The total number of blocks is fixed at 2, so block 1 has one after it and block 2 is the
        // last.
        return "<AD_stato>0</AD_stato><AD_numrecordtot>" + total + "</AD_numrecordtot><AD_numblocchitot>2</AD_numblocchitot>"
                + "<AD_numblocco>" + block + "</AD_numblocco><AD_numrecordblocco>" + perBlock + "</AD_numrecordblocco>";
    }

    private static String client(String id, String name) {
        return "<AD_cliente><AD_idcliente>" + id + "</AD_idcliente><AD_clientedescr>" + name + "</AD_clientedescr>"
                + "<AD_idcard>80390010000000" + id + "</AD_idcard><AD_rigatesto01>" + name
                + "</AD_rigatesto01><AD_rigaparam01>L|S|Cliente</AD_rigaparam01></AD_cliente>";
    }

    private static String field(String section, String code, String value, String... params) {
        StringBuilder entry = new StringBuilder("<AD_campo><AD_sezcodice>" + section + "</AD_sezcodice><AD_seztitolo>Sezione "
                + section + "</AD_seztitolo><AD_codice>" + code + "</AD_codice><AD_titolo>" + code + "</AD_titolo><AD_valore>"
                + value + "</AD_valore>");
        for (int i = 0; i < params.length; i++) {
            // Params are numbered from 01 in call order, so the fifth argument becomes AD_param05.
            entry.append(String.format("<AD_param%02d>%s</AD_param%02d>", i + 1, params[i], i + 1));
        }
        return entry.append("</AD_campo>").toString();
    }

    @Test
    public void clientListAppendsBlocksAndMarksTheNextOne() throws Exception {
        List<ClientRecord> clients = new ArrayList<>();
        ClientListResponse first = new ClientListResponse(reply(counts(4, 1, 2) + "<AD_ArrayOf_clientelist>"
                + client("14", "Rossi Mario") + "<AD_cliente><AD_idcliente/></AD_cliente>" + client("22", "Bianchi Laura")
                + "</AD_ArrayOf_clientelist>"), context, clients);
        // Three rows: the two named clients plus one row of type N that marks the next block, so
        // the entry without an id is not kept.
        assertEquals(3, first.getClients().size());
        assertEquals("8039001000000014", first.getClients().get(0).getCardId());
        assertEquals("N", first.getClients().get(2).getRowType());
        assertEquals(Integer.valueOf(2), first.getNextBlock());
        assertEquals(Integer.valueOf(2), first.getRecordsPerBlock());

        // The caller drops the N marker before asking for the next block; its rows are then
        // appended to the same list.
        clients.remove(2);
        ClientListResponse last = new ClientListResponse(reply(counts(4, 2, 2) + "<AD_ArrayOf_clientelist>"
                + client("30", "Verdi") + client("48", "Esposito") + "</AD_ArrayOf_clientelist>"), context, clients);
        assertEquals(4, last.getClients().size());
        // Block 2 of 2 is the last, so the fourth row is a client of type S and no marker is
        // added.
        assertEquals("S", last.getClients().get(3).getRowType());
    }

    @Test
    public void hostErrorsCarryTheStatusCodeAndApplicationErrorsTheirText() throws Exception {
        ClientListResponse host = new ClientListResponse(hostError("-7", "Credenziali non valide"), context, new ArrayList<>());
        // The status loses its sign and is padded to four digits after the description, so -7
        // gives 0007 and 12 gives 0012.
        assertEquals("Credenziali non valide\n (cod. 0007)", host.getHostError());
        assertEquals(0, host.getClients().size());
        CardListResponse cards = new CardListResponse(hostError("12", "Errore"), context);
        assertEquals("Errore\n (cod. 0012)", cards.getHostError());

        ClientListResponse refused = new ClientListResponse(reply("<AD_stato>1</AD_stato><AD_descr>Nessun cliente</AD_descr>"),
                context, new ArrayList<>());
        // A non-zero AD_stato puts AD_descr in the application error and leaves the host error
        // empty.
        assertEquals("Nessun cliente", refused.getAppError());
        assertEquals("", refused.getHostError());
    }

    @Test
    public void cardListAddsASectionHeaderAtEachChangeAndSurvivesItsStringForm() throws Exception {
        // The sections run CARD, ANA, ANA, CARD, so headers appear at rows 0, 2 and 5 and the
        // seven rows are three headers and four fields.
        CardListResponse form = new CardListResponse(reply(counts(4, 1, 4) + "<AD_messaggio01>Anagrafica</AD_messaggio01>"
                + "<AD_ArrayOf_cardanaglist>" + field("CARD", "IDCARD", "8039001000000014", "INPUT", "HIDDEN")
                + field("ANA", "NOME", "Mario", "INPUT", "TEXT", "Nome", "2", "30", "S")
                + field("ANA", "SESSO", "M", "SELECT", "TEXT", "Sesso", "", "", "", "", "|M|F", "|Maschio|Femmina")
                + field("CARD", "NOTE", "a|b", "INPUT", "TEXT") + "</AD_ArrayOf_cardanaglist>"), context);
        List<CardRecord> rows = form.getCardRows();
        assertEquals(7, rows.size());
        // Header rows have an empty code and carry the section code and title.
        assertEquals("", rows.get(0).getCode());
        assertEquals("Sezione CARD", rows.get(0).getSectionTitle());
        assertEquals("", rows.get(2).getCode());
        assertEquals("ANA", rows.get(2).getSection());
        assertEquals("", rows.get(5).getCode());
        assertEquals("Anagrafica", form.getMessage01());
        assertEquals("8039001000000014", form.getIdCard());

        // The string form parses back into equal rows, including the value a|b that holds the
        // pipe.
        List<CardRecord> again = new CardListResponse(form.toString()).getCardRows();
        assertEquals(rows.size(), again.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i).getCode(), again.get(i).getCode());
            assertEquals(rows.get(i).getValue(), again.get(i).getValue());
            assertEquals(rows.get(i).getOptions(), again.get(i).getOptions());
            assertEquals(rows.get(i).toString(), again.get(i).toString());
        }
        // The sixth param of NOME comes back as required and the fifth as its maximum length.
        assertEquals("S", again.get(3).getRequired());
        assertEquals("30", again.get(3).getMaxLength());
        assertEquals("|Maschio|Femmina", again.get(4).getOptionLabels());
        assertEquals("a|b", again.get(6).getValue());
    }

    @Test
    public void listRepliesWithoutTheirArrayGiveNoRows() throws Exception {
        // Counters without their array element give empty lists rather than failing.
        assertEquals(0, new ClientListResponse(reply(counts(0, 1, 0)), context, new ArrayList<>()).getClients().size());
        assertEquals(0, new CardListResponse(reply(counts(0, 1, 0)), context).getCardRows().size());
        assertEquals(0, new CouponListResponse(reply(counts(0, 1, 0)), context, new ArrayList<>()).getCoupons().size());
    }

    @Test
    public void couponListKeepsCouponsWithACodeAndMarksTheNextBlock() throws Exception {
        List<CouponRecord> coupons = new ArrayList<>();
        CouponListResponse list = new CouponListResponse(reply(counts(5, 1, 2) + "<AD_ArrayOf_couponlist>"
                + "<AD_coupon><AD_codice>K1</AD_codice></AD_coupon>\n<AD_coupon><AD_codice/></AD_coupon>"
                + "<AD_coupon><AD_codice>K2</AD_codice></AD_coupon></AD_ArrayOf_couponlist>"), context, coupons);
        assertEquals(3, list.getCoupons().size());
        assertEquals("", list.getAppError());
        // Coupon lists pad the host status the same way, so 3 gives 0003.
        assertEquals("Errore\n (cod. 0003)", new CouponListResponse(hostError("3", "Errore"), context, coupons).getHostError());
    }

    @Test
    public void statusAndMessageRepliesReadTheApplicationOutcome() throws Exception {
        StatusResponse ok = new StatusResponse(reply("<AD_stato>0</AD_stato><AD_descr>ignorata</AD_descr>"), context);
        // With AD_stato 0 the description is not kept, even when one is sent.
        assertEquals("", ok.getAppDescr());
        assertEquals("", ok.getHostError());
        assertEquals("Carta inesistente", new StatusResponse(reply("<AD_stato>1</AD_stato><AD_descr>Carta inesistente</AD_descr>"), context).getAppDescr());
        // StatusResponse gives the bare host description, without the status code suffix the list
        // responses add.
        assertEquals("Credenziali non valide", new StatusResponse(hostError("-1", "Credenziali non valide"), context).getHostError());

        MessageResponse message = new MessageResponse(reply("<AD_stato>0</AD_stato><AD_descr/><AD_messaggio01>Carta registrata</AD_messaggio01>"
                + "<AD_messaggio03>Saldo punti: 0</AD_messaggio03>"), context);
        assertEquals("0", message.getStatus());
        assertEquals("Carta registrata", message.getMessage01());
        // A message missing from the reply reads as an empty string.
        assertEquals("", message.getMessage02());
        assertEquals("Saldo punti: 0", message.getMessage03());
    }

    @Test
    public void clientRowParamsGiveSizeVisibilityAndLabel() {
        ClientRecord record = new ClientRecord("1", "A", "Rossi", "", "", "", "", "", "", "", "", "", "", "", "",
                "Rossi", "L|S|Cliente", "Milano", "X|N|", "", null, "S", context);
        // The size, visibility and label getters read values filled in by parseParams.
        record.parseParams();
        // L|S|Cliente yields size 17, visible and label Cliente; X|N| yields size 13 and not
        // visible; the empty third param yields not visible.
        assertEquals(Integer.valueOf(17), record.getSize01());
        assertTrue(record.getVisible01());
        assertEquals("Cliente", record.getLabel01());
        assertEquals(Integer.valueOf(13), record.getSize02());
        assertFalse(record.getVisible02());
        assertFalse(record.getVisible03());
    }

    @Test
    public void amountsInCentsAreShownWithTwoDecimals() {
        // Cents are split with two decimals and a comma: 1250 gives 12,50, 5 gives 0,05 and -150
        // gives -1,50.
        assertEquals("12,50", FormatUtils.formatAmount("1250"));
        assertEquals("0,05", FormatUtils.formatAmount("5"));
        assertEquals("-1,50", FormatUtils.formatAmount("-150"));
        try {
            // Input that already holds a comma is not a number in cents and throws
            // NumberFormatException.
            FormatUtils.formatAmount("12,50");
            org.junit.Assert.fail();
        } catch (NumberFormatException expected) {
        }
    }
}
