package app.nfc.credential.model;

import app.card.packet.ByteUtils;

import java.util.HashMap;

/**
 * One mobile card: the text fields of the card JSON (CARD_DATA and PAYLOAD in hex).
 */
public class CardData {
    private final HashMap<String, Object> fields;

    public CardData(HashMap<String, Object> fields) {
        this.fields = fields;
    }

    public String get(String key) {
        Object value = fields.get(key);
        return value == null ? null : value.toString();
    }

    public byte[] getData() {
        return ByteUtils.parseHex(get("CARD_DATA"));
    }

    /** The bytes of PAYLOAD; none when the card has no payload. */
    public byte[] getPayload() {
        String payload = get("PAYLOAD");
        return payload == null ? new byte[0] : ByteUtils.parseHex(payload);
    }
}
