/*
 * Answers APDU commands from an NFC reader, acting as a mobile access credential. processApdu
 * matches the four header bytes of each command against the apduCommands table and hands the
 * command to a helper. A session starts with the select command, which clears progress. The reader
 * then supplies either an RSA key (whole, or assembled over several commands with a length
 * trailer) or an ECC key, plus device info, serial and type, and repeated card-data requests pull
 * the encrypted credential out in pieces. Keys, counters and the cached packet are static fields
 * shared by every instance, and a guard listener registered in the constructor resets progress
 * when the guard is released.
 */
package app.nfc.card;

import app.ApiConstants;
import app.nfc.ElevatorConstants;
import app.nfc.GuardManager;
import app.SessionStore;
import app.nfc.credential.model.CardConstants;
import app.nfc.credential.model.CardData;
import app.nfc.report.ErrorStateManager;
import app.card.packet.AppLog;
import app.card.packet.ByteUtils;
import app.card.packet.CardPacketBuilder;
import app.card.packet.ChunkPolicy;
import app.card.packet.CryptoUtils;
import app.card.packet.KeyCrypto;
import app.card.packet.ModeConfig;
import app.card.packet.TraceLog;

import android.content.Context;

import com.belrevo.android.libsupremaac.SupremaAc;
import com.belrevo.android.libsupremaac.nfc.AcNFCService;

import java.util.Arrays;

public class NfcCardHandler {

    public static final String logTag;
    public AcNFCService.TapTimeoutCallback nfcServiceCallback;
    /**
     * Device-info bytes from the reader. Only one byte is held, so storeDeviceInfo refuses longer
     * payloads, and that byte is the status passed to onSendData.
     */
    public byte[] deviceInfo;
    public static byte[] rsaPublicKey;
    public static byte[] eccPublicKey;
    /**
     * RSA key assembled over several commands by assembleRsaPublicKey. When it is non-null it
     * takes precedence over the ECC key and the single-command RSA key for card-data requests.
     */
    public static byte[] rsaPublicKeyBuffer;
    /**
     * Complete encrypted card packet for the ECC path, built in parseEccPublicKey and sent out in
     * pieces by sendNextEccChunk.
     */
    public static byte[] eccEncryptedData;
    public NfcCardHandler.GuardCallback guardCallback;
    /**
     * Positions of rows in apduCommands, set in the static block to 0 through 9 in declaration
     * order.
     */
    public static final Integer idxSelectFile;
    public static final Integer idxGetChallenge;
    public static final Integer idxRequestAuth;
    public static final Integer idxRsaPublicKey;
    public static final Integer idxEccPublicKey;
    public static final Integer idxCardData;
    public static final Integer idxDeviceInfo;
    public static final Integer idxSerialData;
    public static final Integer idxDeviceType;
    public static final Integer idxElevatorType;
    public static final byte[][] apduCommands;
    public static int rsaChunkLength;
    public static int rsaTrailerLength;
    /**
     * Size of the current transfer and how much of it has gone. RSA key assembly and both
     * card-data paths share these two counters, so each new transfer must set them first.
     */
    public static int totalLength;
    public static int processedLength;
    public static int chunkSize;
    public static String serialNumber;
    public static String deviceType;
    public static boolean isElevatorDevice;
    public static final byte[] continueResponse;
    public static final byte[] partialResponse;
    public static final byte[] successResponse;
    /**
     * Encrypted card packet, built once by buildCardPacket and reused for later chunks until
     * resetState clears it.
     */
    public static byte[] cachedCardData;
    public SupremaAc.NfcEventListener eventListener;

    /**
     * Registers a guard listener with the shared GuardManager, so each release of the guard calls
     * resetState on this instance.
     */
    public NfcCardHandler(AcNFCService.TapTimeoutCallback callback) {
        this.deviceInfo = new byte[1];
        this.nfcServiceCallback = callback;
        this.guardCallback = new NfcCardHandler.GuardCallback(this) {
            @Override
            public void onStart() {
                AppLog.debug(logTag, "start nfcGuard time");
            }

            @Override
            public void onRelease() {
                AppLog.debug(logTag, "release nfc guard time");
                this.owner.resetState();
            }
        };
        GuardManager.getInstance().registerCallback(this.guardCallback);
    }

    /**
     * Reads the first device-info byte as unsigned, so 0xFF gives 255 rather than -1. The value is
     * 0 after resetState.
     */
    public final int getDeviceStatus() {
        return this.deviceInfo[0] & 0xFF;
    }

    /**
     * Encrypts the card's own data under the reader's key (cardDataBytes holds the key and param
     * holds its format), then joins head and body into cachedCardData. On success the progress
     * counters restart for a chunked transfer. If the encryption or the card key is null, it
     * returns null and leaves the counters untouched.
     */
    public byte[] buildCardPacket(CardData cardData, byte[] cardDataBytes, int param) {
        byte[] cardKey = cardData.getData();
        if(ApiConstants.debugEnabled) {
            TraceLog.getInstance().log(TraceLog.tag + " : CONFIGURE_PACKET_DATA");
        }
        KeyCrypto.EncryptedData cardEncData = KeyCrypto.encrypt(param, cardDataBytes, cardKey);
        if(ApiConstants.debugEnabled) {
            TraceLog.getInstance().log(TraceLog.tag + " : ENCRYPT_PACKET_DATA");
        }
        if(cardEncData != null && cardKey != null) {
            cachedCardData = new byte[cardEncData.head.length + cardEncData.body.length];
            System.arraycopy(cardEncData.head, 0, cachedCardData, 0, cardEncData.head.length);
            System.arraycopy(cardEncData.body, 0, cachedCardData, cardEncData.head.length, cardEncData.body.length);

            if(ApiConstants.debugEnabled) {
                TraceLog.getInstance().log(TraceLog.tag + " : CONCAT_PACKET_DATA");
            }

            // For example, a 300-byte packet gives totalLength 300, which nextCardDataChunk then
            // sends as 128, 128 and 44 bytes when chunked transfer is on.
            processedLength = 0;
            totalLength = cachedCardData.length;
            AppLog.debug(logTag, "len : " + totalLength + ">> card data (origin)" + ByteUtils.toHex(cachedCardData) );
            return cachedCardData;
        } else {
            AppLog.debug(logTag, "nfc ignore - fail to make card format.. ");
            return null;
        }
    }

    /**
     * Returns the reply to one command, or null to send nothing. The default reply is the two-byte
     * success word. It goes back for commands that only store data, for headers not in the table,
     * and whenever checkActivated fails, in which case the command is not examined at all.
     */
    public byte[] processApdu(CardData cardData, byte[] apduData, Context context, SupremaAc.NfcEventListener eventListener) {
        // A non-null listener replaces the stored one that nextCardDataChunk uses for errors,
        // while a null argument keeps the earlier listener.
        if(null != eventListener) {
            this.eventListener = eventListener;
        }

        byte[] result = new byte[]{(byte)0x90, 0x00};

        if (null != apduData) {
            AppLog.debug(logTag, "process  : " + ByteUtils.toHex(apduData));
        }

        if (!SupremaAc.getInstance().checkActivated()) {
            AppLog.debug(logTag, "skip nfc event, now on the expired card.");
        } else {
            // Only the first four bytes (CLA, INS, P1, P2) are compared, so a shorter command
            // cannot be matched and gets null.
            if (null == apduData || apduData.length < 4) {
                AppLog.error(logTag, "## invalid apdu header");
                return null;
            }
            byte[] apduCmd = new byte[4];
            System.arraycopy(apduData, 0, apduCmd, 0, 4);
            if (Arrays.equals(apduCmd, apduCommands[idxSelectFile])) {
                // While the guard is active a new select gets no reply, and the session state
                // stays as it was.
                if (GuardManager.getInstance().isGuarded()) {
                    AppLog.debug(logTag, "## isGuard.. return!!!!");
                    return null;
                }
                if(this.nfcServiceCallback != null) {
                    this.nfcServiceCallback.onTimeout();
                }

                // A select starts a new session. Serial and type are cleared, and resetState drops
                // progress, the cached packet and the assembled RSA key. Single-command RSA and
                // ECC keys stay until a later key command replaces them.
                serialNumber = "";
                deviceType = "";
                resetState();
                AppLog.debug(logTag, "## 0xA4 - SelectFile  : " + ByteUtils.toHex(apduData));

            } else if (Arrays.equals(apduCmd, apduCommands[idxGetChallenge])) {
                AppLog.debug(logTag, "## 0x84 - GetChallenge - " + ByteUtils.toHex(apduData));
                // After the key is stored the command falls through to the default success word.
                this.storePublicKey(apduData);
            } else if (Arrays.equals(apduCmd, apduCommands[idxRequestAuth])) {
                AppLog.debug(logTag, "## 0x82 - Request Auth");
                return this.encodeCardResponse(cardData, result, rsaPublicKey, CardConstants.FORMAT_KEY);
            } else if (Arrays.equals(apduCmd, apduCommands[idxEccPublicKey])) {
                AppLog.debug(logTag, "## (SendPubkeyToMobile) ecc public key");
                return this.parseEccPublicKey(apduData, cardData);
            } else if (Arrays.equals(apduCmd, apduCommands[idxRsaPublicKey])) {
                AppLog.debug(logTag, "## 0xDA 0x11 (SendPublicKeyToMobile) rsa public key");
                return this.assembleRsaPublicKey(apduData);
            } else if (Arrays.equals(apduCmd, apduCommands[idxCardData])) {
                AppLog.debug(logTag, "## 0xCA 0x12 (GetMobileCredentialData) card data");
                // Order of preference: an assembled RSA key sends chunked card data, then an ECC
                // key sends chunks of its prebuilt packet, then a single-command RSA key sends the
                // whole encrypted packet at once. With no key, the default success word is
                // returned.
                if(null != rsaPublicKeyBuffer) {
                    //send card data
                    result = this.nextCardDataChunk(cardData, result, rsaPublicKeyBuffer, CardConstants.FORMAT_CARD);
                } else {
                    if(null != eccPublicKey) {
                        result = this.sendNextEccChunk(result);
                    } else if(null != rsaPublicKey){
                        //send card data using public key
                        result = this.encodeCardResponse(cardData, result, rsaPublicKey, CardConstants.FORMAT_KEY);
                    } else {
                        AppLog.error(logTag, "## 0xCA 0x12 (GetMobileCredentialData) not prepare pk key, Failed");
                    }
                }

                AppLog.debug(logTag, "## (GetMobileCredentialData) " + processedLength + "/" + totalLength);
                // Completion is judged from the shared counters and needs a nonzero total that has
                // been fully sent. For example, 300 of 300 fires but 0 of 0 does not. This uses
                // the listener argument, not the stored field, and fires only for a serial that is
                // set and not "0". Exceptions from the listener are printed and swallowed.
                if(0 != totalLength && processedLength >= totalLength) {
                    if (ModeConfig.getMode().equals("2")) {
                        ErrorStateManager.getInstance().reportState(80);
                    }
                    if(null != eventListener) {
                        try {
                            if (null != serialNumber && serialNumber.length() > 0 && !serialNumber.equals("0")) {
                                eventListener.onSendData(this.getDeviceStatus(),0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return result;
            } else if (Arrays.equals(apduCmd, apduCommands[idxDeviceInfo])) {
                AppLog.debug(logTag, "## 0xDA 0x13 - SendDeviceInfoToMobile device info -> " +  ByteUtils.toHex(apduData));
                this.storeDeviceInfo(apduData);
            } else if (Arrays.equals(apduCmd, apduCommands[idxSerialData])) {
                // In other modes the serial command is accepted without effect, and serialNumber
                // keeps its value.
                if (ModeConfig.getMode().equals("2")) {
                    AppLog.debug(logTag, "## serial data : " + ByteUtils.toHex(apduData));
                    // hasPayload with 4 needs at least nine bytes: the header, the byte at index 4
                    // and a four-byte serial read from offset 5. The byte at index 4 is not read.
                    if (!hasPayload(apduData, 4)) {
                        AppLog.error(logTag, "## serial data length invalid");
                        return null;
                    }
                    byte[] serialBytes = new byte[4];
                    System.arraycopy(apduData, 5, serialBytes, 0, 4);
                    // The serial is kept as a decimal string. A value of "0" later blocks card
                    // data in nextCardDataChunk.
                    serialNumber = String.valueOf(ByteUtils.toInt(serialBytes));
                    AppLog.debug(logTag, "## serial data : " + serialNumber);
                }
            } else if (Arrays.equals(apduCmd, apduCommands[idxDeviceType])) {
                if (ModeConfig.getMode().equals("2")) {
                    AppLog.debug(logTag, "## device type apdu data : " + ByteUtils.toHex(apduData));
                    if (!hasPayload(apduData, 2)) {
                        AppLog.error(logTag, "## device type length invalid");
                        return null;
                    }
                    byte[] typeBytes = new byte[2];
                    // Two type bytes from offset 5 become the display string that startGuard
                    // receives later.
                    System.arraycopy(apduData, 5, typeBytes, 0, 2);
                    deviceType = ByteUtils.toDisplayString(typeBytes);
                    AppLog.debug(logTag, "## device Type data : " + deviceType);
                }
            } else if (Arrays.equals(apduCmd, apduCommands[idxElevatorType])) {
                AppLog.info(logTag, "## elevator device type: " + ByteUtils.toHex(apduData));
                if (!hasPayload(apduData, 1)) {
                    AppLog.error(logTag, "## elevator device type length invalid");
                    return null;
                }
                byte[] elevatorFlag = new byte[1];
                System.arraycopy(apduData, 5, elevatorFlag, 0, 1);
                // Only the single byte at offset 5 is compared with the elevator flag.
                isElevatorDevice = Arrays.equals(elevatorFlag, ElevatorConstants.ELEVATOR_FLAG);
                AppLog.info(logTag, "## check elevator device : " + isElevatorDevice);
                // The reply carries the access-floor data for the current serial and session key,
                // followed by successResponse.
                String cardID = SessionStore.getInstance().getSessionKey();
                byte[] floorsData = SupremaAc.getInstance().getAccessFloors(serialNumber, cardID);
                result = ByteUtils.appendTrailer(floorsData, successResponse);
            }

            AppLog.debug(logTag, "## nfc return " + ByteUtils.toHex(result));
        }

        return result;
    }

    /**
     * Encrypts the card data under publicKey in one piece and returns head, body and the passed-in
     * result bytes (the success word at both call sites) as a single response. Unlike the chunked
     * paths, it leaves totalLength and processedLength alone.
     */
    public final byte[] encodeCardResponse(CardData cardData, byte[] result, byte[] publicKey, Integer keyFormat) {
        if(null == cardData) {
            AppLog.debug(logTag, "nfc ignore - fail to get card data. ");
            return null;
        }

        KeyCrypto.EncryptedData encData = KeyCrypto.encrypt(keyFormat, publicKey, cardData.getData());
        if(null != encData) {
            byte[] pkData = new byte[encData.head.length + encData.body.length];
            System.arraycopy(encData.head, 0, pkData, 0, encData.head.length);
            System.arraycopy(encData.body, 0, pkData, encData.head.length, encData.body.length);

            AppLog.debug(logTag, "length: " + ByteUtils.appendTrailer(pkData, result).length );
            return ByteUtils.appendTrailer(pkData, result);
        } else {
            AppLog.debug(logTag, "nfc ignore - fail to make card format.. ");
            return null;
        }
    }

    /**
     * Sends the next piece of eccEncryptedData using the counters set by parseEccPublicKey. If the
     * ECC packet was not built, or all of it has already gone, only the success word is returned.
     */
    public final byte[] sendNextEccChunk(byte[] result) {
        if(null == eccEncryptedData) {
            AppLog.error(logTag, "ecc Encryption data Null");
            return successResponse;
        }

        // The pieces follow the same rule as nextCardDataChunk. For example, 200 bytes go as 128
        // with partialResponse, then 72 with successResponse, because 128 + 128 >= 200.
        if(processedLength < totalLength) {
            // send at most 128 bytes per response when chunked transfer is enabled
            if(ChunkPolicy.isChunkedTransfer()) {
                if(processedLength + 128 >= totalLength) {
                    chunkSize = totalLength - processedLength;
                } else {
                    chunkSize = 128;
                }
            } else {
                chunkSize = totalLength;
            }

            byte[] data = new byte[chunkSize];
            System.arraycopy(eccEncryptedData, processedLength, data, 0, chunkSize);
            processedLength += chunkSize;
            AppLog.debug(logTag, " next process. process len " + processedLength);

            // partialResponse marks that more data follows, and the last piece carries
            // successResponse instead.
            if(processedLength < totalLength) {
                return ByteUtils.appendTrailer(data, partialResponse);
            } else {
                AppLog.debug(logTag, "length: " + ByteUtils.appendTrailer(eccEncryptedData, result).length );
                return ByteUtils.appendTrailer(data, successResponse);
            }

        } else {
            return successResponse;
        }
    }

    /**
     * Reads the ECC key from the bytes after the length byte, builds and encrypts the card packet
     * with it at once, and restarts the counters for the chunked ECC transfer. The finally block
     * clears both RSA keys even on failure, so the next card-data request takes the ECC path. The
     * reply is the success word whether or not the packet was built.
     */
    public final byte[] parseEccPublicKey(byte[] apduData, CardData cardData) {
        try {
            byte len = apduData[4];
            eccPublicKey = new byte[len];
            System.arraycopy(apduData, 5, eccPublicKey, 0, len);

            byte[] eccCardPacket = CardPacketBuilder.getInstance().buildEncryptedCardPacket(cardData, eccPublicKey);
            processedLength = 0;
            totalLength = eccCardPacket.length;
            eccEncryptedData = new byte[totalLength];
            System.arraycopy(eccCardPacket, 0, eccEncryptedData, 0, totalLength);
        } catch(Exception e) {
            AppLog.error(logTag, "parseECC Error " + e.getMessage());
            eccPublicKey = null;
            eccEncryptedData = null;
        } finally {
            rsaPublicKey = null;
            rsaPublicKeyBuffer = null;
        }

        return successResponse;
    }

    /**
     * Clears the transfer counters, the assembled RSA key, the cached packet and the device-info
     * status byte, and sets chunkSize back to 128. The single-command RSA key, the ECC key and
     * packet, the serial and the type stay as they are.
     */
    public final void resetState() {
        rsaChunkLength = 0;
        rsaTrailerLength = 0;
        totalLength = 0;
        processedLength = 0;
        chunkSize = 128;
        rsaPublicKeyBuffer = null;

        cachedCardData = null;
        if(null != this.deviceInfo && this.deviceInfo.length > 0) {
            this.deviceInfo[0] = 0;
        }
    }

    /**
     * True when len bytes fit after the four header bytes and the length byte. For a 9-byte
     * command, len 4 passes (4 <= 4) and len 5 fails, and a negative len always fails. The length
     * byte itself is never compared with len.
     */
    private static boolean hasPayload(byte[] apduData, int len) {
        return len >= 0 && apduData.length >= 5 && len <= apduData.length - 5;
    }

    /**
     * Stores device info only when its declared length fits both the command and deviceInfo.
     */
    public final void storeDeviceInfo(byte[] apduData) {
        if (apduData.length < 5) {
            AppLog.error(logTag, "Device-Info - invalid apdu");
            return;
        }
        byte len = apduData[4];
        AppLog.debug(logTag, "Device-Info - len:" + ByteUtils.toHex(apduData));
        AppLog.debug(logTag, "Device-Info - len:" + len);
        // len is a signed byte, so values of 0x80 and above are negative and fail hasPayload.
        // Because deviceInfo holds one byte, only lengths 0 and 1 get through, and 0 copies
        // nothing.
        if (!hasPayload(apduData, len) || len > this.deviceInfo.length) {
            AppLog.error(logTag, "Device-Info - invalid len:" + len);
            return;
        }
        System.arraycopy(apduData, 5, this.deviceInfo, 0, len);
        AppLog.debug(logTag, "Device-Info - data:" + ByteUtils.toHex(this.deviceInfo));
    }

    /**
     * Sends the next piece of the encrypted card packet. When the guard is not active it first
     * runs the access checks and builds the packet if none is cached. While the guard is active
     * those steps are skipped and the piece comes straight from cachedCardData and the counters.
     */
    public final byte[] nextCardDataChunk(CardData cardData, byte[] result, byte[] publicKey, Integer keyFormat) {
        // Stays 0 unless mode "2" starts the guard, and is then passed to checkAccess.
        long timer = 0;

        if(null == cardData) {
            AppLog.debug(logTag, "nfc ignore - fail to get card data. ");
            return null;
        }

        String cardId;
        int accessCode;
        int retryCount;

        if(!GuardManager.isGuarded()) {
            String mode = ModeConfig.getMode();
            // In mode "2" the card id is taken from the card in use through the session store and
            // then formatted. A serial of exactly "0" reports ERROR_NO_SERIAL, stops the guard and
            // sends nothing, while an empty serial goes on to startGuard.
            if (mode.equals("2")) {
                cardId = SupremaAc.getInstance().getUsingCard();
                String cardIdValue = SessionStore.getInstance().getCardInfo(cardId).get("cardId");
                cardId = CryptoUtils.formatCardId(cardIdValue);

                if (null != serialNumber && serialNumber.length() > 0 && serialNumber.equals("0")) {
                    if(null != this.eventListener) {
                        this.eventListener.onError(ModeConfig.ERROR_NO_SERIAL);
                    }

                    GuardManager.getInstance().stopGuard();
                    return null;
                }

                timer = GuardManager.getInstance().startGuard(cardId, deviceType, serialNumber);
            } else {
                // In other modes the guard is stopped and the access check gets a timer of 0.
                GuardManager.getInstance().stopGuard();
            }

            retryCount = ModeConfig.getRetryCount();
            accessCode = ModeConfig.checkAccess(timer, serialNumber);
            // Access needs both values to equal 1. The error reported is the retry count unless it
            // is 1, then the access code. For example, retry count 1 and access 3 give 3,
            // and retry count 5 gives 5.
            if (accessCode == 1 && retryCount == 1) {
                AppLog.debug(logTag, "## Accessible & Available Card");
            } else {
                int errorCode = retryCount == 1 ? accessCode : retryCount;
                if(null != this.eventListener) {
                    this.eventListener.onError(errorCode);
                }

                if (mode.equals("2")) {
                    ErrorStateManager.getInstance().reportState(errorCode);
                }

                // A failed check clears progress and the cached packet, so the next request starts
                // over.
                this.resetState();
                AppLog.error(logTag, "## Not Accessible & Available " + errorCode);
                return null;
            }

            // The packet is built only on the first request of a session, and later requests reuse
            // it.
            if(null == cachedCardData) {
                cachedCardData = this.buildCardPacket(cardData, publicKey, keyFormat);
            } else {
                if(ApiConstants.debugEnabled) {
                    TraceLog.getInstance().log(TraceLog.tag + " : USE CACHED DATA");
                }
            }

            if (null == cachedCardData) {
                return null;
            }
        }

        // With chunked transfer on and totalLength 300, processed 0 sends 128 bytes with
        // partialResponse, 128 sends 128 more, and 256 sends the last 44 with successResponse. A
        // further request returns the bare successResponse.
        if(processedLength < totalLength) {
            // send at most 128 bytes per response when chunked transfer is enabled
            if(ChunkPolicy.isChunkedTransfer()) {
                if(processedLength + 128 >= totalLength) {
                    chunkSize = totalLength - processedLength;
                } else {
                    chunkSize = 128;
                }
            } else {
                chunkSize = totalLength;
            }

            byte[] data = new byte[chunkSize];
            System.arraycopy(cachedCardData, processedLength, data, 0, chunkSize);
            processedLength += chunkSize;
            AppLog.debug(logTag, " next process. process len " + processedLength);

            if(processedLength < totalLength) {
                AppLog.debug(logTag, "card data (##### PART #####) : " + ByteUtils.toHex(data) );
                return ByteUtils.appendTrailer(data, partialResponse);
            } else {
                AppLog.debug(logTag, "length: " + ByteUtils.appendTrailer(cachedCardData, result).length);
                AppLog.debug(logTag, "card data (##### END[SUCCESS] #####) : " + ByteUtils.toHex(data) );

                return ByteUtils.appendTrailer(data, successResponse);
            }
        } else {
            return successResponse;
        }
    }

    /**
     * Stores the key from a challenge command and clears the ECC key and the assembled RSA key, so
     * the next card-data request takes the single-response RSA path. A command too short for its
     * length leaves every key unchanged.
     */
    public final void storePublicKey(byte[] apduData) {
        if (apduData.length < 5) {
            AppLog.error(logTag, "public key - invalid apdu");
            return;
        }
        // Lc is read unsigned, so keys of 128 to 255 bytes are taken too.
        int len = apduData[4] & 0xFF;
        if (!hasPayload(apduData, len)) {
            AppLog.error(logTag, "public key - invalid len:" + len);
            return;
        }
        rsaPublicKey = new byte[len];
        System.arraycopy(apduData, 5, rsaPublicKey, 0, len);
        eccPublicKey = null;
        rsaPublicKeyBuffer = null;
    }

    /**
     * Gathers an RSA key sent over several commands. Each command holds a length byte at index 4
     * and that many key bytes from offset 5. The first one, seen while totalLength is 0, also
     * carries a trailer after the key bytes, which parseLength turns into the full key size. The
     * reader receives continueResponse until the key is complete, then successResponse.
     */
    public final byte[] assembleRsaPublicKey(byte[] apduData) {
        if (apduData.length < 5) {
            AppLog.error(logTag, "RSA-PK - invalid apdu");
            return null;
        }
        byte[] sizeArray = new byte[]{0, 0, 0, apduData[4]};
        rsaChunkLength = ByteUtils.toInt(sizeArray);
        AppLog.debug(logTag, "RSA-PK - current(maybe 128):" + rsaChunkLength);
        if (!hasPayload(apduData, rsaChunkLength)) {
            AppLog.error(logTag, "RSA-PK - invalid len:" + rsaChunkLength);
            return null;
        }

        if(0 == totalLength) {
            // For example, a 135-byte first command with length byte 128 has a trailer of 135 - (5
            // + 128) = 2 bytes.
            rsaTrailerLength = apduData.length - (5 + rsaChunkLength);
            byte[] length = new byte[rsaTrailerLength];
            System.arraycopy(apduData, 5 + rsaChunkLength, length, 0, rsaTrailerLength);
            totalLength = ByteUtils.parseLength(length);
            if (totalLength < 0) {
                AppLog.error(logTag, "RSA-PK - invalid total:" + totalLength);
                totalLength = 0;
                return null;
            }
        }

        // The buffer is allocated once per transfer at the announced size, and resetState clears
        // it so a new select starts fresh.
        if(null == rsaPublicKeyBuffer) {
            rsaPublicKeyBuffer = new byte[totalLength];
        }

        if(processedLength < totalLength) {
            // A chunk that would run past the end of the buffer is refused with null, and progress
            // stays where it was.
            if (processedLength < 0 || rsaChunkLength > rsaPublicKeyBuffer.length - processedLength) {
                AppLog.error(logTag, "RSA-PK - chunk exceeds total:" + rsaChunkLength);
                return null;
            }
            System.arraycopy(apduData, 5, rsaPublicKeyBuffer, processedLength, rsaChunkLength);
            processedLength += rsaChunkLength;
        }

        AppLog.debug(logTag, "RSA-PK - current: " + rsaChunkLength + ", process:" + processedLength + ", total :"+totalLength);
        // Once the key is complete, the other two keys are cleared so that card data is encrypted
        // with the assembled key. The counters stay equal until buildCardPacket restarts them for
        // the card packet.
        if(processedLength < totalLength) {
            AppLog.debug(logTag, "RSA-PK - continue:" + ByteUtils.toHex(continueResponse));
            return continueResponse;
        } else {
            AppLog.debug(logTag, "RSA-PK - success len:" + totalLength);
            rsaPublicKey = null;
            eccPublicKey = null;
            return successResponse;
        }
    }

    static {
        // The index constants count up from 0 and must stay in the order of the rows of
        // apduCommands, because processApdu looks up each row by them.
        logTag = "a";
        idxSelectFile = 0;
        idxGetChallenge = idxSelectFile + 1;
        idxRequestAuth = idxGetChallenge + 1;
        idxRsaPublicKey = idxRequestAuth + 1;
        idxEccPublicKey = idxRsaPublicKey + 1;
        idxCardData = idxEccPublicKey + 1;
        idxDeviceInfo = idxCardData + 1;
        idxSerialData = idxDeviceInfo + 1;
        idxDeviceType = idxSerialData + 1;
        idxElevatorType = idxDeviceType + 1;
        // APDU headers (CLA, INS, P1, P2) matched against incoming commands
        apduCommands = new byte[][]{{(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00}, {(byte)0x00, (byte)0x84, (byte)0x00, (byte)0x00}, {(byte)0x00, (byte)0x82, (byte)0x00, (byte)0x00}, {(byte)0x00, (byte)0xDA, (byte)0x11, (byte)0x00}, {(byte)0x00, (byte)0xDA, (byte)0x11, (byte)0x01}, {(byte)0x00, (byte)0xCA, (byte)0x12, (byte)0x00}, {(byte)0x00, (byte)0xDA, (byte)0x13, (byte)0x00}, {(byte)0x00, (byte)0xDA, (byte)0x14, (byte)0x00}, {(byte)0x00, (byte)0xDA, (byte)0x14, (byte)0x01}, {(byte)0x00, (byte)0xDA, (byte)0x14, (byte)0x02}
        };
        rsaChunkLength = 0;
        rsaTrailerLength = 0;
        totalLength = 0;
        processedLength = 0;
        chunkSize = 128;
        serialNumber = "";
        deviceType = "";
        isElevatorDevice = false;
        // Two-byte status words: continueResponse asks for more key data, partialResponse follows
        // a card-data piece that is not the last, and successResponse ends a transfer and is the
        // default reply.
        continueResponse = new byte[]{(byte)0x63, (byte)0xF1};
        partialResponse = new byte[]{(byte)0x62, (byte)0xF1};
        successResponse = new byte[]{(byte)0x90, (byte)0x00};
        cachedCardData = null;
    }

    /**
     * Holds the handler the guard listener acts on. The anonymous subclass in the constructor
     * calls owner.resetState when the guard is released.
     */
    public class GuardCallback implements GuardManager.GuardListener {

        public NfcCardHandler owner;

        public GuardCallback(NfcCardHandler owner) {
            this.owner = owner;
        }
    }
}
