/*
 * Room DAO that writes access levels, their floors and cards, deletes them per level, per holder
 * or all at once, and reads floor strings for a reader serial. Room generates the implementation
 * from these annotations.
 */
package lib.access.sdk.core.data.local.level;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AccessLevelDao {
    /**
     * With REPLACE, inserting a level whose id is already stored overwrites that row instead of
     * failing, so fetching a level again refreshes it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLevel(AccessLevel level);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFloors(AccessFloors floors);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCard(AccessCard card);

    @Query("DELETE FROM access_floors WHERE access_level_id = :id")
    void deleteFloors(String id);

    /**
     * Only the level row goes; its floors are removed separately through deleteFloors.
     */
    @Query("DELETE FROM access_level WHERE id = :id")
    void deleteLevel(String id);

    @Query("DELETE FROM access_floors")
    void deleteAllFloors();

    @Query("DELETE FROM access_level")
    void deleteAllLevels();

    @Query("DELETE FROM card WHERE holder_id = :holderId")
    void deleteCards(String holderId);

    /** The floors of the stored card's levels on the reader with that serial. */
    @Query("SELECT f.floors FROM access_floors f JOIN access_device d"
            + " ON d.access_level_id = f.access_level_id AND d.device_id = f.device_id"
            + " WHERE d.serial = :serial AND EXISTS (SELECT 1 FROM card WHERE card_id = :cardId)")
    List<String> getFloors(String serial, String cardId);
}
