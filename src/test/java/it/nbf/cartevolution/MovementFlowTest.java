package it.nbf.cartevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import it.nbf.evoapplibrary.ClientRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MovementFlowTest extends ScreenTest {

    static final String MENU = "7|15|CARD_NBF1|*|16|16|Inserire il numero carta|Carta non valida";
    static final String CARD = "8039001000000014"; // PIN 1234, P 250000, R 12000
    static final String BAD_CHECK_DIGIT = "8039001000000015";

    @Before
    public void logIn() {
        login("term01", "pass01");
    }

    @Test
    public void typedCardIsCheckedAgainstTheMenuFormat() {
        MovimentoMainActivity movement = movement(MENU);
        type(movement, R.id.movimento_txtNCard, BAD_CHECK_DIGIT);
        click(movement, R.id.movimento_btnAvanti);
        assertEquals("Carta non valida", text(movement, R.id.movimento_txtErrors));
        assertNull(nextStarted(movement));

        type(movement, R.id.movimento_txtNCard, CARD);
        click(movement, R.id.movimento_btnAvanti);
        assertEquals(CARD, follow(movement, OpeListActivity.class).getIntent().getStringExtra("IDCARD"));
    }

    @Test
    public void screenIsLockedOutsideTheCampaign() {
        prefs.edit().putString("pref_campstatocamp", "S").commit();
        MovimentoMainActivity movement = movement(MENU);
        assertFalse(movement.findViewById(R.id.movimento_txtNCard).isEnabled());
        assertEquals(movement.getString(R.string.lbl_campnonattiva), text(movement, R.id.movimento_txtErrors));

        prefs.edit().putString("pref_campstatocamp", "A").putString("pref_campdatafine", "20200131").commit();
        movement = movement(MENU);
        assertFalse(movement.findViewById(R.id.movimento_btnAvanti).isEnabled());
        assertEquals(movement.getString(R.string.lbl_campnonoperativa), text(movement, R.id.movimento_txtErrors));
    }

    @Test
    public void scannedCardIsCheckedLikeATypedOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        MovimentoMainActivity movement = movement(MENU);

        scan(movement, BAD_CHECK_DIGIT);
        assertEquals("Carta non valida", text(movement, R.id.movimento_txtErrors));
        assertNull(nextStarted(movement));

        scan(movement, CARD);
        assertEquals(CARD, follow(movement, OpeListActivity.class).getIntent().getStringExtra("IDCARD"));
    }

    @Test
    public void searchListsClientsByBlocksAndOpensTheChosenCard() {
        MovimentoMainActivity movement = movement(MENU);
        click(movement, R.id.movimento_btnCerca);
        ClienteListActivity clients = follow(movement, ClienteListActivity.class);
        assertEquals("M", clients.getIntent().getStringExtra("AMBITO"));

        click(clients, R.id.clientelist_btnSearch);
        ListView list = clients.findViewById(R.id.lst_clienti);
        assertEquals(4, list.getAdapter().getCount()); // a block of 3 and the "N" row
        assertEquals("N", ((ClientRecord) list.getItemAtPosition(3)).getRowType());

        pick(list, 3);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Rossi Mario", ((ClientRecord) list.getItemAtPosition(4)).getText01());
        pick(list, 4);
        assertEquals(CARD, follow(clients, OpeListActivity.class).getIntent().getStringExtra("IDCARD"));
    }

    @Test
    public void amountKeepsCentsAndPicksTheNextScreen() {
        ImportoActivity amount = start(ImportoActivity.class, operation("C02", "25", "S", "S", "250000"));
        type(amount, R.id.movimentoparam_txtInputValue, "1234");
        assertEquals("12,34", text(amount, R.id.movimentoparam_txtInputValue));
        click(amount, R.id.movimentoparam_btnAvanti);
        Intent credit = follow(amount, MovimentoCondizActivity.class).getIntent();
        assertEquals("1234", credit.getStringExtra("VALIMPORTO"));
        assertEquals("1234", credit.getStringExtra("MOVCONDMAXVAL")); // the amount, under the balance

        follow(amount(operation("C02", "25", "S", "S", "0"), "1234"), CategoriaActivity.class); // no credit to use
        follow(amount(operation("C01", "1", "N", "N", "250000"), "1234"), RiepilogoActivity.class);
    }

    @Test
    public void amountBoundsAreInclusiveAndOutsideShowsTheError() {
        Bundle ope = operation("C01", "1", "N", "N", "250000");
        ope.putString("MINVAL", "1000");
        ope.putString("MAXVAL", "1000");
        ImportoActivity amount = start(ImportoActivity.class, ope);
        for (String outside : new String[]{"999", "1001"}) {
            type(amount, R.id.movimentoparam_txtInputValue, outside);
            click(amount, R.id.movimentoparam_btnAvanti);
            assertEquals(amount.getString(R.string.lbl_importo_nonvalido), text(amount, R.id.movimentoparam_txtErrors));
            assertNull(nextStarted(amount));
        }
        type(amount, R.id.movimentoparam_txtInputValue, "1000");
        click(amount, R.id.movimentoparam_btnAvanti);
        assertEquals("1000", follow(amount, RiepilogoActivity.class).getIntent().getStringExtra("VALIMPORTO"));
    }

    @Test
    public void conditionalCreditMustStayWithinItsBounds() {
        MovimentoCondizActivity credit = credit("2000");
        type(credit, R.id.movimentocondiz_txtInputValue, "2001");
        click(credit, R.id.movimentocondiz_btnAvanti);
        assertEquals(credit.getString(R.string.lbl_importononcorretto), text(credit, R.id.movimentocondiz_txtErrors));
        assertNull(nextStarted(credit));

        type(credit, R.id.movimentocondiz_txtInputValue, "500");
        click(credit, R.id.movimentocondiz_btnAvanti);
        Intent next = follow(credit, CategoriaActivity.class).getIntent();
        assertEquals("S", next.getStringExtra("MOVCOND"));
        assertEquals("500", next.getStringExtra("MOVCONDIMPORTO"));
    }

    @Test
    public void categoryIsPickedFromTheStoredListAndBackGoesByTipos() {
        CategoriaActivity categories = follow(amount(operation("C02", "25", "S", "S", "0"), "1234"), CategoriaActivity.class);
        ListView list = categories.findViewById(R.id.lst_categorie);
        assertEquals(4, list.getAdapter().getCount());
        pick(list, 0);
        Intent summary = follow(categories, RiepilogoActivity.class).getIntent();
        assertEquals(": CAT01 - Alimentari", summary.getStringExtra("CATDESCR"));
        assertEquals("ALI", summary.getStringExtra("CATPROD"));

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
        RiepilogoActivity summary = summary("8039001000000048"); // PIN 4848, no balance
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
        RiepilogoActivity summary = summary("8039001000000048");
        click(summary, R.id.riepilogo_btnAvanti);
        enterPin("1111");
        EsitoActivity outcome = follow(summary, EsitoActivity.class);
        assertEquals("PIN errato", outcome.getIntent().getStringExtra("OPEREGSTATO"));
        assertTrue(text(outcome, R.id.esito_txtDati).startsWith(outcome.getString(R.string.lbl_esitoko)));

        summary = summary("8039001000000048");
        prefs.edit().putString("pref_password", "sbagliata").commit();
        click(summary, R.id.riepilogo_btnAvanti);
        enterPin("4848");
        assertTrue(dialogMessage(), dialogMessage().startsWith("Credenziali non valide"));
        assertNull(nextStarted(summary));
    }

    @Test
    public void anyFormatEntryLetsTheCardPass() {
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
        MovimentoCondizActivity credit = credit("10000");
        type(credit, R.id.movimentocondiz_txtInputValue, "500");
        click(credit, R.id.movimentocondiz_btnAvanti);
        CategoriaActivity categories = follow(credit, CategoriaActivity.class);
        pick((ListView) categories.findViewById(R.id.lst_categorie), 0);
        RiepilogoActivity summary = follow(categories, RiepilogoActivity.class);
        click(summary, R.id.riepilogo_btnAvanti);
        enterPin("1234");
        Intent outcome = follow(summary, EsitoActivity.class).getIntent();
        assertEquals("", outcome.getStringExtra("OPEREGSTATO"));
        assertEquals("9500", outcome.getStringExtra("IMPORTODAPAGARE")); // 100,00 less 5,00 of credit
        assertEquals("Nuovo saldo punti: 12200", outcome.getStringExtra("NUOVOSALDO1"));
        // the decimal mark of the P balances follows the locale
        assertTrue(outcome.getStringExtra("NUOVOSALDO2").matches("Nuovo saldo credito: € 2495.00"));
    }

    // ---- helpers ----

    private MovimentoMainActivity movement(String param01) {
        return start(MovimentoMainActivity.class, extras("TITOLO", "Movimento carta", "PARAM01", param01));
    }

    // the extras OpeListActivity sends for a causale of type 01 on CARD
    private static Bundle operation(String causale, String opeParam01, String pin, String categoria, String saldoP) {
        return extras("IDCARD", CARD, "TIPOOPE", "01", "IDCAUSALE", causale, "OPEPARAM01", opeParam01,
                "DESCROPE", "Acquisto", "RICHIESTAPIN", pin, "MINVAL", "", "MAXVAL", "", "CATEGORIA", categoria,
                "SALDOP", saldoP, "SALDOR", "12000", "TITOLO", "Movimento carta", "PARAM01", MENU, "PARAM02", "",
                "PARAM03", "", "PARAM04", "", "AMBITO", "M");
    }

    private ImportoActivity amount(Bundle ope, String digits) {
        ImportoActivity amount = start(ImportoActivity.class, ope);
        type(amount, R.id.movimentoparam_txtInputValue, digits);
        click(amount, R.id.movimentoparam_btnAvanti);
        return amount;
    }

    // the credit screen after an amount of C02 on CARD
    private MovimentoCondizActivity credit(String amountDigits) {
        return follow(amount(operation("C02", "25", "S", "S", "250000"), amountDigits), MovimentoCondizActivity.class);
    }

    // the summary of 100,00 on C02 for a card with no credit to use, asking the PIN
    private RiepilogoActivity summary(String card) {
        Bundle ope = operation("C02", "25", "S", "N", "0");
        ope.putString("IDCARD", card);
        return follow(amount(ope, "10000"), RiepilogoActivity.class);
    }

    private void scan(MovimentoMainActivity movement, String code) {
        click(movement, R.id.movimento_btnRileva);
        Intent request = nextStarted(movement);
        assertEquals(BarcodeScanActivity.class.getName(), request.getComponent().getClassName());
        BarcodeScanActivity scanner = start(BarcodeScanActivity.class, request.getExtras());
        type(scanner, R.id.barcodescan_txtCodice, code);
        click(scanner, R.id.barcodescan_btnOk);
        shadowOf((Activity) movement).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText pinInput = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(dialog.isShowing());
        assertEquals("PIN", pinInput.getHint().toString());
        pinInput.setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
