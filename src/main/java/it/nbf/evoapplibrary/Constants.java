package it.nbf.evoapplibrary;

public final class Constants {

    public static final class Defaults {
        /**
         * Boxed Integer: compare it with equals, not ==, against other Integer values.
         */
        public static final Integer DEFAULT_VALUE = 1;
    }
}
