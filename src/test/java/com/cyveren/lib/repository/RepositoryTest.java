/*
 * Adds entries through one Repository and reads them back through new Repository objects on the
 * same directory. This checks that stored objects, the order of keys and removals are kept across
 * instances, not held only in memory.
 */
package com.cyveren.lib.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyveren.yummydiary.bean.Diaries;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;

public class RepositoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsObjectsAcrossInstances() throws Exception {
		// Each step below builds a fresh Repository on this path, so every assertion reads what
		// earlier instances stored under dir.
		String dir = tmp.getRoot() + "/draft/7/show/";
		Diaries.Diary diary = new Diaries.Diary();
		diary.local_id = 5;
		diary.description = "dumplings";
		new Repository(dir).addEntry("/sd/a:b", diary);
		new Repository(dir).addEntry("2", "second");

		Repository again = new Repository(dir);
		// keys() keeps insertion order: the key added by the first instance comes before the key
		// added by the second.
		assertEquals(Arrays.asList("/sd/a:b", "2"), again.keys());
		assertEquals("dumplings", ((Diaries.Diary) again.getEntry("/sd/a:b")).description);
		again.remove("/sd/a:b");
		assertNull(new Repository(dir).getEntry("/sd/a:b"));
		assertEquals(Arrays.asList("2"), new Repository(dir).keys());
	}
}
