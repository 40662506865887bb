package com.mirivio.samsung.android.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.screens.Login;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.TabListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class ImReadingTest {
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        ScreensFixture.usePhone();
        fixture.startApp();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void signedOutLibraryOffersSignIn() {
        ImReading library = Robolectric.buildActivity(ImReading.class).setup().get();
        ScreensFixture.idle();
        library.findViewById(R.id.gv).performClick();
        assertEquals(Login.class.getName(), ScreensFixture.nextStarted().getComponent().getClassName());
    }

    @Test
    public void signedInLibrarySyncsItsBooks() throws Exception {
        fixture.signIn(2, "phone@mail.example", "secret");
        fixture.server.markBought(ContentRepository.getInstance().getLatestBook().getUserId(), "5d0c6e2a-1b1f-4a10-9e01-00000000a003");
        ImReading library = Robolectric.buildActivity(ImReading.class).setup().get();
        ScreensFixture.idle();
        assertNull(library.findViewById(R.id.gv));
        TabListAdapter books = StorePhoneTest.adapter(library.getGridView());
        assertNotNull(books.findItemByKey("5d0c6e2a-1b1f-4a10-9e01-00000000a003"));
    }
}
