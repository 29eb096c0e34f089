package app.data;

import com.belrevo.android.libsupremaac.SupremaAc;
import com.belrevo.android.libsupremaac.db.room.IntelligentDatabase;

import lib.access.sdk.core.data.local.device.AccessDevice;
import lib.access.sdk.core.data.local.device.AccessDeviceDao;
import lib.access.sdk.core.data.local.level.AccessCard;
import lib.access.sdk.core.data.local.level.AccessFloors;
import lib.access.sdk.core.data.local.level.AccessLevel;
import lib.access.sdk.core.data.local.level.AccessLevelDao;

import java.util.List;
import java.util.Map;

/**
 * Keeps the signed-in holder's access levels and cards, as the server sends them, in
 * IntelligentDatabase. Calls must not run on the main thread.
 */
public class LocalDatabase {
    private static LocalDatabase instance;

    public static LocalDatabase getInstance() {
        if (instance == null) {
            instance = new LocalDatabase();
        }
        return instance;
    }

    private IntelligentDatabase db() {
        return IntelligentDatabase.getInstance(SupremaAc.getInstance().getCtx());
    }

    public void saveAccessLevel(Map<String, Object> record) {
        db().runInTransaction(() -> insertLevel(record));
    }

    public void saveAccessLevels(List<Map<String, Object>> records) {
        db().runInTransaction(() -> records.forEach(this::insertLevel));
    }

    public void removeAccessLevel(String id) {
        AccessLevelDao levels = db().getAccessLevelDao();
        db().runInTransaction(() -> {
            levels.deleteFloors(id);
            db().getAccessDeviceDao().deleteByLevel(id);
            levels.deleteLevel(id);
        });
    }

    /** Removes every stored level: the database holds the levels of one holder, holderId. */
    public void removeAccessLevels(String holderId) {
        AccessLevelDao levels = db().getAccessLevelDao();
        db().runInTransaction(() -> {
            levels.deleteAllFloors();
            db().getAccessDeviceDao().deleteAll();
            levels.deleteAllLevels();
        });
    }

    public void saveCard(String holderId, String cardId, long lastModifiedAt) {
        db().getAccessLevelDao().insertCard(new AccessCard(cardId, holderId, lastModifiedAt));
    }

    public void removeCards(String holderId) {
        db().getAccessLevelDao().deleteCards(holderId);
    }

    public List<String> getFloors(String serial, String cardId) {
        return db().getAccessLevelDao().getFloors(serial, cardId);
    }

    @SuppressWarnings("unchecked")
    private void insertLevel(Map<String, Object> record) {
        String id = String.valueOf(record.get("id"));
        db().getAccessLevelDao().insertLevel(new AccessLevel(id, text(record.get("component")),
                date(record.get("startDate")), date(record.get("endDate"))));

        List<Map<String, Object>> devices = (List<Map<String, Object>>) record.get("devices");
        if (devices != null) {
            AccessDeviceDao deviceDao = db().getAccessDeviceDao();
            for (Map<String, Object> device : devices) {
                deviceDao.insert(new AccessDevice(id, String.valueOf(device.get("serial")), text(device.get("model")),
                        text(device.get("name")), text(device.get("timeZone")), text(device.get("deviceId"))));
            }
        }

        Map<String, Object> floors = (Map<String, Object>) record.get("floors");
        if (floors != null) {
            db().getAccessLevelDao().insertFloors(new AccessFloors(id, String.valueOf(floors.get("deviceId")),
                    text(floors.get("floors"))));
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static long date(Object value) {
        return value == null ? -1 : Long.parseLong(value.toString());
    }
}
