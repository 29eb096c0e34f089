/*
 * Room database for access levels, devices, floors and cards at schema version 4, reached through
 * one lazily built shared instance. getInstance opens the file "intelligent-db" once and registers
 * three step migrations, so a file at version 1, 2 or 3 is upgraded in order to 4 instead of Room
 * rejecting the older schema. Each migration runs raw SQL whose tables and columns must match what
 * Room expects from the entities at the next version.
 */
package com.belrevo.android.libsupremaac.db.room;

import lib.access.sdk.core.data.local.device.AccessDevice;
import lib.access.sdk.core.data.local.device.AccessDeviceDao;
import lib.access.sdk.core.data.local.level.AccessCard;
import lib.access.sdk.core.data.local.level.AccessFloors;
import lib.access.sdk.core.data.local.level.AccessLevel;
import lib.access.sdk.core.data.local.level.AccessLevelDao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {AccessLevel.class, AccessDevice.class, AccessFloors.class, AccessCard.class}, version = 4, exportSchema = false)
public abstract class IntelligentDatabase extends RoomDatabase {
    public abstract AccessLevelDao getAccessLevelDao();
    public abstract AccessDeviceDao getAccessDeviceDao();

    // Null until the first getInstance call; after that every caller gets this same object.
    public static IntelligentDatabase instance;
    public static final Migration MIGRATION_1_TO_2 = new Migration(1,2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // SQLite cannot change an existing table's primary key, so this builds a new table
            // keyed on (serial, access_level_id), copies the rows, drops the old table and renames
            // the new one into its place.
            db.execSQL("CREATE TABLE 'intelligent_migration1to2'(" +
                    "'access_level_id' TEXT NOT NULL, " +
                    "'serial' TEXT NOT NULL," +
                    "'model' TEXT, " +
                    "'name' TEXT, " +
                    "'time_zone' TEXT, " +
                    "CONSTRAINT primaryKeys PRIMARY KEY ('serial', 'access_level_id')," +
                    "FOREIGN KEY ('access_level_id') REFERENCES 'access_level'('id') ON UPDATE NO ACTION ON DELETE NO ACTION)");
            // SELECT * depends on the old access_device having exactly these five columns in this
            // order; any other layout breaks the copy.
            db.execSQL("INSERT INTO 'intelligent_migration1to2'('access_level_id', 'serial', 'model', 'name', 'time_zone') SELECT * FROM 'access_device'");
            db.execSQL("DROP TABLE 'access_device'");
            db.execSQL("ALTER TABLE 'intelligent_migration1to2' RENAME TO 'access_device'");
        }
    };

    public static final Migration MIGRATION_2_TO_3 = new Migration(2,3) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // access_floors is keyed on access_level_id alone, so it holds at most one row per
            // access level.
            db.execSQL("CREATE TABLE 'access_floors'(" +
                    "'access_level_id' TEXT NOT NULL," +
                    "'device_id' TEXT NOT NULL," +
                    "'floors' TEXT," +
                    "PRIMARY KEY ('access_level_id')," +
                    "FOREIGN KEY('access_level_id') REFERENCES 'access_level'('id')" +
            ");");
            db.execSQL("ALTER TABLE 'access_device' ADD COLUMN device_id TEXT");
            db.execSQL("ALTER TABLE 'access_level' ADD COLUMN component TEXT");
        }
    };

    public static final Migration MIGRATION_3_TO_4 = new Migration(3,4) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // NOT NULL on an added column needs a default, so existing rows get -1 for start_date
            // and end_date.
            db.execSQL("ALTER TABLE 'access_level' ADD COLUMN start_date INTEGER NOT NULL DEFAULT -1");
            db.execSQL("ALTER TABLE 'access_level' ADD COLUMN end_date INTEGER NOT NULL DEFAULT -1");
        }
    };

    public static IntelligentDatabase getInstance(final Context context) {
        if (instance == null) {
            // Built only on the first call; the context passed to later calls is ignored.
            instance = Room.databaseBuilder(context, IntelligentDatabase.class,
                    "intelligent-db")
                    .addMigrations(MIGRATION_1_TO_2, MIGRATION_2_TO_3, MIGRATION_3_TO_4)
                    .build();
        }

        return instance;
    }
}
