/*
 * Starts a local StoreServer and, in debug mode, points the app's settings at its host and port.
 * It then sends each request kind through the ContentRepository singleton and checks the parsed
 * answers. The requests are the user login, the settings, a browse tab, a store search, a volume
 * fetch, and book removal for both a known and an unknown id.
 */
package com.mirivio.samsung.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.ContentSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StoreServer;

/** Each request kind goes to the stand-in store server and its answer is parsed. */
@RunWith(RobolectricTestRunner.class)
public class ContentRepositoryTest {
    /**
     * This is a book id the server knows; fetchVolume and removeBook below are both given it.
     */
    private static final String FREE_BOOK = "5d0c6e2a-1b1f-4a10-9e01-00000000a001";

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = new StoreServer().start();
        // Debug mode has to be on, because the settings use a manual server only in debug mode, as
        // SettingsImplTest checks.
        Application.debugMode = true;
        SettingsImpl.getInstance().setManualServer(server.getHostAndPort());
        HttpServerApi.getInstance().setSyncEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
        // debugMode is static, so it is reset here or it would carry over into later tests.
        Application.debugMode = false;
    }

    @Test
    public void requestsOfEachKindAreAnsweredAndParsed() {
        ContentRepository repository = ContentRepository.getInstance();

        // With no one signed in, ensureUser yields an anonymous account that still counts as
        // authenticated.
        UserAccount user = repository.ensureUser();
        assertTrue(user.isAnonymous());
        assertTrue(user.isAuthenticated());

        StoreConfig config = repository.getSettings();
        // The image handler URL comes from the server's settings answer, so it begins with the
        // local server's base URL.
        assertTrue(config.getImageHandlerUrl().startsWith(server.getBaseUrl()));

        // FROM_REMOTE sends the tab load to the server rather than reading stored content.
        BrowseTab tab = repository.loadTab(
                new LoadRequest(new BrowseTab("featured"), 1, 24, ContentSource.FROM_REMOTE, false));
        assertTrue(titles(tab.getContents()).contains("The Lighthouse Log"));

        List<ContentItem2> found = repository.searchStore(new RemoteContentItem("Lighthouse", 1, 24));
        assertEquals("[The Lighthouse Log]", titles(found).toString());

        VolumeInfo book = repository.fetchVolume(FREE_BOOK);
        assertEquals("The Lighthouse Log", book.getTitle());
        assertNotNull(book.getNewestSlot().getLocation());

        // removeBook returns true for a book the server holds and false for an id it does not
        // know.
        assertTrue(repository.removeBook(FREE_BOOK));
        assertFalse(repository.removeBook("no-such-book"));
    }

    private static List<String> titles(List<ContentItem2> items) {
        List<String> titles = new ArrayList<String>();
        for (ContentItem2 item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
