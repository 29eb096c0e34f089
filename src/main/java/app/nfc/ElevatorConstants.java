package app.nfc;

public class ElevatorConstants {
    /** The payload of the elevator-type APDU from a reader that controls an elevator. */
    public static final byte[] ELEVATOR_FLAG = {0x01};
}
