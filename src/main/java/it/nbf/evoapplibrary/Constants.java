package it.nbf.evoapplibrary;

public final class Constants {

    public static final class Defaults {
        /**
         * Seconds the slide menu takes to open or close when pref_tad03 can't be read. A boxed
         * Integer: compare it with equals, not ==, against other Integer values.
         */
        public static final Integer MENU_SLIDE_SECONDS = 1;
    }
}
