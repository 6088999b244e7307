/*
 * Drives the card-movement screens end to end under Robolectric against the local card host. Each
 * test logs in as term01 first, starts the movement screen with a menu string, and walks through
 * card entry, the operation list, amount, credit use, category, the summary with its PIN dialog,
 * and the outcome. The helpers chain: operations() types a card and follows to the list,
 * operations(card, row) picks a row, amount() types digits and presses forward, and credit() and
 * summary() build on amount(). Each helper leaves the next start queued for follow(). Balances,
 * PINs and causali come from the data file that ScreenTest loads, so the asserted values depend on
 * it.
 */
package it.nbf.cartevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import it.nbf.evoapplibrary.ClientRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MovementFlowTest extends ScreenTest {

    static final String MENU = "7|15|CARD_NBF1|*|16|16|Inserire il numero carta|Carta non valida";
    static final String CARD = "8039001000000014"; // PIN 1234, P 250000, R 12000
    /**
     * Same digits as CARD except the last one. Only one check digit fits a body, so this number
     * fails the check-digit test and must be refused with the menu's error text.
     */
    static final String BAD_CHECK_DIGIT = "8039001000000015";
    static final String NO_CREDIT = "8039001000000048"; // PIN 4848, no balance
    // rows of the operation list: the data file's causali in order
    static final int C01 = 0, C02 = 1, C03 = 2, C04 = 3, C05 = 4;

    @Before
    public void logIn() {
        login("term01", "pass01");
    }

    @Test
    public void typedCardIsCheckedAgainstTheMenuFormat() {
        MovimentoMainActivity movement = movement(MENU);
        // A refused card shows the menu's last field as the error and queues no next screen.
        type(movement, R.id.movimento_txtNCard, BAD_CHECK_DIGIT);
        click(movement, R.id.movimento_btnAvanti);
        assertEquals("Carta non valida", text(movement, R.id.movimento_txtErrors));
        assertNull(nextStarted(movement));

        type(movement, R.id.movimento_txtNCard, CARD);
        click(movement, R.id.movimento_btnAvanti);
        // An accepted card reaches the operation list as the IDCARD extra.
        assertEquals(CARD, follow(movement, OpeListActivity.class).getIntent().getStringExtra("IDCARD"));
    }

    @Test
    public void movementGoesFromTheCardThroughItsOperationsToTheOutcomeAndTheNewBalances() {
        OpeListActivity operations = operations(CARD);
        // Holder and balances come from OPELIST: P arrives in cents, so 250000 shows as € 2500,00,
        // and R arrives as plain points, 12000.
        assertEquals("Rossi Mario", text(operations, R.id.opelist_txtCliente));
        assertEquals("Credito: € 2500,00", text(operations, R.id.opelist_txtSaldoP));
        assertEquals("Punti: 12000", text(operations, R.id.opelist_txtSaldoR));

        // C01 with 1000 cents, which is 10,00, goes straight to the summary, and no PIN dialog is
        // needed before the outcome.
        RiepilogoActivity summary = follow(amount(CARD, C01, "1000"), RiepilogoActivity.class); // 10,00, no PIN
        click(summary, R.id.riepilogo_btnAvanti);
        EsitoActivity outcome = follow(summary, EsitoActivity.class);
        assertTrue(text(outcome, R.id.esito_txtDati).startsWith(outcome.getString(R.string.lbl_esitook)));
        // The host keeps balance changes in memory between requests. Retyping the card after a new
        // movement therefore reads the points raised by the 10,00 movement, from 12000 to 12010.
        click(outcome, R.id.esito_btnNuovo);
        MovimentoMainActivity movement = follow(outcome, MovimentoMainActivity.class);
        type(movement, R.id.movimento_txtNCard, CARD);
        click(movement, R.id.movimento_btnAvanti);
        assertEquals("Punti: 12010", text(follow(movement, OpeListActivity.class), R.id.opelist_txtSaldoR));
    }

    @Test
    public void operationOpensTheAmountTheCategoryOrTheSummaryAndEachComesBackToTheList() {
        // C03 opens the amount screen and passes the row's minimum in cents, its category flag and
        // its first text line on as extras.
        Intent amount = follow(operations(CARD, C03), ImportoActivity.class).getIntent();
        assertEquals("1000", amount.getStringExtra("MINVAL"));
        assertEquals("N", amount.getStringExtra("CATEGORIA"));
        assertEquals("Ricarica da 10 a 500 euro", amount.getStringExtra("RIGATESTO01"));

        CategoriaActivity categories = follow(operations(CARD, C05), CategoriaActivity.class); // category only
        assertEquals("S", categories.getIntent().getStringExtra("CATEGORIA"));
        assertEquals("", text(categories, R.id.categorialist_txtDescr)); // no bare "Punti:" line
        // Back from the categories returns to the list of the same card.
        click(categories, R.id.categorialist_btnIndietro);
        assertEquals(CARD, follow(categories, OpeListActivity.class).getIntent().getStringExtra("IDCARD"));

        // C04 skips both amount and category, so the summary gets an empty VALIMPORTO.
        RiepilogoActivity voucher = follow(operations(CARD, C04), RiepilogoActivity.class); // no amount
        assertEquals("", voucher.getIntent().getStringExtra("VALIMPORTO"));
        click(voucher, R.id.riepilogo_btnIndietro);
        assertEquals("Rossi Mario", text(follow(voucher, OpeListActivity.class), R.id.opelist_txtCliente));
    }

    @Test
    public void unknownCardShowsTheRefusalAndAHostErrorItsDialog() {
        // This number gets through the menu's format check, since the list screen opens, but the
        // host has no such card. OPELIST is refused, the reason is shown as the error, and no
        // adapter is set.
        OpeListActivity operations = operations("8039001000000097");
        assertEquals("Carta inesistente", text(operations, R.id.opelist_txtErrors));
        assertNull(((ListView) operations.findViewById(R.id.lst_operazioni)).getAdapter());

        // With a wrong stored password the host answers with a host error before looking at the
        // card. That error surfaces as a dialog, not on the error line, and the balances stay
        // empty.
        prefs.edit().putString("pref_password", "sbagliata").commit();
        operations = operations(CARD);
        assertTrue(dialogMessage(), dialogMessage().startsWith("Credenziali non valide"));
        assertEquals("", text(operations, R.id.opelist_txtSaldoP));
    }

    @Test
    public void screenIsLockedOutsideTheCampaign() {
        String cameraOnly = "2|15|CARD_NBF1|*|16|16|Carta|Carta non valida"; // scans at once
        // With the campaign status that the login stored, the camera-only menu starts the scanner
        // as soon as the screen opens.
        assertEquals(BarcodeScanActivity.class.getName(), nextStarted(movement(cameraOnly)).getComponent().getClassName());

        // Status S locks the screen: no scanner is started, the card field is disabled, and
        // lbl_campnonattiva is shown.
        prefs.edit().putString("pref_campstatocamp", "S").commit();
        assertNull(nextStarted(movement(cameraOnly)));
        MovimentoMainActivity movement = movement(MENU);
        assertFalse(movement.findViewById(R.id.movimento_txtNCard).isEnabled());
        assertEquals(movement.getString(R.string.lbl_campnonattiva), text(movement, R.id.movimento_txtErrors));

        // Status A with this pref_campdatafine still locks the screen, this time with the forward
        // button disabled and lbl_campnonoperativa.
        prefs.edit().putString("pref_campstatocamp", "A").putString("pref_campdatafine", "20200131").commit();
        movement = movement(MENU);
        assertFalse(movement.findViewById(R.id.movimento_btnAvanti).isEnabled());
        assertEquals(movement.getString(R.string.lbl_campnonoperativa), text(movement, R.id.movimento_txtErrors));
    }

    @Test
    public void scannedCardIsCheckedLikeATypedOne() {
        MovimentoMainActivity movement = movement(MENU);

        // scan() hands the code back as the scanner's result. A bad check digit is then refused
        // just like a typed one, and nothing is opened.
        scan(movement, R.id.movimento_btnRileva, BAD_CHECK_DIGIT);
        assertEquals("Carta non valida", text(movement, R.id.movimento_txtErrors));
        assertNull(nextStarted(movement));

        scan(movement, R.id.movimento_btnRileva, CARD);
        assertEquals(CARD, follow(movement, OpeListActivity.class).getIntent().getStringExtra("IDCARD"));
    }

    @Test
    public void searchListsClientsByBlocksAndOpensTheChosenCard() {
        MovimentoMainActivity movement = movement(MENU);
        click(movement, R.id.movimento_btnCerca);
        ClienteListActivity clients = follow(movement, ClienteListActivity.class);
        // The search opens the client list with scope M.
        assertEquals("M", clients.getIntent().getStringExtra("AMBITO"));

        // The host pages clients three at a time (PAGE_SIZE), so the first block fills rows 0 to
        // 2. Row 3 is the N row that the list adds to reach the next block.
        click(clients, R.id.clientelist_btnSearch);
        ListView list = clients.findViewById(R.id.lst_clienti);
        assertEquals(4, list.getAdapter().getCount()); // a block of 3 and the "N" row
        assertEquals("N", ((ClientRecord) list.getItemAtPosition(3)).getRowType());

        // Picking the N row loads the next block, and the list grows to 6 rows. Picking row 4 then
        // opens the operation list of CARD.
        pick(list, 3);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Rossi Mario", ((ClientRecord) list.getItemAtPosition(4)).getText01());
        pick(list, 4);
        assertEquals(CARD, follow(clients, OpeListActivity.class).getIntent().getStringExtra("IDCARD"));
    }

    @Test
    public void amountKeepsCentsAndPicksTheNextScreen() {
        // On the amount screen, typed digits are shown as cents (1234 as 12,34), while the extras
        // keep the raw digits.
        ImportoActivity amount = follow(operations(CARD, C02), ImportoActivity.class);
        type(amount, R.id.movimentoparam_txtInputValue, "1234");
        assertEquals("12,34", text(amount, R.id.movimentoparam_txtInputValue));
        click(amount, R.id.movimentoparam_btnAvanti);
        // CARD has credit to use, so the credit screen follows the amount.
        Intent credit = follow(amount, MovimentoCondizActivity.class).getIntent();
        assertEquals("1234", credit.getStringExtra("VALIMPORTO"));
        assertEquals("1234", credit.getStringExtra("MOVCONDMAXVAL")); // the amount, under the balance

        follow(amount(NO_CREDIT, C02, "1234"), CategoriaActivity.class); // no credit to use
        // C01 with the same amount skips both credit and category and goes to the summary.
        follow(amount(CARD, C01, "1234"), RiepilogoActivity.class);
    }

    @Test
    public void amountBoundsAreInclusiveAndOutsideShowsTheError() {
        ImportoActivity amount = follow(operations(CARD, C03), ImportoActivity.class); // 10,00 to 500,00
        // 999 and 50001 are each one cent outside 1000 to 50000. Both show the error and queue no
        // screen.
        for (String outside : new String[]{"999", "50001"}) {
            type(amount, R.id.movimentoparam_txtInputValue, outside);
            click(amount, R.id.movimentoparam_btnAvanti);
            assertEquals(amount.getString(R.string.lbl_importo_nonvalido), text(amount, R.id.movimentoparam_txtErrors));
            assertNull(nextStarted(amount));
        }
        // 1000, the lower bound itself, is accepted.
        type(amount, R.id.movimentoparam_txtInputValue, "1000");
        click(amount, R.id.movimentoparam_btnAvanti);
        assertEquals("1000", follow(amount, RiepilogoActivity.class).getIntent().getStringExtra("VALIMPORTO"));
    }

    @Test
    public void conditionalCreditMustStayWithinItsBounds() {
        // credit("2000") is the credit screen for 20,00 of C02 on CARD. 2001 is one cent over that
        // amount and is refused.
        MovimentoCondizActivity credit = credit("2000");
        type(credit, R.id.movimentocondiz_txtInputValue, "2001");
        click(credit, R.id.movimentocondiz_btnAvanti);
        assertEquals(credit.getString(R.string.lbl_importononcorretto), text(credit, R.id.movimentocondiz_txtErrors));
        assertNull(nextStarted(credit));

        // 500 is within bounds, so the choice travels on as MOVCOND S with MOVCONDIMPORTO 500.
        type(credit, R.id.movimentocondiz_txtInputValue, "500");
        click(credit, R.id.movimentocondiz_btnAvanti);
        Intent next = follow(credit, CategoriaActivity.class).getIntent();
        assertEquals("S", next.getStringExtra("MOVCOND"));
        assertEquals("500", next.getStringExtra("MOVCONDIMPORTO"));

        // The amount is accepted while online. The network drops only before the credit screen
        // starts, and that screen then shows the offline message.
        ImportoActivity amount = amount(CARD, C02, "2000");
        goOffline();
        credit = follow(amount, MovimentoCondizActivity.class);
        assertEquals(credit.getString(R.string.msg_alert_offline_ko), text(credit, R.id.movimentocondiz_txtErrors));
    }

    @Test
    public void categoryIsPickedFromTheStoredListAndBackGoesByTipos() {
        // NO_CREDIT skips the credit screen. The category list shows the 4 categories from the
        // login's category data.
        CategoriaActivity categories = follow(amount(NO_CREDIT, C02, "1234"), CategoriaActivity.class);
        ListView list = categories.findViewById(R.id.lst_categorie);
        assertEquals(4, list.getAdapter().getCount());
        // Row 0 hands its description and product code to the summary.
        pick(list, 0);
        Intent summary = follow(categories, RiepilogoActivity.class).getIntent();
        assertEquals("Categoria: CAT01 - Alimentari", summary.getStringExtra("CATDESCR"));
        assertEquals("ALI", summary.getStringExtra("CATPROD"));

        // While the extras hold TIPOS, back returns to the amount screen. The same extras without
        // TIPOS send back to the movement screen instead.
        click(categories, R.id.categorialist_btnIndietro);
        follow(categories, ImportoActivity.class);
        Bundle noTipos = categories.getIntent().getExtras();
        noTipos.remove("TIPOS");
        CategoriaActivity other = start(CategoriaActivity.class, noTipos);
        click(other, R.id.categorialist_btnIndietro);
        follow(other, MovimentoMainActivity.class);
    }

    @Test
    public void summaryAsksThePinAndTheOutcomeShowsTheNewBalances() {
        // The summary for NO_CREDIT asks the PIN, and 4848 is that card's PIN. The 10000-cent
        // movement takes the balance from 0 to 200, and the outcome text shows both labelled
        // balances after lbl_esitook.
        RiepilogoActivity summary = summary(NO_CREDIT);
        click(summary, R.id.riepilogo_btnAvanti);
        enterPin("4848");
        EsitoActivity outcome = follow(summary, EsitoActivity.class);
        assertEquals("Nuovo saldo: 200", outcome.getIntent().getStringExtra("NUOVOSALDO1"));
        assertEquals("Saldo precedente: 0", outcome.getIntent().getStringExtra("PRECSALDO1"));
        String shown = text(outcome, R.id.esito_txtDati);
        assertTrue(shown, shown.startsWith(outcome.getString(R.string.lbl_esitook)));
        assertTrue(shown, shown.contains("Nuovo saldo: 200\nSaldo precedente: 0"));
    }

    @Test
    public void refusalReachesTheOutcomeAndAHostErrorStaysOnTheSummary() {
        RiepilogoActivity summary = summary(NO_CREDIT);
        click(summary, R.id.riepilogo_btnAvanti);
        // 1111 is not the card's PIN, so the host refuses with AD_stato 1. A refusal still reaches
        // the outcome, with the reason in OPEREGSTATO and lbl_esitoko.
        enterPin("1111");
        EsitoActivity outcome = follow(summary, EsitoActivity.class);
        assertEquals("PIN errato", outcome.getIntent().getStringExtra("OPEREGSTATO"));
        assertTrue(text(outcome, R.id.esito_txtDati).startsWith(outcome.getString(R.string.lbl_esitoko)));

        summary = summary(NO_CREDIT);
        // The password changes only after the summary is open, so just the registration request
        // meets the host error. It appears in a dialog, and the summary stays.
        prefs.edit().putString("pref_password", "sbagliata").commit();
        click(summary, R.id.riepilogo_btnAvanti);
        enterPin("4848");
        assertTrue(dialogMessage(), dialogMessage().startsWith("Credenziali non valide"));
        assertNull(nextStarted(summary));
    }

    @Test
    public void anyFormatEntryLetsTheCardPass() {
        // Format and length fields list alternatives separated by '*'. 12345 fits none of them and
        // is refused, while AB12 fits the 4-long one and is accepted.
        MovimentoMainActivity movement = movement("7|15|CARD_NBF1*NONE|*|16*4|16*4|Carta|Carta non valida");
        type(movement, R.id.movimento_txtNCard, "12345"); // neither a card nor 4 long
        click(movement, R.id.movimento_btnAvanti);
        assertNull(nextStarted(movement));
        type(movement, R.id.movimento_txtNCard, "AB12"); // not a card, but 4 long
        click(movement, R.id.movimento_btnAvanti);
        assertEquals("AB12", follow(movement, OpeListActivity.class).getIntent().getStringExtra("IDCARD"));
    }

    @Test
    public void creditUsedAndCategoryReachTheHostInTheirPlaces() {
        login("term02", "pass02"); // asks the PIN again for credit use
        // An amount of 10000 with 500 of credit, then category row 0, then the summary. term02's
        // settings make credit use ask for the card's PIN, which is 1234 for CARD.
        MovimentoCondizActivity credit = credit("10000");
        type(credit, R.id.movimentocondiz_txtInputValue, "500");
        click(credit, R.id.movimentocondiz_btnAvanti);
        CategoriaActivity categories = follow(credit, CategoriaActivity.class);
        pick((ListView) categories.findViewById(R.id.lst_categorie), 0);
        RiepilogoActivity summary = follow(categories, RiepilogoActivity.class);
        click(summary, R.id.riepilogo_btnAvanti);
        enterPin("1234");
        Intent outcome = follow(summary, EsitoActivity.class).getIntent();
        // An empty OPEREGSTATO means the registration was accepted.
        assertEquals("", outcome.getStringExtra("OPEREGSTATO"));
        assertEquals("9500", outcome.getStringExtra("IMPORTODAPAGARE")); // 100,00 less 5,00 of credit
        // Points rise from 12000 by 200 for the 100,00 movement. In the next check the regex dot
        // matches any character, so both "2495,00" and "2495.00" pass, that is 250000 less 500
        // cents.
        assertEquals("Nuovo saldo punti: 12200", outcome.getStringExtra("NUOVOSALDO1"));
        // the decimal mark of the P balances follows the locale
        assertTrue(outcome.getStringExtra("NUOVOSALDO2").matches("Nuovo saldo credito: € 2495.00"));
    }

    // ---- helpers ----

    private MovimentoMainActivity movement(String param01) {
        // The menu string goes in as PARAM01, with a fixed TITOLO.
        return start(MovimentoMainActivity.class, extras("TITOLO", "Movimento carta", "PARAM01", param01));
    }

    // the operation list of a card, reached by typing the card on the movement screen
    private OpeListActivity operations(String card) {
        MovimentoMainActivity movement = movement(MENU);
        type(movement, R.id.movimento_txtNCard, card);
        click(movement, R.id.movimento_btnAvanti);
        return follow(movement, OpeListActivity.class);
    }

    // the operation list after picking the row of a causale
    private OpeListActivity operations(String card, int row) {
        OpeListActivity operations = operations(card);
        pick((ListView) operations.findViewById(R.id.lst_operazioni), row);
        return operations;
    }

    /**
     * Returns the amount screen itself after forward is pressed, leaving the next screen queued
     * for follow().
     */
    private ImportoActivity amount(String card, int row, String digits) {
        ImportoActivity amount = follow(operations(card, row), ImportoActivity.class);
        type(amount, R.id.movimentoparam_txtInputValue, digits);
        click(amount, R.id.movimentoparam_btnAvanti);
        return amount;
    }

    // the credit screen after an amount of C02 on CARD
    private MovimentoCondizActivity credit(String amountDigits) {
        return follow(amount(CARD, C02, amountDigits), MovimentoCondizActivity.class);
    }

    // the summary of 100,00 on C02, category CAT01, for a card with no credit to use; asks the PIN
    private RiepilogoActivity summary(String card) {
        // CategoriaActivity must be next, so callers pass a card whose credit screen is skipped.
        // Row 0 is the category picked.
        CategoriaActivity categories = follow(amount(card, C02, "10000"), CategoriaActivity.class);
        pick((ListView) categories.findViewById(R.id.lst_categorie), 0);
        return follow(categories, RiepilogoActivity.class);
    }

    private static void pick(ListView list, int position) {
        // getView builds the row afresh with no recycled view, and the position doubles as the row
        // id. idle() lets the click's request and any start complete.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The PIN field is the first child of the dialog's custom view.
        EditText pinInput = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(dialog.isShowing());
        assertEquals("PIN", pinInput.getHint().toString());
        assertTrue(Color.red(pinInput.getCurrentTextColor()) > 0x80); // light on the dark dialog
        pinInput.setText(pin);
        // The positive button confirms the PIN, and idle() delivers the registration reply.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
