/*
 * A Room row holding the floors text for one access level and a device id. Because access_level_id
 * alone is the primary key, each level has at most one row. It must refer to an existing
 * AccessLevel.
 */
package lib.access.sdk.core.data.local.level;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.PrimaryKey;

/** The floors ("1,2,5") that an access level opens on the elevator reader with device_id. */
@Entity(tableName = "access_floors",
        foreignKeys = @ForeignKey(entity = AccessLevel.class, parentColumns = "id", childColumns = "access_level_id"))
public class AccessFloors {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "access_level_id")
    public String accessLevelId;

    @NonNull
    @ColumnInfo(name = "device_id")
    public String deviceId;

    /**
     * Kept as one comma-separated string, as in "1,2,5"; nothing in this class splits it.
     */
    public String floors;

    public AccessFloors(@NonNull String accessLevelId, @NonNull String deviceId, String floors) {
        this.accessLevelId = accessLevelId;
        this.deviceId = deviceId;
        this.floors = floors;
    }
}
