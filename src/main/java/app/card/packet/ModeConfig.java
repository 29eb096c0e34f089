package app.card.packet;

import lib.access.sdk.core.AcPreferences;

/**
 * The reader mode and the access rule of a card-data request. In mode "2" readers send their
 * serial and device type before they ask for the card.
 */
public class ModeConfig {
    public static final int ACCESS_OK = 1;
    /** Error of a reader in mode "2" that sent no valid serial. */
    public static final int ERROR_NO_SERIAL = 818;

    public static String getMode() {
        return AcPreferences.getInstance().getMode();
    }

    /** One presentation of the card per guard time. */
    public static int getRetryCount() {
        return ACCESS_OK;
    }

    /** 1 when the card may go to the reader; in mode "2" the reader must have sent its serial. */
    public static int checkAccess(long timer, String serial) {
        if (getMode().equals("2") && (serial == null || serial.isEmpty())) {
            return ERROR_NO_SERIAL;
        }
        return ACCESS_OK;
    }
}
