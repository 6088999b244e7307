package it.nbf.cartevolution;

/**
 * A screen of the larger program that this part only opens.
 */
public class CouponMainActivity extends MenuLauncherActivity {
}
