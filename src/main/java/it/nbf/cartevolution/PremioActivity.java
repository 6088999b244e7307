package it.nbf.cartevolution;

/**
 * A screen of the larger program that this part only opens.
 */
public class PremioActivity extends MenuLauncherActivity {
}
