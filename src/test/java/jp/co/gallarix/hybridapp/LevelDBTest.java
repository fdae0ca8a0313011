/*
 * Exercises the LevelDB wrapper in a temporary folder: string and byte puts, gets and deletes,
 * keys and iteration after a close and reopen, and a missing store opened without creation.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelDBTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storeKeepsEntriesAcrossCloseAndReopen() throws Exception {
        final String path = new File(this.folder.getRoot(), "db").getAbsolutePath();
        final LevelDB db = LevelDB.create(path, new LevelDB.Options(true));
        // Keys are written out of order and b is deleted, so the reopened store must hold only a
        // and c.
        db.putString("b", "two");
        db.putString("a", "one");
        db.putString("c", "three");
        db.deleteByString("b");
        db.close();

        final LevelDB again = LevelDB.create(path, new LevelDB.Options(true));
        assertEquals("one", again.getString("a"));
        assertNull(again.getString("b"));
        assertArrayEquals("three".getBytes(), again.getBytes("c".getBytes()));
        // Keys come back sorted, a before c, whatever the write order.
        assertEquals(Arrays.asList("a", "c"), again.keyStrings());
        final Iterator<Map.Entry<byte[], byte[]>> itr = again.iterator();
        assertEquals("a", new String(itr.next().getKey()));
        // The iterator follows the same key order: a first, then c, then nothing.
        assertEquals("three", new String(itr.next().getValue()));
        assertFalse(itr.hasNext());
        again.deleteBytes("a".getBytes());
        assertEquals(1, again.keys().size());
        again.close();
    }

    @Test
    public void missingStoreWithoutCreateGivesNoIterator() {
        final String path = new File(this.folder.getRoot(), "absent").getAbsolutePath();
        // Options(false) on an absent path opens nothing, and reads then give null rather than
        // throwing.
        final LevelDB db = LevelDB.create(path, new LevelDB.Options(false));
        assertNull(db.iterator());
        assertNull(db.getString("a"));
    }
}
