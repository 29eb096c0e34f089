/*
 * Room entity for one row of the access_level table, keyed by the level's id; AccessLevelDao
 * writes and deletes these rows by that id.
 */
package lib.access.sdk.core.data.local.level;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** An access level of the card holder; dates are epoch values, -1 when the server gave none. */
@Entity(tableName = "access_level")
public class AccessLevel {
    @PrimaryKey
    @NonNull
    public String id;

    public String component;

    /**
     * The -1 defaults in the schema let a table without these columns gain them with -1, so a
     * migrated row reads as having no dates.
     */
    @ColumnInfo(name = "start_date", defaultValue = "-1")
    public long startDate;

    @ColumnInfo(name = "end_date", defaultValue = "-1")
    public long endDate;

    public AccessLevel(@NonNull String id, String component, long startDate, long endDate) {
        this.id = id;
        this.component = component;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
