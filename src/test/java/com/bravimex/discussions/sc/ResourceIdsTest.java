/*
 * For every int field of R's nested classes that the packaged resources resolve by name and type,
 * checks that getIdentifier returns the same id R holds; names the resources don't know are
 * skipped.
 */
package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void everyShippedResourceHasTheIdRJavaGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getDeclaredFields()) {
				// Styleable ints are indices into attribute arrays, not resource ids.
				if (f.getType() != int.class || type == R.styleable.class) continue;
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.bravimex.discussions.sc");
				if (id == 0) continue;
				assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
				shipped++;
			}
		}
		// Over 200 matches are required, so the test cannot pass when almost nothing resolves.
		assertTrue("only " + shipped + " resources found", shipped > 200);
	}
}
