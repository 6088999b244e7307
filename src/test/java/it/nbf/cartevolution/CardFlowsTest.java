/*
 * Runs the card registration and card move flows end to end against the card host stub, logged in
 * as term01 before each test. Each flow opens an entry screen with TITOLO and PARAM01 extras,
 * types card codes and presses Avanti, then follows the form it started and reaches each field by
 * row index through row, input, label and value. Confirming a form leads to an outcome screen, and
 * a later lookup of the same card shows what the host stored, so steps within a test depend on
 * host state changed by earlier ones. hostWith restarts the host on edited data to test form
 * layout edge cases.
 */
package it.nbf.cartevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CardHostStub;

/**
 * Inherits login, screen helpers and the host and prefs fields from ScreenTest; hostWith swaps
 * both fields for the rest of a test.
 */
public class CardFlowsTest extends ScreenTest {

    //what the menu sends as PARAM01 to the two flows
    static final String REG = "15|15|CARD_NBF1|*|16|16|Inserire la carta|Carta non valida|Registrazione titolare carta";
    /**
     * Unlike REG, this string is split by # and starts with 3; in both strings the ninth field is
     * the help text the entry screen shows.
     */
    static final String MOVE = "3#15#CARD_NBF1#*#16#16#Carta vecchia#Carta nuova#Sposta titolare e saldi#Carta non valida";
    /**
     * The LinearLayout holding one child row per form entry, headers included; row indices below
     * count from its first child.
     */
    static final int REG_ROWS = R.id.registracardcampianagraficalista_LinearLayout;
    static final int MOVE_ROWS = R.id.spostacardcampianagraficalista_LinearLayout;
    //rows of the data file's form: a header before each of its four sections
    static final int IDCARD = 1, NOME = 3, COGNOME = 4, DATA = 5, SESSO = 6, CAP = 9, PROV = 11, EMAIL = 12, TEL = 13,
            PRIVACY = 15, INFOPRIV = 16;

    @Before
    public void logIn() {
        // Each test starts already logged in, since the entry screens and the host lookups need an
        // open session.
        login("term01", "pass01");
        // Drops the intents queued during login, so nextStarted later returns only what the test
        // itself triggered.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * Returns the entry screen after Avanti, so a caller can read its inline error or take the
     * intent it started.
     */
    private RegistraCardInserisciActivity regEntry(String card) {
        RegistraCardInserisciActivity entry = start(RegistraCardInserisciActivity.class,
                extras("TITOLO", "Registra carta", "PARAM01", REG));
        type(entry, R.id.registracardinserisci_txtCodice, card);
        click(entry, R.id.registracardinserisci_btnAvanti);
        return entry;
    }

    private RegistraCardCampiAnagraficaListaActivity regForm(String card) {
        // Only valid when the entry accepts the code; follow then yields the form activity built
        // from the started intent.
        return follow(regEntry(card), RegistraCardCampiAnagraficaListaActivity.class);
    }

    /**
     * Same path as regEntry, with both the old and the new card code typed before Avanti.
     */
    private SpostaCardInserisciActivity moveEntry(String oldCard, String newCard) {
        SpostaCardInserisciActivity entry = start(SpostaCardInserisciActivity.class,
                extras("TITOLO", "Sposta carta", "PARAM01", MOVE));
        type(entry, R.id.spostacardinserisci_txtCodiceVecchio, oldCard);
        type(entry, R.id.spostacardinserisci_txtCodiceNuovo, newCard);
        click(entry, R.id.spostacardinserisci_btnAvanti);
        return entry;
    }

    //row i of a card form; child 1 is the input of field i
    private static LinearLayout row(Activity form, int list, int i) {
        // For example, row(form, REG_ROWS, NOME) is child 3, after header 0, IDCARD 1 and header
        // 2.
        return (LinearLayout) ((LinearLayout) form.findViewById(list)).getChildAt(i);
    }

    private static View input(Activity form, int list, int i) {
        // Returns null when a row holds only its label, as a select without options does.
        return row(form, list, i).getChildAt(1);
    }

    private static void fill(Activity form, int list, int i, String value) {
        ((EditText) input(form, list, i)).setText(value);
    }

    private static String value(Activity form, int list, int i) {
        // Casts to TextView, so it suits text inputs and checkboxes but not spinners.
        return ((TextView) input(form, list, i)).getText().toString();
    }

    private static String label(Activity form, int list, int i) {
        // Header rows have a label as well, which is how the section title at NOME - 1 is read.
        return ((TextView) row(form, list, i).getChildAt(0)).getText().toString();
    }

    //the host stand-in again, on a copy of its data with one line changed
    private void hostWith(String line, String changed) throws Exception {
        // The data file is read from a path relative to the working directory, so tests must run
        // from the project root.
        String data = new String(Files.readAllBytes(Paths.get("stubs/cardhost-data.txt")), StandardCharsets.UTF_8);
        // Fails early if the line is absent, since replace would then change nothing and the test
        // would run on unchanged data.
        assertTrue(data.contains(line));
        Path copy = Files.createTempFile("cardhost", ".txt");
        copy.toFile().deleteOnExit();
        Files.write(copy, data.replace(line, changed).getBytes(StandardCharsets.UTF_8));
        // The running host is stopped before the new one starts; stop(0) does not wait for
        // exchanges in progress.
        host.stop(0);
        host = CardHostStub.start(0, copy);
        // The actual listening port is read back from the new host and written synchronously with
        // commit, so the next screen calls the restarted host.
        prefs.edit().putString("pref_serverurl", "http://localhost:" + host.getAddress().getPort() + "/evo").commit();
    }

    @Test
    public void registrationEntryOpensTheFormForAKnownOrNewCardAndRefusesOthersInline() {
        // Card 8039001000000014 exists in the host data, so the entry starts the form with UPD and
        // the holder's stored fields.
        Intent known = nextStarted(regEntry("8039001000000014"));
        assertEquals(RegistraCardCampiAnagraficaListaActivity.class.getName(), known.getComponent().getClassName());
        assertEquals("8039001000000014", known.getStringExtra("IDCARD"));
        assertEquals("UPD", known.getStringExtra("OPE"));
        assertEquals("REGCARD", known.getStringExtra("AMBITO"));
        assertTrue(known.getStringExtra("CAMPICARD").contains("Rossi"));

        // bit 8 of PARAM01: an empty code asks the empty form of a new card
        Intent blank = nextStarted(regEntry(""));
        assertEquals("", blank.getStringExtra("IDCARD"));
        assertEquals("ADD", blank.getStringExtra("OPE"));
        assertFalse(blank.getStringExtra("CAMPICARD").contains("Rossi"));

        // A well-formed code the host does not know keeps the user on the entry screen with the
        // host's message.
        RegistraCardInserisciActivity unknown = regEntry("8039001000000097");
        assertEquals("Carta inesistente", text(unknown, R.id.registracardinserisci_txtErrors));
        assertNull(nextStarted(unknown));

        // a wrong check digit: the host would refuse it as unknown, so this text means nothing went
        RegistraCardInserisciActivity invalid = regEntry("8039001000000015");
        // The message equals the eighth field of REG, and no form is started.
        assertEquals("Carta non valida", text(invalid, R.id.registracardinserisci_txtErrors));
        assertNull(nextStarted(invalid));
    }

    @Test
    public void registrationFormStoresANewHolderThatTheNextLookupShows() {
        // A blank entry gives the ADD form, whose fields start empty.
        RegistraCardCampiAnagraficaListaActivity form = regForm("");
        assertEquals("", value(form, REG_ROWS, NOME));
        fill(form, REG_ROWS, NOME, "Elena");
        fill(form, REG_ROWS, COGNOME, "Galli");
        fill(form, REG_ROWS, DATA, "09/09/1999");
        ((Spinner) input(form, REG_ROWS, SESSO)).setSelection(2);
        fill(form, REG_ROWS, CAP, "40121");
        fill(form, REG_ROWS, EMAIL, "elena.galli@example.it");
        ((CheckBox) input(form, REG_ROWS, PRIVACY)).setChecked(true);
        click(form, R.id.btnConferma);

        RegistraCardEsitoActivity outcome = follow(form, RegistraCardEsitoActivity.class);
        // The host assigns 8039001000000097, the same code the entry test shows as unknown, so the
        // lookup below finds the new holder under it.
        assertEquals("Operazione eseguita\nCarta 8039001000000097 registrata\nTitolare: Elena Galli\nSaldo punti: 0",
                text(outcome, R.id.esito_txtDati));

        RegistraCardCampiAnagraficaListaActivity again = regForm("8039001000000097");
        assertEquals("Dati anagrafici", label(again, REG_ROWS, NOME - 1));
        assertEquals("Nome", label(again, REG_ROWS, NOME));
        assertEquals("8039001000000097", value(again, REG_ROWS, IDCARD));
        // An existing card's code is shown but cannot be edited.
        assertFalse(input(again, REG_ROWS, IDCARD).isEnabled());
        assertEquals("Elena", value(again, REG_ROWS, NOME));
        assertEquals("09/09/1999", value(again, REG_ROWS, DATA));
        assertEquals("F", ((Spinner) input(again, REG_ROWS, SESSO)).getSelectedItem());
        assertEquals("40121", value(again, REG_ROWS, CAP));
        // Fields left blank are stored as empty, not filled with defaults.
        assertEquals("", value(again, REG_ROWS, PROV));
        assertTrue(((CheckBox) input(again, REG_ROWS, PRIVACY)).isChecked());
        // The row after the privacy checkbox has an image where other rows have their input.
        assertTrue(input(again, REG_ROWS, INFOPRIV) instanceof ImageView);
    }

    @Test
    public void registrationFormListsEveryFaultInOneDialogAndSendsNothing() {
        RegistraCardCampiAnagraficaListaActivity form = regForm("");
        // Each value breaks one rule, and Cognome and the privacy checkbox are left empty, so
        // every check in the form fails at once.
        fill(form, REG_ROWS, NOME, "E");
        fill(form, REG_ROWS, DATA, "9/9/1999");
        fill(form, REG_ROWS, CAP, "401");
        fill(form, REG_ROWS, EMAIL, "elena@");
        fill(form, REG_ROWS, TEL, "051 23");
        click(form, R.id.btnConferma);

        assertEquals("Operazione non eseguita", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // One line per broken rule, in form order, joined with newlines in a single dialog.
        assertEquals("Il campo Nome deve contenere almeno 2 caratteri\n"
                + "Il campo Cognome è obbligatorio\n"
                + "Il campo Data di nascita deve contenere una data valida (gg/mm/aaaa)\n"
                + "Il campo CAP deve contenere almeno 5 caratteri\n"
                + "Il campo E-mail deve contenere un indirizzo e-mail valido\n"
                + "Il campo Telefono deve contenere un numero di telefono valido\n"
                + "Il campo Consenso privacy è obbligatorio", dialogMessage());
        // Validation blocks the request entirely, so no outcome screen is started.
        assertNull(nextStarted(form));
    }

    @Test
    public void moveEntryOpensTheFormWithTheOldCardsHolderAndRefusesAnAssignedNewCardInline() {
        SpostaCardInserisciActivity entry = moveEntry("8039001000000014", "8039001000000071");
        SpostaCardCampiAnagraficaListaActivity form = follow(entry, SpostaCardCampiAnagraficaListaActivity.class);
        // The form's own intent shows what the entry passed on: both codes and the AMBITO that
        // marks the move flow.
        Bundle sent = form.getIntent().getExtras();
        assertEquals("8039001000000071", sent.getString("IDCARDNUOVA"));
        assertEquals("8039001000000014", sent.getString("IDCARDVECCHIA"));
        assertEquals("SPOSTACARD", sent.getString("AMBITO"));
        // The move form is prefilled with the old card holder's data.
        assertEquals("Rossi", value(form, MOVE_ROWS, COGNOME));
        assertEquals("mario.rossi@example.it", value(form, MOVE_ROWS, EMAIL));

        // 8039001000000022 already has a holder, so the move is refused inline before any form
        // opens.
        SpostaCardInserisciActivity assigned = moveEntry("8039001000000014", "8039001000000022");
        assertEquals("Carta nuova già assegnata", text(assigned, R.id.spostacardinserisci_txtErrors));
        assertNull(nextStarted(assigned));

        SpostaCardInserisciActivity invalid = moveEntry("8039001000000014", "8039001000000070");
        // The message equals the last field of MOVE.
        assertEquals("Carta non valida", text(invalid, R.id.spostacardinserisci_txtErrors));
        assertNull(nextStarted(invalid));
    }

    @Test
    public void moveFormMovesHolderAndBalancesOnceAndAStaleFormIsRefused() {
        SpostaCardCampiAnagraficaListaActivity form = follow(moveEntry("8039001000000014", "8039001000000071"),
                SpostaCardCampiAnagraficaListaActivity.class);
        // Both forms are opened for the same old card before either is confirmed, so the second
        // still shows a holder that the first will move away.
        SpostaCardCampiAnagraficaListaActivity stale = follow(moveEntry("8039001000000014", "8039001000000089"),
                SpostaCardCampiAnagraficaListaActivity.class);
        fill(form, MOVE_ROWS, TEL, "3330000000");
        click(form, R.id.btnConferma);

        SpostaCardEsitoActivity outcome = follow(form, SpostaCardEsitoActivity.class);
        // Amounts come back formatted with a comma and two decimals, as FormatUtils.formatAmount
        // produces from cents.
        assertEquals("Operazione eseguita\nTitolare spostato sulla carta 8039001000000071\nSaldo credito: 2500,00\n"
                + "Saldo punti: 12000", text(outcome, R.id.esito_txtDati));
        // The telephone typed on the move form is now the new card's stored value.
        assertEquals("3330000000", value(regForm("8039001000000071"), REG_ROWS, TEL));

        click(stale, R.id.btnConferma);
        // Once the first move is done, the old card has no holder, so the second confirm is
        // refused in a dialog and nothing is started.
        assertEquals("Carta vecchia senza titolare", dialogMessage());
        assertNull(nextStarted(stale));
    }

    @Test
    public void outcomeButtonReopensTheFirstScreenOfItsFlowWithTitleAndSettings() {
        // Outcome screens are started directly with the extras a flow would pass, so no host call
        // is needed.
        EsitoActivity registered = start(RegistraCardEsitoActivity.class, extras("AMBITO", "REGCARD",
                "TITOLOREGCARD_INSERISCI", "Registra carta", "PARAM01", REG, "CARDREGSTATO", "0", "MSG01", "Carta registrata"));
        registered.onBackPressed();
        // Back is ignored on the outcome screen.
        assertFalse(registered.isFinishing()); // only the button leaves the outcome
        click(registered, R.id.esito_btnNuovo);
        RegistraCardInserisciActivity reg = follow(registered, RegistraCardInserisciActivity.class);
        // The title comes from TITOLOREGCARD_INSERISCI and the help from PARAM01, both passed
        // through the outcome to the new entry screen.
        assertEquals("Registra carta", text(reg, R.id.registracardinserisci_txtTitle));
        assertEquals("Registrazione titolare carta", text(reg, R.id.registracardinserisci_txtHelp));

        EsitoActivity moved = start(SpostaCardEsitoActivity.class, extras("AMBITO", "SPOSTACARD",
                "TITOLOSPOSTACARD_INSERISCI", "Sposta carta", "PARAM01", MOVE, "CARDREGSTATO", "0", "MSG01", "Spostata"));
        click(moved, R.id.esito_btnNuovo);
        SpostaCardInserisciActivity move = follow(moved, SpostaCardInserisciActivity.class);
        // The move flow uses its own TITOLOSPOSTACARD_INSERISCI key for the same purpose.
        assertEquals("Sposta carta", text(move, R.id.spostacardinserisci_txtTitle));
        assertEquals("Sposta titolare e saldi", text(move, R.id.spostacardinserisci_txtHelp));
    }

    // a field without section inside a section: no second header, one row per field
    @Test
    public void formKeepsOneRowPerFieldWhenAFieldWithoutSectionSitsInsideOne() throws Exception {
        // The NOTE line is inserted just before COGNOME inside the ANA section, so Note sits at
        // index 4, Cognome at 5 and privacy at 16; a header for its section would shift every
        // later row by two.
        hostWith("ANA\tDati anagrafici\tCOGNOME", "-\t-\tNOTE\tNote\t-\tINPUT\tTEXT\tNote\t0\t20\t-\t-\t-\t-\n"
                + "ANA\tDati anagrafici\tCOGNOME");
        RegistraCardCampiAnagraficaListaActivity form = regForm("8039001000000022");
        assertEquals("Note", label(form, REG_ROWS, NOME + 1));
        assertEquals("Cognome", label(form, REG_ROWS, COGNOME + 1));
        assertTrue(input(form, REG_ROWS, PRIVACY + 1) instanceof CheckBox);

        // Saving and reloading shows the extra field is stored under its own code while the other
        // fields keep their values.
        fill(form, REG_ROWS, NOME + 1, "cliente storico");
        click(form, R.id.btnConferma);
        follow(form, RegistraCardEsitoActivity.class);
        RegistraCardCampiAnagraficaListaActivity again = regForm("8039001000000022");
        assertEquals("cliente storico", value(again, REG_ROWS, NOME + 1));
        assertEquals("Bianchi", value(again, REG_ROWS, COGNOME + 1));
        assertEquals("3402223344", value(again, REG_ROWS, TEL + 1));
    }

    // an options list the host leaves empty: no choice to show, the rest of the form still goes
    @Test
    public void aSelectWithoutOptionsGetsNoChoiceAndTheFormsStillOpenAndSend() throws Exception {
        // Both option columns become -, so the select has no values or labels to offer.
        hostWith("Sesso\t0\t1\t-\t-\t|M|F\t|Maschio|Femmina", "Sesso\t0\t1\t-\t-\t-\t-");
        RegistraCardCampiAnagraficaListaActivity form = regForm("8039001000000022");
        // The row holds only its label; getChildAt past the last child gives null.
        assertNull(input(form, REG_ROWS, SESSO));
        // The form still validates and sends without the missing select.
        click(form, R.id.btnConferma);
        follow(form, RegistraCardEsitoActivity.class);

        SpostaCardCampiAnagraficaListaActivity move = follow(moveEntry("8039001000000022", "8039001000000071"),
                SpostaCardCampiAnagraficaListaActivity.class);
        // The move form builds the same row with no input, and the fields after it still load.
        assertNull(input(move, MOVE_ROWS, SESSO));
        assertEquals("Bianchi", value(move, MOVE_ROWS, COGNOME));
    }

    // an operation type that is no number enables every control, as the entry screens read it
    @Test
    public void entryScreensTakeAnOperationTypeThatIsNoNumberAsAllEnabled() {
        // REG.substring(2) drops the leading 15, so PARAM01 becomes X|15|CARD_NBF1|...;
        // MOVE.substring(1) below gives X#15#... in the same way.
        RegistraCardInserisciActivity reg = start(RegistraCardInserisciActivity.class, extras("PARAM01", "X" + REG.substring(2)));
        assertTrue(shown(reg, R.id.registracardinserisci_btnCerca));
        // Opening the entry screen does not start a form by itself.
        assertNull(nextStarted(reg));
        SpostaCardInserisciActivity move = start(SpostaCardInserisciActivity.class, extras("PARAM01", "X" + MOVE.substring(1)));
        assertTrue(shown(move, R.id.spostacardinserisci_btnCerca));
    }

    @Test
    public void aScannedCodeComesBackToTheScreenThatAskedForIt() {
        RegistraCardInserisciActivity reg = start(RegistraCardInserisciActivity.class, extras("PARAM01", REG));
        // A scan on the registration entry goes straight on to the form, carrying the scanned code
        // as IDCARD.
        scan(reg, R.id.registracardinserisci_btnRileva, "8039001000000014");
        assertEquals("8039001000000014", nextStarted(reg).getStringExtra("IDCARD"));

        SpostaCardInserisciActivity move = start(SpostaCardInserisciActivity.class, extras("PARAM01", MOVE));
        type(move, R.id.spostacardinserisci_txtCodiceVecchio, "8039001000000014");
        // On the move entry the scan fills the new card code, while the typed old code is kept and
        // both reach the form.
        scan(move, R.id.spostacardinserisci_btnRileva, "8039001000000071");
        Intent form = nextStarted(move);
        assertEquals("8039001000000071", form.getStringExtra("IDCARDNUOVA"));
        assertEquals("8039001000000014", form.getStringExtra("IDCARDVECCHIA"));
    }
}
