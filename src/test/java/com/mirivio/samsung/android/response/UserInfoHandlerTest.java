/*
 * Parses a minimal namespaced user response through UserInfoHandler and checks that the handler
 * fills the map passed to it with the UserID and UserKey element texts, keyed by element name.
 */
package com.mirivio.samsung.android.response;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class UserInfoHandlerTest {
    @Test
    public void readsUserIdAndKey() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // The handler writes into the caller's map rather than returning a result, so the map is
        // read after parsing.
        HashMap<String, String> user = new HashMap<String, String>();
        factory.newSAXParser().parse(new InputSource(new StringReader(
                "<Response xmlns=\"http://mirivio.com\"><User><UserID>u1</UserID><UserKey>k1</UserKey></User></Response>")),
                new UserInfoHandler(user));
        assertEquals("u1", user.get("UserID"));
        assertEquals("k1", user.get("UserKey"));
    }
}
