/*
 * Room access to access_device: inserts that replace rows with the same key, and deletes by level
 * or of all rows.
 */
package lib.access.sdk.core.data.local.device;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AccessDeviceDao {
    /**
     * A device with the same serial and level replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AccessDevice device);

    @Query("DELETE FROM access_device WHERE access_level_id = :levelId")
    void deleteByLevel(String levelId);

    @Query("DELETE FROM access_device")
    void deleteAll();
}
