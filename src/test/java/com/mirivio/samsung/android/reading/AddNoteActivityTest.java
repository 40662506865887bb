package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.Highlight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddNoteActivityTest {
    @After
    public void cleanUp() throws Exception {
        ReaderFixture.cleanUp();
    }


    @Test
    public void editingAHighlightFromTheListsSavesItAsANote() {
        Highlight highlight = new Highlight(ReaderFixture.BOOK_ID, 0, "the highlighted words");
        ContentRepository.getInstance().saveChapter(highlight);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.instance.openHighlight(caller, highlight, false);
        Intent intent = shadowOf(caller).getNextStartedActivity();

        Activity note = Robolectric.buildActivity(DeviceUiConfig.instance.getAddNoteActivityClass()
                .asSubclass(Activity.class), intent).setup().get();
        ((EditText) note.findViewById(R.id.r)).setText("my note");
        note.findViewById(R.id.s).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertTrue(note.isFinishing());
        Highlight saved = ContentRepository.getInstance().getHighlightById(highlight.getId());
        assertTrue(saved.isAnnotation());
        assertEquals("my note", saved.getHighlightText());
    }
}
