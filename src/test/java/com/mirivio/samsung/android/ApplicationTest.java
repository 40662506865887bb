/*
 * Checks that starting the application under Robolectric fills its static configuration: names,
 * flags and CSS and JS versions read at start-up, directories built from dataDir, and the content
 * repository bound to the running application.
 */
package com.mirivio.samsung.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirivio.samsung.android.data.ContentRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void startUpReadsMetaDataAndAssetsAndSetsPaths() {
        assertEquals("Reader", Application.partnerDirName);
        assertEquals("Reader", Application.dbName);
        assertEquals("samsung", Application.affiliate);
        assertTrue(Application.isTablet);
        assertEquals(1, Application.getCssVersion());
        assertEquals(1, Application.getJsVersion());
        // Since dataDir ends with a slash, the epubs and images paths are plain concatenations.
        assertTrue(Application.dataDir.endsWith("/Reader/"));
        assertEquals(Application.dataDir + "epubs/", Application.epubDir);
        assertEquals(Application.dataDir + "images/", Application.imageDir);
        // assertSame requires the same instance, not an equal one.
        assertSame(RuntimeEnvironment.getApplication(), ContentRepository.getInstance().getContext());
    }
}
