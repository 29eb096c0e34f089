package app.nfc.credential.model;

public class CardConstants {
    /** Format byte of card data encrypted under a key sent in one APDU. */
    public static final Integer FORMAT_KEY = 1;
    /** Format byte of card data encrypted under a key sent in chunks. */
    public static final Integer FORMAT_CARD = 2;
}
