/*
 * Checks that the key-store-backed string store keeps every key the PIN, pattern and fingerprint
 * flows write. It also checks that a fresh instance reads back what another wrote, that clear
 * removes every key, and that values still read after the key store's clock moves past a year.
 */
package data.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureDatasetTest {

    private static final String[] KEYS = {"pinUdi", "pinHash", "patternUdi", "patternHash",
            "fingerprintUdi", "fingerprintHash", SecureDataset.FINGERPRINT_PIN_ALIAS};

    @Before
    public void setUp() {
        // Re-registers the in-memory key store providers and empties them, so every test starts
        // with no keys and no clock offset.
        TestAndroidKeyStore.install();
    }

    @Test
    public void keepsReturnsAndClearsEveryKeyTheFlowsUse() {
        SecureDataset dataset = new SecureDataset(RuntimeEnvironment.getApplication());
        for (String key : KEYS) {
            dataset.putString(key, "value of " + key);
        }

        // a new instance (as the app component hands out) reads what the last one wrote
        SecureDataset again = new SecureDataset(RuntimeEnvironment.getApplication());
        for (String key : KEYS) {
            assertEquals("value of " + key, again.getString(key, null));
            assertTrue(key, again.contains(key));
        }

        again.clear();
        for (String key : KEYS) {
            assertNull(key, again.getString(key, null));
            assertFalse(key, again.contains(key));
        }

        // the same instance stores again after a clear
        again.putString("pinUdi", "new udi");
        assertEquals("new udi", again.getString("pinUdi", null));
    }

    @Test
    public void valuesStayReadableMoreThanAYearLater() {
        SecureDataset dataset = new SecureDataset(RuntimeEnvironment.getApplication());
        dataset.putString("pinUdi", "udi");

        // 400L keeps the product in long: 400 * 24 * 3600 * 1000 is 34,560,000,000 ms, far past
        // the int limit of about 2.1 billion. After this, decrypting with any key whose
        // consumption end lies within 400 days fails with Key expired.
        TestAndroidKeyStore.passTime(400L * 24 * 3600 * 1000);
        assertEquals("udi", dataset.getString("pinUdi", null));
    }
}
