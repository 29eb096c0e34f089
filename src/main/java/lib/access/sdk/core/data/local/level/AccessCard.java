/*
 * A Room row per card, keyed by card_id, with its holder and a last-modified time as a long.
 */
package lib.access.sdk.core.data.local.level;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A card of the holder whose access levels are stored, with the server's lastModifiedAt. */
@Entity(tableName = "card")
public class AccessCard {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "card_id")
    public String cardId;

    @ColumnInfo(name = "holder_id")
    public String holderId;

    @ColumnInfo(name = "last_modified_at")
    public long lastModifiedAt;

    /**
     * Room builds rows through this constructor; cardId must not be null.
     */
    public AccessCard(@NonNull String cardId, String holderId, long lastModifiedAt) {
        this.cardId = cardId;
        this.holderId = holderId;
        this.lastModifiedAt = lastModifiedAt;
    }
}
