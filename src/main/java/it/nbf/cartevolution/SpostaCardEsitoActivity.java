package it.nbf.cartevolution;

//esito del flusso di card move
public class SpostaCardEsitoActivity extends EsitoActivity {
}
