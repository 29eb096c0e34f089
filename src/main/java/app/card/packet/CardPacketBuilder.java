package app.card.packet;

import java.util.Arrays;
import java.util.HashMap;

import app.nfc.credential.model.CardData;

public class CardPacketBuilder {

    public static CardPacketBuilder instance;

    public static String logTag = "j";

    public CardPacketBuilder() {
        byte[] dummyFirmwarePubKey = new byte[40];
        byte[] dummyPrivKey = new byte[21];
        KeyCrypto.deriveSharedSecret(dummyFirmwarePubKey, dummyPrivKey);
    }

    public static CardPacketBuilder getInstance() {
        if (instance == null) {
            instance = new CardPacketBuilder();
        }

        return instance;
    }

    public final HashMap getEncryptKey(byte[] FIRMWARE_PUB_KEY)
    {
        HashMap map = null;

        if (FIRMWARE_PUB_KEY != null) {
            map = KeyCrypto.generateKeyPair();
            byte[] publicKey = (byte[]) map.get("publicKey");
            byte[] sharedKey = KeyCrypto.deriveSharedSecret(FIRMWARE_PUB_KEY, (byte[]) map.get("privateKey"));
            map.put("sharedKey", sharedKey);
            AppLog.debug(logTag, "getEncryptKey : firmwareKey: " + ByteUtils.toHex(FIRMWARE_PUB_KEY));
        }
        return map;
    }

    public byte[] buildCardPacket(CardData cardData, long time, byte[] firmwareKey, byte[] serialBytes) {
        byte[] cardEncryptedData = null;
        try {
            HashMap<String, byte[]> hashMap;
            int encodeType = Integer.parseInt(cardData.get("CARD_ENCODING_TYPE"));
            hashMap = getEncryptKey(firmwareKey);
            byte[] sharedKey = hashMap.get("sharedKey");
            byte[] publicKey = hashMap.get("publicKey");
            byte[] key = Arrays.copyOfRange(sharedKey, 0, 16);

            switch (encodeType){
                case 0:
                    // Plain card data XOR-ed with a stream derived from the serial and the time
                    byte[] serial = ByteUtils.parseHex(cardData.get("CARD_DATA"));

                    AppLog.warn(logTag+"20201209@", "PacketBuilder time : "+time);

                    byte[] stream0 = new byte[16];
                    for (int i=0; i<serialBytes.length; i++) {
                        stream0[i] = serialBytes[i];
                    }
                    long streamTime = CardCipher.getInstance().deriveStream(stream0, time);
                    String hexStreamTime = ByteUtils.intToHex((int) streamTime);
                    byte[] encryptedTime = ByteUtils.hexToBytes(hexStreamTime);

                    byte[] encType = new byte[]{0};

                    int i = 0;
                    int loopCount = 0;
                    byte[] encryptedData = new byte[serial.length];
                    for (byte inData : serial) {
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
                    byte[] encodedCardType = ByteUtils.intToBytes(Integer.parseInt(cardData.get("CARD_ENCODING_TYPE")));

                    byte[] encodedCardTypeSize = ByteUtils.intToBytes(encodedCardType.length);

                    byte[] cardDataBitSize = ByteUtils.intToBytes((cardData.get("CARD_DATA_BIT").length() / 256) + 1);

                    byte[] cardDatas0 = ByteUtils.intToBytes(Integer.parseInt(cardData.get("CARD_DATA_BIT")) / 8);
                    byte[] cardDatas = (cardData.get("CARD_DATA") + cardData.get("START_DATE_EPOCH") + cardData.get("END_DATE_EPOCH") + cardData.get("REFRESH") + cardData.get("CARD_DATA_BIT") + cardData.get("CARD_ENCODING_TYPE") + cardData.get("FORMAT_CODE")).getBytes();
                    byte[] cardLen = ByteUtils.intToBytes(cardDatas.length);

                    byte[] cardExData = cardData.getPayload();
                    byte[] cardExLen = ByteUtils.intToBytes(cardExData.length);

                    CardCipher cipher = CardCipher.getInstance();
                    long streamTime0 = cipher.deriveStream(key, time);
                    String hexStreamTime0 = ByteUtils.intToHex((int) streamTime0);
                    byte[] encryptedTime0 = ByteUtils.hexToBytes(hexStreamTime0);
                    byte[] encryptedTimeLen = ByteUtils.intToBytes(encryptedTime0.length);

                    byte[] header = ByteUtils.concat(encodedCardTypeSize, encodedCardType, cardDataBitSize, cardDatas0, cardLen, cardDatas, cardExLen, cardExData, encryptedTimeLen, encryptedTime0);


                    byte[] encryptData = KeyCrypto.encrypt(header, key, key);


                    cardEncryptedData = ByteUtils.concat(publicKey, encryptData);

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

    public byte[] buildEncryptedCardPacket(CardData cardData, byte[] firmwareKey) {
        byte[] enc = null;
        try {

            HashMap<String, byte[]> hashMap;

            hashMap = getEncryptKey(firmwareKey);
            byte[] sharedKey = hashMap.get("sharedKey");
            byte[] publicKey = hashMap.get("publicKey");

            AppLog.debug(logTag, "app pubkey : " + ByteUtils.toHex(publicKey));
            byte[] key = Arrays.copyOfRange(sharedKey, 0, 16);

            byte[] encodedCardType = ByteUtils.intToBytes(Integer.parseInt(cardData.get("CARD_ENCODING_TYPE")));

            byte[] encodedCardTypeSize = ByteUtils.intToBytes(encodedCardType.length);

            byte[] cardDataBitSize = ByteUtils.intToBytes((cardData.get("CARD_DATA_BIT").length() / 256) + 1);

            byte[] cardDatas0 = ByteUtils.intToBytes(Integer.parseInt(cardData.get("CARD_DATA_BIT")) / 8);
            byte[] cardDatas = (cardData.get("CARD_DATA") + cardData.get("START_DATE_EPOCH") + cardData.get("END_DATE_EPOCH") + cardData.get("REFRESH") + cardData.get("CARD_DATA_BIT") + cardData.get("CARD_ENCODING_TYPE") + cardData.get("FORMAT_CODE")).getBytes();
            byte[] cardLen = ByteUtils.intToBytes(cardDatas.length);

            byte[] cardExData = cardData.getPayload();
            byte[] cardExLen = ByteUtils.intToBytes(cardExData.length);

            byte[] header = ByteUtils.concat(encodedCardTypeSize, encodedCardType, cardDataBitSize, cardDatas0, cardLen, cardDatas, cardExLen, cardExData);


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
