/*
 * Builds the byte packets that carry a card credential to the firmware. Both builders first call
 * getEncryptKey, which obtains a key pair from KeyCrypto and derives a shared secret from it and
 * the firmware public key. The first 16 bytes of that secret become the cipher key.
 * buildCardPacket chooses by CARD_ENCODING_TYPE: type 0 XORs the card data with a stream taken
 * from the serial and the time, and any other type builds a length-prefixed header, encrypts it
 * and prepends the app public key. buildEncryptedCardPacket builds that header without the time
 * stream, and any failure is logged and yields null.
 */
package app.card.packet;

import java.util.Arrays;
import java.util.HashMap;

import app.nfc.credential.model.CardData;

public class CardPacketBuilder {

    /**
     * Set by getInstance on its first call; it is public and nothing else here writes it.
     */
    public static CardPacketBuilder instance;

    public static String logTag = "j";

    /**
     * Makes one deriveSharedSecret call on freshly allocated buffers and discards the result; no
     * fields are set.
     */
    public CardPacketBuilder() {
        byte[] dummyFirmwarePubKey = new byte[40];
        byte[] dummyPrivKey = new byte[21];
        KeyCrypto.deriveSharedSecret(dummyFirmwarePubKey, dummyPrivKey);
    }

    /**
     * Creates the builder on the first call and returns that same object on every later call.
     */
    public static CardPacketBuilder getInstance() {
        if (instance == null) {
            instance = new CardPacketBuilder();
        }

        return instance;
    }

    /**
     * Returns null when firmwarePubKey is null. Otherwise it returns the map from generateKeyPair,
     * whose privateKey entry is used here and whose publicKey entry the builders read, with a
     * sharedKey entry added from the firmware key and that private key. A new generateKeyPair call
     * is made on every invocation.
     */
    public final HashMap getEncryptKey(byte[] firmwarePubKey)
    {
        HashMap map = null;

        if (firmwarePubKey != null) {
            map = KeyCrypto.generateKeyPair();
            byte[] sharedKey = KeyCrypto.deriveSharedSecret(firmwarePubKey, (byte[]) map.get("privateKey"));
            map.put("sharedKey", sharedKey);
            AppLog.debug(logTag, "getEncryptKey : firmwareKey: " + ByteUtils.toHex(firmwarePubKey));
        }
        return map;
    }

    /**
     * Returns null on any exception, for example a non-numeric CARD_ENCODING_TYPE, or a null
     * firmwareKey, which makes getEncryptKey return null so that keys.get fails. The keys are
     * fetched before the switch, so even type 0, which never uses them, needs a usable
     * firmwareKey.
     */
    public byte[] buildCardPacket(CardData cardData, long time, byte[] firmwareKey, byte[] serialBytes) {
        byte[] cardEncryptedData = null;
        try {
            int encodeType = Integer.parseInt(cardData.get("CARD_ENCODING_TYPE"));
            HashMap<String, byte[]> keys = getEncryptKey(firmwareKey);
            byte[] sharedKey = keys.get("sharedKey");
            byte[] publicKey = keys.get("publicKey");
            byte[] key = Arrays.copyOfRange(sharedKey, 0, 16);

            switch (encodeType){
                case 0:
                    // Plain card data XOR-ed with a stream derived from the serial and the time
                    byte[] plainData = ByteUtils.parseHex(cardData.get("CARD_DATA"));

                    AppLog.warn(logTag+"20201209@", "PacketBuilder time : "+time);

                    // The serial is copied into a 16-byte buffer. A shorter serial leaves the
                    // remaining bytes zero, and more than 16 bytes throws, which ends in a null
                    // return.
                    byte[] streamKey = new byte[16];
                    for (int i=0; i<serialBytes.length; i++) {
                        streamKey[i] = serialBytes[i];
                    }
                    long streamTime = CardCipher.getInstance().deriveStream(streamKey, time);
                    String hexStreamTime = ByteUtils.intToHex((int) streamTime);
                    byte[] encryptedTime = ByteUtils.hexToBytes(hexStreamTime);

                    // The type-0 packet is the marker byte 0, then the time stream in the clear,
                    // then the XOR-ed data.
                    byte[] encType = new byte[]{0};

                    // i walks the output while loopCount cycles through encryptedTime; with a
                    // 4-byte stream, data bytes 0 to 5 use stream bytes 0, 1, 2, 3, 0, 1.
                    int i = 0;
                    int loopCount = 0;
                    byte[] encryptedData = new byte[plainData.length];
                    for (byte inData : plainData) {
                        encryptedData[i] = (byte) (inData ^ encryptedTime[loopCount++]);
                        if (loopCount == encryptedTime.length) {
                            loopCount = 0;
                        }
                        i++;
                    }

                    cardEncryptedData = ByteUtils.concat(encType, encryptedTime, encryptedData);

                    break;

                default:
                    // Length-prefixed card fields, encrypted with the shared key and prefixed with the app public key
                    byte[] encodedCardType = ByteUtils.intToBytes(encodeType);

                    // Each variable-length part of the header is preceded by its intToBytes
                    // length: the type, the card fields, the payload and, in this branch only, the
                    // time stream.
                    byte[] encodedCardTypeSize = ByteUtils.intToBytes(encodedCardType.length);

                    // Uses the character count of the CARD_DATA_BIT string: "26" has length 2, so
                    // 2/256+1 gives 1.
                    byte[] cardDataBitSize = ByteUtils.intToBytes((cardData.get("CARD_DATA_BIT").length() / 256) + 1);

                    // Integer division drops the remainder, so a CARD_DATA_BIT of 26 gives 3.
                    byte[] cardDataByteSize = ByteUtils.intToBytes(Integer.parseInt(cardData.get("CARD_DATA_BIT")) / 8);
                    // The seven fields are joined without separators and encoded with the platform
                    // default charset; a null field is written as the text null.
                    byte[] cardFields = (cardData.get("CARD_DATA") + cardData.get("START_DATE_EPOCH") + cardData.get("END_DATE_EPOCH") + cardData.get("REFRESH") + cardData.get("CARD_DATA_BIT") + cardData.get("CARD_ENCODING_TYPE") + cardData.get("FORMAT_CODE")).getBytes();
                    byte[] cardLen = ByteUtils.intToBytes(cardFields.length);

                    byte[] cardExData = cardData.getPayload();
                    byte[] cardExLen = ByteUtils.intToBytes(cardExData.length);

                    CardCipher cipher = CardCipher.getInstance();
                    // Unlike type 0, this time stream is keyed by the first 16 bytes of the shared
                    // secret, and it is carried inside the encrypted header.
                    long keyStreamTime = cipher.deriveStream(key, time);
                    String hexKeyStreamTime = ByteUtils.intToHex((int) keyStreamTime);
                    byte[] keyEncryptedTime = ByteUtils.hexToBytes(hexKeyStreamTime);
                    byte[] encryptedTimeLen = ByteUtils.intToBytes(keyEncryptedTime.length);

                    byte[] header = ByteUtils.concat(encodedCardTypeSize, encodedCardType, cardDataBitSize, cardDataByteSize, cardLen, cardFields, cardExLen, cardExData, encryptedTimeLen, keyEncryptedTime);


                    // The 16-byte key is passed for both of encrypt's key arguments. The result is
                    // then prefixed with the public key of this call's pair, which is the pair
                    // whose private key produced sharedKey.
                    byte[] encryptData = KeyCrypto.encrypt(header, key, key);


                    cardEncryptedData = ByteUtils.concat(publicKey, encryptData);

                    // This check only logs; a packet whose first header byte is not 1 is still
                    // returned.
                    if (header[0] != 1) {
                        AppLog.warn(logTag, "Invalid read data");
                    }
                    AppLog.warn(logTag + "20201209@", "Encrypted Card !! card encrypt flow action");
                    AppLog.debug(logTag, "cardPacket Build : " + ByteUtils.toHex(header));
                    break;
            }

        } catch (Exception e) {
            AppLog.error(logTag, "cardPacket Build failure : " + e.getMessage());
            return null;
        }

        return cardEncryptedData;
    }

    /**
     * Builds the same header as the non-zero branch of buildCardPacket but with no time stream, so
     * it takes no time or serial. It returns null on any exception, including a null firmwareKey.
     */
    public byte[] buildEncryptedCardPacket(CardData cardData, byte[] firmwareKey) {
        byte[] enc = null;
        try {

            HashMap<String, byte[]> keys = getEncryptKey(firmwareKey);
            byte[] sharedKey = keys.get("sharedKey");
            byte[] publicKey = keys.get("publicKey");

            AppLog.debug(logTag, "app pubkey : " + ByteUtils.toHex(publicKey));
            byte[] key = Arrays.copyOfRange(sharedKey, 0, 16);

            byte[] encodedCardType = ByteUtils.intToBytes(Integer.parseInt(cardData.get("CARD_ENCODING_TYPE")));

            byte[] encodedCardTypeSize = ByteUtils.intToBytes(encodedCardType.length);

            byte[] cardDataBitSize = ByteUtils.intToBytes((cardData.get("CARD_DATA_BIT").length() / 256) + 1);

            byte[] cardDataByteSize = ByteUtils.intToBytes(Integer.parseInt(cardData.get("CARD_DATA_BIT")) / 8);
            byte[] cardFields = (cardData.get("CARD_DATA") + cardData.get("START_DATE_EPOCH") + cardData.get("END_DATE_EPOCH") + cardData.get("REFRESH") + cardData.get("CARD_DATA_BIT") + cardData.get("CARD_ENCODING_TYPE") + cardData.get("FORMAT_CODE")).getBytes();
            byte[] cardLen = ByteUtils.intToBytes(cardFields.length);

            byte[] cardExData = cardData.getPayload();
            byte[] cardExLen = ByteUtils.intToBytes(cardExData.length);

            byte[] header = ByteUtils.concat(encodedCardTypeSize, encodedCardType, cardDataBitSize, cardDataByteSize, cardLen, cardFields, cardExLen, cardExData);


            byte[] encryptData = KeyCrypto.encrypt(header, key, key);

            AppLog.debug(logTag, "enc data: "+ByteUtils.toHex(encryptData));

            enc = ByteUtils.concat(publicKey, encryptData);
            if (header[0] != 1) {
                AppLog.warn(logTag, "Invalid read data");
            }

        } catch (Exception e) {
            AppLog.error(logTag, "cardPacket Build failure : " + e.getMessage());
            return null;
        }


        return enc;


    }

}
