/*
 * Writes two records to store 0 under the root folder given to FileSystem, then closes the store
 * and checks that store0.dat exists in the activity's files dir. It then reopens the store and
 * reads the records back by index, through the static reader and the sequential one. App is the
 * smallest IApplication that Robolectric can build; it exists only to provide that context.
 */
package ralrarex.android.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.IApplication;

/** Saves in the record store outlive closing it, in the app's files under the root folder. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
	public static class App extends IApplication {
		@Override
		protected void runMain() {
		}

		@Override
		public void requestStop() {
		}

		@Override
		public SceneManager getSceneManager() {
			return null;
		}
	}

	@Test
	public void recordsAreKeptAcrossCloseAndReopen() {
		// The activity is only created, not started, which is enough for getFilesDir.
		IApplication app = Robolectric.buildActivity(App.class).get();
		FileSystem.setRootFolder("pelratra/noujou");
		RecordStore store = RecordStore.open(0);
		store.writeRecord(0, new byte[] {9});
		store.writeRecord(2, new byte[] {1, 2, 3});
		RecordStore.close();
		assertTrue(new File(app.getFilesDir(), "pelratra/noujou/store0.dat").isFile());

		store = RecordStore.open(0);
		// Writing index 2 makes the count 3; the unwritten index 1 reads as null with size 0.
		assertEquals(3, store.getRecordCount());
		assertNull(store.readRecord(1));
		assertEquals(0, store.sizeOf(1));
		assertArrayEquals(new byte[] {1, 2, 3}, RecordStore.readRecord(0, 2));
		// After beginRead, the no-argument readRecord starts from record 0, so it returns {9}.
		RecordStore.beginRead();
		assertArrayEquals(new byte[] {9}, store.readRecord());
		RecordStore.close();
	}
}
