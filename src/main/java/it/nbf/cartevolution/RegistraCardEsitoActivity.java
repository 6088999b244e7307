package it.nbf.cartevolution;

//esito del flusso di card registration
public class RegistraCardEsitoActivity extends EsitoActivity {
}
