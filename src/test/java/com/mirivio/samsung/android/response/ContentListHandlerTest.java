/*
 * Parses a namespaced tab response that carries both MaxSize and NumToDownload through
 * ShortCoverListHandler and checks that the parsed MaxSize stays 20.
 */
package com.mirivio.samsung.android.response;

import static org.junit.Assert.assertEquals;

import com.mirivio.samsung.android.data.LoadRequest;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class ContentListHandlerTest {
    @Test
    public void aTabsNumberToDownloadLeavesItsMaxSize() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness on, the handler receives the default namespace and local
        // element names.
        factory.setNamespaceAware(true);
        ShortCoverListHandler handler = new ShortCoverListHandler(new LoadRequest());
        factory.newSAXParser().parse(new InputSource(new StringReader(
                "<Response xmlns=\"http://mirivio.com\"><Tab TabID=\"featured\"><MaxSize>20</MaxSize>"
                + "<NumToDownload>5</NumToDownload></Tab></Response>")), handler);
        // NumToDownload 5 comes after MaxSize 20 in the same tab and must not overwrite it.
        assertEquals(20, handler.getResult().getMaxSize());
    }
}
