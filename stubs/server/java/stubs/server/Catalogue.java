// Stand-in for the store server, which cannot be had here: the catalogue it sells from. It reads
// stubs/server/catalogue.xml and, when the server starts, builds each book's sample EPUB and full
// EPUB (encrypted where the book is protected) and its cover images from that text.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Catalogue {

    static final class Tab {
        final String id, title;
        final List<Tab> children = new ArrayList<>();
        Tab(String id, String title) { this.id = id; this.title = title; }
    }

    static final class Book {
        String id, title, author, publisher, description, colour, modified;
        double price, rating;
        boolean isProtected;
        int sampleChapters;
        List<String> tabs;
        final List<String[]> chapters = new ArrayList<>();   // {title, text}
        final byte[] contentKey = new byte[16];
        /** Zip path of each encrypted file of the full book. */
        final List<String> encryptedPaths = new ArrayList<>();
        byte[] sampleEpub, fullEpub;

        boolean isFree() { return price == 0; }
    }

    final String currency, latestVersion, minimumVersion, eula;
    final List<Tab> tabs = new ArrayList<>();
    final Map<String, Tab> tabsById = new LinkedHashMap<>();
    final Map<String, Book> books = new LinkedHashMap<>();

    Catalogue(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        currency = root.getAttribute("currency");
        latestVersion = root.getAttribute("latestVersion");
        minimumVersion = root.getAttribute("minimumVersion");
        eula = root.getElementsByTagName("eula").item(0).getTextContent();
        SecureRandom random = new SecureRandom();
        for (Element e : children(root, "tab")) {
            tabs.add(readTab(e));
        }
        for (Element e : children(root, "book")) {
            Book b = new Book();
            b.id = e.getAttribute("id");
            b.title = e.getAttribute("title");
            b.author = e.getAttribute("author");
            b.publisher = e.getAttribute("publisher");
            b.colour = e.getAttribute("colour");
            b.modified = e.getAttribute("modified");
            b.price = Double.parseDouble(e.getAttribute("price"));
            b.rating = Double.parseDouble(e.getAttribute("rating"));
            b.isProtected = Boolean.parseBoolean(e.getAttribute("protected"));
            b.sampleChapters = Integer.parseInt(e.getAttribute("sample"));
            b.tabs = Arrays.asList(e.getAttribute("tabs").split(" "));
            b.description = children(e, "description").get(0).getTextContent().trim();
            for (Element c : children(e, "chapter")) {
                b.chapters.add(new String[] {c.getAttribute("title"), c.getTextContent().trim()});
            }
            random.nextBytes(b.contentKey);
            buildEpubs(b);
            books.put(b.id, b);
        }
    }

    private Tab readTab(Element e) {
        Tab tab = new Tab(e.getAttribute("id"), e.getAttribute("title"));
        tabsById.put(tab.id, tab);
        for (Element c : children(e, "tab")) {
            tab.children.add(readTab(c));
        }
        return tab;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** Books listed in a leaf tab, in catalogue order. */
    List<Book> booksIn(String tabId) {
        List<Book> result = new ArrayList<>();
        for (Book b : books.values()) {
            if (b.tabs.contains(tabId)) {
                result.add(b);
            }
        }
        return result;
    }

    /** Books whose title, author or description hold every word of the query. */
    List<Book> search(String query) {
        List<Book> result = new ArrayList<>();
        String[] words = query.toLowerCase().trim().split("\\s+");
        for (Book b : books.values()) {
            String text = (b.title + " " + b.author + " " + b.description).toLowerCase();
            boolean all = query.trim().length() > 0;
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all) {
                result.add(b);
            }
        }
        return result;
    }

    // ---- EPUB files ----

    private static void buildEpubs(Book b) throws IOException, GeneralSecurityException {
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        Map<String, byte[]> content = new LinkedHashMap<>();
        content.put("OEBPS/style.css", "body { margin: 1em; } h1 { font-size: 1.4em; }".getBytes(StandardCharsets.UTF_8));
        for (int i = 1; i <= b.chapters.size(); i++) {
            String[] ch = b.chapters.get(i - 1);
            StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + xml(ch[0])
                    + "</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body><h1>"
                    + xml(ch[0]) + "</h1>");
            for (String para : ch[1].split("\n")) {
                html.append("<p>").append(xml(para.trim())).append("</p>");
            }
            content.put("OEBPS/ch" + i + ".xhtml", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            manifest.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"ch").append(i).append("\"/>");
            nav.append("<navPoint id=\"np").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                    .append(xml(ch[0])).append("</text></navLabel><content src=\"ch").append(i).append(".xhtml\"/></navPoint>");
        }
        String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + xml(b.title)
                + "</dc:title><dc:creator>" + xml(b.author) + "</dc:creator><dc:identifier id=\"bookid\">urn:uuid:"
                + b.id + "</dc:identifier><dc:language>en</dc:language><dc:description>" + xml(b.description)
                + "</dc:description></metadata><manifest>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>" + manifest
                + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>";
        String ncx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"urn:uuid:"
                + b.id + "\"/></head><docTitle><text>" + xml(b.title) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>";

        Map<String, byte[]> plain = new LinkedHashMap<>();
        plain.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
                .getBytes(StandardCharsets.UTF_8));
        plain.put("OEBPS/content.opf", opf.getBytes(StandardCharsets.UTF_8));
        plain.put("OEBPS/toc.ncx", ncx.getBytes(StandardCharsets.UTF_8));
        // The sample is plain; it keeps the whole OPF and NCX but only its first chapters: the
        // rest are missing, which the app shows as locked pages.
        Map<String, byte[]> full = new LinkedHashMap<>(plain), sample = new LinkedHashMap<>(plain);
        for (Map.Entry<String, byte[]> e : content.entrySet()) {
            String name = e.getKey();
            if (!name.matches("OEBPS/ch\\d+\\.xhtml")
                    || Integer.parseInt(name.replaceAll("\\D", "")) <= b.sampleChapters) {
                sample.put(name, e.getValue());
            }
        }
        if (b.isProtected) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(b.contentKey, "AES"));
            for (Map.Entry<String, byte[]> e : content.entrySet()) {
                e.setValue(cipher.doFinal(e.getValue()));
                b.encryptedPaths.add(e.getKey());
            }
        }
        full.putAll(content);
        b.fullEpub = zip(full);
        b.sampleEpub = zip(sample);
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The book's content key wrapped for one device and user key, as crypto.AesDecryptor unwraps
     * it: AES, block by block, under the last 16 bytes of SHA-256(deviceId + userKey), in Base64.
     */
    static String wrapKey(Book b, String deviceId, String userKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((deviceId + userKey).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(digest, 16, 32), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(b.contentKey));
    }

    // ---- cover images ----

    private final Map<String, byte[]> images = new LinkedHashMap<>();

    /**
     * A PNG cover in the book's colour with a lighter title band; a cover-sized one for a cover type
     * (the app's types are TabletCover, PhoneCover, TabletTab, PhoneTab) and a small one otherwise.
     */
    synchronized byte[] cover(Book b, boolean large) throws IOException {
        String key = b.id + large;
        byte[] png = images.get(key);
        if (png == null) {
            int w = large ? 240 : 80, h = large ? 360 : 120;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            Color colour = Color.decode(b.colour);
            g.setColor(colour);
            g.fillRect(0, 0, w, h);
            g.setColor(colour.brighter().brighter());
            g.fillRect(w / 10, h / 5, w - w / 5, h / 5);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            png = bytes.toByteArray();
            images.put(key, png);
        }
        return png;
    }

    static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
