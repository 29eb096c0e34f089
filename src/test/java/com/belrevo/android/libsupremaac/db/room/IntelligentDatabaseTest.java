/*
 * Robolectric tests of IntelligentDatabase, the app's Room database. The first test writes a
 * version 1 file by hand and opens it through Room, which must migrate it to version 4 and keep
 * its rows. The second test fills the levels from the local holder server and adds the matching
 * card. It then sends NFC APDUs to AcNFCService, where an elevator request gives the floors stored
 * for the reader's serial.
 */
package com.belrevo.android.libsupremaac.db.room;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ApiConstants;
import app.network.api.CardHolderService;
import app.network.api.CardHolderServiceTest;

import cardholder.CardHolderServer;

import com.belrevo.android.libsupremaac.nfc.AcNFCService;
import com.belrevo.android.libsupremaac.nfc.AcNFCServiceTest;
import com.talsania.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IntelligentDatabaseTest extends TestApp {
    @Test
    public void versionOneFileMigratesToFourKeepingRows() {
        Context context = RuntimeEnvironment.getApplication();
        // The file has the name Room opens, so getInstance finds it and migrates it.
        File file = context.getDatabasePath("intelligent-db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 1 tables have no start_date or end_date columns and no device_id.
        v1.execSQL("CREATE TABLE access_level (id TEXT NOT NULL PRIMARY KEY)");
        v1.execSQL("CREATE TABLE access_device (access_level_id TEXT NOT NULL, serial TEXT NOT NULL, model TEXT, name TEXT, time_zone TEXT)");
        v1.execSQL("CREATE TABLE card (card_id TEXT NOT NULL PRIMARY KEY, holder_id TEXT, last_modified_at INTEGER NOT NULL)");
        v1.execSQL("INSERT INTO access_level VALUES ('level-1')");
        v1.execSQL("INSERT INTO access_device VALUES ('level-1', '1234', 'BS2', 'Lobby', 'UTC')");
        // Marking the file as version 1 is what makes Room run each migration from 1 up to 4 on
        // first open.
        v1.setVersion(1);
        v1.close();

        try (Cursor cursor = IntelligentDatabase.getInstance(context).getOpenHelper().getReadableDatabase()
                .query("SELECT l.id, l.start_date, l.end_date, d.serial, d.time_zone FROM access_level l JOIN access_device d ON d.access_level_id = l.id")) {
            cursor.moveToFirst();
            // The level and device rows survive, and the date columns added by the migration read
            // -1 from their defaults.
            assertEquals("level-1 -1 -1 1234 UTC", cursor.getString(0) + " " + cursor.getLong(1) + " " + cursor.getLong(2)
                    + " " + cursor.getString(3) + " " + cursor.getString(4));
        }
        assertEquals(4, IntelligentDatabase.getInstance(context).getOpenHelper().getReadableDatabase().getVersion());
    }

    @Test
    public void elevatorReaderGetsTheFloorsOfItsSerial() throws Exception {
        CardHolderServer server = new CardHolderServer(0, new File("stubs/cardholder/holders.json"));
        ApiConstants.baseUrl = "http://127.0.0.1:" + server.getPort();
        TestApp.start();
        try {
            CardHolderService api = CardHolderService.getInstance();
            CardHolderServiceTest.result(cb -> api.login("user@example.com", "user-secret", cb));
            // The server is stopped in finally so it does not outlive a failed fetch; the stored
            // levels remain in the database.
            assertEquals("1 2 found Levels", CardHolderServiceTest.result(cb -> api.getAccessLevels("holder-1", "card-1001", cb)));
        } finally {
            server.stop();
        }
        // Adding card-1001 as a mobile card gives the NFC service a card for the same id that the
        // fetch stored in the card table.
        TestApp.call(p -> TestApp.airfob().addCard(TestApp.cardJson("card-1001", "0A0B0C0D", 0), "site-1", p));
        AcNFCService service = Robolectric.buildService(AcNFCService.class).create().get();
        // The elevator request is INS 0xDA with P1 0x14 and P2 0x02.
        byte[] elevator = AcNFCServiceTest.apdu(0x14, 0xDA, 0x02, new byte[]{0x01});

        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, service.processCommandApdu(AcNFCServiceTest.apdu(0x04, 0xA4, 0x00, new byte[]{1}), null));
        service.processCommandApdu(AcNFCServiceTest.apdu(0x14, 0xDA, 0x00, new byte[]{0x20, 0x40, 0x00, 0x40}), null);
        // After this serial, the elevator request answers the stored floors 1, 2 and 5 as bytes,
        // followed by OK.
        assertArrayEquals(new byte[]{1, 2, 5, (byte) 0x90, 0x00}, service.processCommandApdu(elevator, null));

        service.processCommandApdu(AcNFCServiceTest.apdu(0x14, 0xDA, 0x00, new byte[]{0x12, 0x34, 0x56, 0x78}), null);
        // With a different serial, the same request gives only the OK status, with no floor bytes.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, service.processCommandApdu(elevator, null));
    }
}
