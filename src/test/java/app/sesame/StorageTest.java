/*
 * Robolectric tests that open AppDatabase through DBFlow, save lock records (SesameData) and
 * history rows (DeviceActionLog), and read them back through the model classes' query helpers. The
 * two round-trip tests use reflection to compare every instance field of the saved object with the
 * loaded one, so a column that is not stored or not read back fails under its field name. The
 * third test checks which locks the list query returns and in what order.
 */
package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.raizlabs.android.dbflow.config.DatabaseConfig;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import co.elvotor.sesame.model.DeviceActionLog;
import co.elvotor.sesame.model.SesameData;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageTest {

    /**
     * Runs before each test, so every test starts from a freshly initialised FlowManager with
     * AppDatabase opened through CipherOpenHelper, whose second argument is given as null.
     */
    @Before
    public void openDatabase() {
        // As SesameApplication.onCreate does it.
        FlowManager.init(new FlowConfig.Builder(RuntimeEnvironment.getApplication())
                .addDatabaseConfig(new DatabaseConfig.Builder(AppDatabase.class)
                        .openHelper((definition, listener) -> new CipherOpenHelper(definition, null))
                        .build())
                .build());
    }

    @Test
    public void savedLockComesBackEqual() throws Exception {
        SesameData lock = new SesameData();
        lock.setDeviceId("aabbccddeeff");
        lock.setPermission(SesameData.PERMISSION_MANAGER);
        lock.setDeviceName("Front door");
        lock.setDevicePassword("secret");
        lock.setGatewayId("11:22:33");
        lock.setLockAngle(12.5);
        lock.setLocked(true);
        lock.setAutoUnlockEnabled(true);
        lock.setAutoUnlockLocationLatitude(35.68);
        lock.setDateLastReadVersion(new Date(86_400_000L));
        lock.setUserIdx(7);
        lock.setVersion("1.2.0");
        lock.save();

        // Renaming and saving again must update the row rather than add one, because the loaded
        // lock is expected to carry "Back door".
        lock.setDeviceName("Back door");
        lock.save();

        // The id was set as "aabbccddeeff" but is looked up as "AABBCCDDEEFF", so the test holds
        // only if both name the same stored lock and the loaded deviceId equals the one held in
        // memory.
        assertFieldsEqual(lock, SesameData.getSesameData("AABBCCDDEEFF"));
    }

    @Test
    public void savedHistoryRowComesBackEqual() throws Exception {
        DeviceActionLog log = new DeviceActionLog(DeviceActionLog.ACTION_UNLOCK);
        log.setDeviceId("AABBCCDDEEFF");
        log.setTimestamp(1_500_000_000_000L);
        log.setAccessId("access");
        log.setActorName("Alice");
        log.setShouldUpload(true);
        log.setIngestionAt(-2.5);
        log.setSucceed(true);
        log.setSource("restful");
        log.setRssi(-60);
        log.save();

        assertFieldsEqual(log, DeviceActionLog.getDeviceActionLog("AABBCCDDEEFF", 1_500_000_000_000L));
    }

    @Test
    public void listQueryFiltersAndSortsByName() {
        saveLock("c1", "Cellar", SesameData.PERMISSION_OWNER);
        saveLock("a1", "Attic", SesameData.PERMISSION_GUEST);
        saveLock("b1", "Barn", SesameData.PERMISSION_NONE);
        saveLock("d1", "Balcony", SesameData.PERMISSION_MANAGER);

        List<String> names = new ArrayList<>();
        for (SesameData lock : SesameData.getSesameDataList()) {
            names.add(lock.getDeviceName());
        }
        // The PERMISSION_NONE lock "Barn" must be left out, and "Balcony", saved last with id
        // "d1", must land between "Attic" and "Cellar", so the order must come from the names, not
        // from save order or ids.
        assertEquals(List.of("Attic", "Balcony", "Cellar"), names);
    }

    private static void saveLock(String id, String name, int permission) {
        SesameData lock = new SesameData();
        lock.setDeviceId(id);
        lock.setDeviceName(name);
        lock.setPermission(permission);
        lock.save();
    }

    /**
     * Walks only the fields declared by the expected object's own class, not inherited ones, and
     * compares them with equals, naming the field on failure. Static fields are skipped, and
     * actual must be non-null and of a class that has those fields.
     */
    private static void assertFieldsEqual(Object expected, Object actual) throws IllegalAccessException {
        assertNotNull(actual);
        for (Field field : expected.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            assertEquals(field.getName(), field.get(expected), field.get(actual));
        }
    }
}
