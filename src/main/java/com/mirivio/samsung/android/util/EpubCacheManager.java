/*
 * Keeps the per-book EPUB cache on disk, where each book gets one directory per level under
 * Application.epubDir, named "<id>-<level>/", plus a sibling "-temp" path. Its methods build those
 * paths, report which levels exist, delete them, and find the OPF and NCX files inside them. After
 * unpacking, processVolume parses a volume and reports progress to a Handler, decryptItem rewrites
 * encrypted items in place and leaves a ".d" marker so shouldDecrypt skips them later, and
 * injectStyleHacks wraps each chapter's HTML with fixed style and wrapper markup. All callers
 * share one eagerly created instance.
 */
package com.mirivio.samsung.android.util;

import android.os.Handler;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.KoboException;
import com.mirivio.samsung.android.crypto.AesDecryptor;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.response.OpfPathHandler;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.ContentOrigin;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.MonetizationState;
import com.mirivio.samsung.android.model.PriceType;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubParsingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubCacheManager {

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int ZIP_MIN_LEVEL_ID = 93984;
    public static final int ZIP_MAX_LEVEL_ID = 93985;
    public static final int ZIP_ALT_LEVEL_ID = 93986;
    /**
     * File name that isLockedOrMissing looks for anywhere in a path.
     */
    public static final String LOCKED_PAGE_NAME = "kobo-locked.html";

    /**
     * Handler what-codes; processVolume sends only MSG_OPF_READY, MSG_NCX_READY and
     * MSG_CONTENT_READY.
     */
    public static final int MSG_PROCESSING_STARTED = 300;
    public static final int MSG_OPF_READY = 310;
    public static final int MSG_NCX_READY = 311;
    public static final int MSG_CONTENT_READY = 312;
    public static final int MSG_PROCESSING_FINISHED = 313;
    public static final int MSG_ERROR_GENERAL = 400;
    public static final int MSG_ERROR_IO = 401;
    public static final int MSG_ERROR_PARSING = 402;
    public static final int MSG_ERROR_MEMORY = 403;

    private static final String VERSION_PREFIX = "/*VERSION:";
    private static final String VERSION_SUFFIX = "*/";

    /**
     * Inserted by injectStyleHacks just before the first closing head tag of each chapter.
     */
    public static final String STYLE_HACKS = "<style id=\"kobostylehacks\" type=\"text/css\">div#book-inner p, div#book-inner div { font-size: 1.0em; } a { color: black; } a:link, a:visited, a:hover, a:active { color: blue; } div#book-inner * { margin-top: 0 !important; margin-bottom: 0 !important;}</style>";
    /**
     * Inserted right after the opening body tag, while BOOK_CLOSE_TAGS goes before the closing
     * body tag, so the whole body content sits inside the two divs.
     */
    public static final String BOOK_OPEN_TAGS = "<div id=\"book-columns\"><div id=\"book-inner\">";
    public static final String BOOK_CLOSE_TAGS = "</div></div>";
    /**
     * All three patterns ignore case and allow whitespace before the closing bracket;
     * BODY_START_PATTERN also accepts attributes up to the first ">".
     */
    private static final Pattern HEAD_END_PATTERN = Pattern.compile("</head\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_START_PATTERN = Pattern.compile("<body\\s*[^>]*?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_END_PATTERN = Pattern.compile("</body\\s*>", Pattern.CASE_INSENSITIVE);

    /**
     * parseLevel maps the string "4" to level 1, so the string and int constants here are not
     * one-to-one.
     */
    public static final String LEVEL_FOUR_STR = "4";
    public static final int LEVEL_THREE = 3;
    public static final String LEVEL_THREE_STR = "3";
    public static final int LEVEL_TWO_VALUE = 2;
    public static final String LEVEL_ONE_STR = "1";
    public static final int LEVEL_ONE_VALUE = 1;
    public static final int LEVEL_ZERO = 0;

    public static final String NCX_EXTENSION = ".ncx";
    public static final String JS_PATH = "js" + File.separator + "kobo-android.js";
    public static final String CSS_PATH = "css" + File.separator + "kobo-android.css";
    public static final String OPF_EXTENSION = ".opf";
    private static final String CONTAINER_XML_PATH = "META-INF" + File.separator + "container.xml";

    public static final String DECRYPT_MARKER_EXTENSION = ".d";
    private static final String TAG = EpubCacheManager.class.getSimpleName();

    public static final String LOCAL_ID_PREFIX = "S-";

    private static final EpubCacheManager INSTANCE = new EpubCacheManager();

    private EpubCacheManager() {

    }

    public static EpubCacheManager getInstance() {
        return INSTANCE;
    }


    /**
     * Depth-first search that returns the first regular file whose name ends with suffix. The
     * filter keeps directories so they can be descended into. A file listed directly in a
     * directory is returned at once, even if an earlier subdirectory in the listing already gave a
     * match, and once a match is held later subdirectories are not searched. Returns null when
     * root cannot be listed or nothing matches. Listing order comes from File.listFiles and is not
     * sorted.
     */
    private File findFirstFileWithSuffix(File root, final String suffix) {
        File[] files = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname == null) {
                    return false;
                }
                if (pathname.isDirectory()) {
                    return true;
                }
                String name = pathname.getName();
                return name.endsWith(suffix);
            }
        });
        if (files == null) return null;
        File result = null;
        for (final File file : files) {
            if (file.isFile()) {
                return file;
            } else if (result == null) {
                result = findFirstFileWithSuffix(file, suffix);
            }
        }
        return result;
    }


    /**
     * Removes the level's cache directory tree and, when deleteRaw is set, the "-temp" path for
     * that level; File.delete on that path succeeds only for a file or an empty directory.
     */
    private void deleteCachedBook(String bookId, int level, boolean deleteRaw) {
        File cacheDir = new File(getCacheDir(bookId, level));
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            FileUtils.INSTANCE.deleteTree(cacheDir);
        }
        if (deleteRaw) {
            File cacheFile = new File(getTempDirPath(bookId, level));
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }

    }

    /**
     * Upper bound on a chapter's size after injectStyleHacks adds its three strings, plus 1024
     * characters of slack; used as the read buffer capacity and for the memory check.
     */
    private int estimateChapterSize(int fileSize) {
        return fileSize // raw size
                + STYLE_HACKS.length() // added stylesheet
                + BOOK_OPEN_TAGS.length() // added open tags
                + BOOK_CLOSE_TAGS.length() // added close tags
                // buffer space
                + 1024;
    }

    /**
     * path is matched as a file-name suffix anywhere under the level's directory, so ".ncx" finds
     * the first NCX file at any depth.
     */
    public File getCachedFile(String bookId, int level, String path) {
        String cacheDir = getCacheDir(bookId, level);
        File dir = new File(cacheDir);
        return findFirstFileWithSuffix(dir, path);
    }

    public Integer readVersion(InputStream in) throws IOException {
        String firstLine = new BufferedReader(new InputStreamReader(in)).readLine();
        int start = firstLine.indexOf(VERSION_PREFIX);
        int end = firstLine.indexOf(VERSION_SUFFIX);
        Integer version = null;
        if (start >= 0) {
            version = Integer.parseInt(firstLine.substring(VERSION_PREFIX.length(), end));
        }
        return version;
    }

    /**
     * Cuts at the last '#': "ch1.html#p3" becomes "ch1.html", and a URL without '#' comes back as
     * is.
     */
    public String stripFragment(String url) {
        int hash = url.lastIndexOf('#');
        if (hash >= 0) {
            return url.substring(0, hash);
        } else {
            return url;
        }
    }

    /**
     * For id "ABC" and level 3 this yields epubDir + "ABC-3" + separator; every cache and temp
     * path in this class is built from it.
     */
    public String getCacheDir(String id, int level) {
        return Application.epubDir + id + "-" + level + File.separator;
    }

    /**
     * Skips past the id and three more characters, which are the "-", the one-digit level and the
     * separator that getCacheDir appends. For example ".../ABC-3/OEBPS/ch1.html" with id "ABC"
     * gives "OEBPS/ch1.html"; this assumes the level has one digit.
     */
    public String getRelativePath(String filePath, VolumeInfo volume) {
        String result = filePath;
        result = result.substring(result.indexOf(volume.getId()) + volume.getId().length() + 3);
        return result;
    }

    /**
     * In each pair, first is the book id and second is the cover id. Collects the cache
     * directories and temp paths that exist for levels 0 to 3, then any stored cover bitmap file
     * for every NavigationTarget.
     */
    public ArrayList<File> listCachedFiles(ArrayList<Pair<String, String>> ids) {
        ArrayList<File> result = new ArrayList<File>();
        for (int i = 0; i != ids.size(); i++) {
            String bookId = ids.get(i).first;
            for (int level = LEVEL_ZERO; level <= LEVEL_THREE; level++) {
                File cacheFile = new File(getCacheDir(bookId, level));
                if (cacheFile.exists()) {
                    result.add(cacheFile);
                }
                File tempFile = new File(getTempDirPath(bookId, level));
                if (tempFile.exists()) {
                    result.add(tempFile);
                }
            }
            String coverId = ids.get(i).second;
            for (NavigationTarget t : NavigationTarget.values()) {
                ContentReference ref = new ContentReference(coverId, t);
                String path = BitmapLoader.INSTANCE.getStoragePath(ref);
                File f = new File(path);
                if (f.exists()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /**
     * Deletes only the level-3 directory, and asks the repository to download again only when the
     * volume has a newest slot.
     */
    public void clearVolumeCache(VolumeInfo volInfo) {
        String oldDir = getCacheDir(volInfo.getId(), LEVEL_THREE);
        FileUtils.INSTANCE.deletePath(oldDir);
        if (volInfo.getNewestSlot() != null) {
            ContentRepository.getInstance().redownloadBook(volInfo);
        }
    }

    /**
     * Runs its steps in a fixed order: OPF load, NCX load, key sort, position index, then save.
     * Each message is sent only after its step returns, and the volume is saved after
     * MSG_CONTENT_READY has been sent.
     */
    public void processVolume(VolumeInfo volume, Handler h) {

        volume.loadFile(OPF_EXTENSION);
        h.sendEmptyMessage(MSG_OPF_READY);
        volume.loadFile(NCX_EXTENSION);
        h.sendEmptyMessage(MSG_NCX_READY);
        volume.getKeys().sortKeys();
        volume.updatePositionIndex();
        h.sendEmptyMessage(MSG_CONTENT_READY);
        ContentRepository.getInstance().saveVolume(volume);
    }

    public void writeDebugFile(String uuid, String key, String fileName, String body) {
        // The folder name is the URL-encoded "key---uuid", so each key and uuid pair gets its own
        // folder.
        File debugFolder = new File("/sdcard/kobo/epubs/testing/" + URLEncoder.encode((key + "---" + uuid)) + "/");
        if (!debugFolder.exists()) {
            debugFolder.mkdirs();
        }
        // Colons are removed and only the last path component of fileName is kept, so the file is
        // created directly in debugFolder.
        File outputFile = new File(debugFolder.getPath() + "/" + (new File(fileName.replace(":", ""))).getName());
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the body replaces earlier content;
            // write errors are only printed.
            out = new FileOutputStream(outputFile);
            out.write(body.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears levels 0 to 3 with their temp paths, then resets the book's download status in the
     * repository.
     */
    public void deleteCacheDirs(String bookId, boolean deleteRaw) {
        for (int i = LEVEL_ZERO; i <= LEVEL_THREE; i++) {
            deleteCachedBook(bookId, i, deleteRaw);
        }
        ContentRepository.getInstance().clearDownloadStatus(bookId);
    }

    /**
     * Accepts only 1, 2 or 3; zero and negatives are rejected.
     */
    public boolean isValidCacheLevel(int newLevel) {
        if (newLevel <= LEVEL_ZERO || newLevel > LEVEL_THREE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The cache level used is volumeInfo.getType(). Returns true when the file is missing,
     * unreadable, has no version line, or its version is lower than requiredVersion; for example,
     * a file version of 5 against a required version of 6 gives true.
     */
    public boolean isVersionOutdated(VolumeInfo volumeInfo, String urlPath, int requiredVersion) {
        String realPath = getCacheDir(volumeInfo.getId(), volumeInfo.getType()) + urlPath;
        File destinationFile = new File(realPath);
        Integer fileVersion = null;
        if (destinationFile.exists()) {
            FileInputStream fileIn = null;
            try {
                fileIn = new FileInputStream(destinationFile);
                fileVersion = readVersion(fileIn);
            } catch (Exception e) {
                Log.e(TAG, "Cannot read JS/CSS file version, using embedded one", e);
            } finally {
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error Closing Stream", e);
                    }
                }
            }
        }
        return fileVersion == null || fileVersion < requiredVersion;

    }

    public boolean hasDecryptMarker(EPubItem decryptedItem) {
        File decryptMarker = new File(decryptedItem.getFullPath() + DECRYPT_MARKER_EXTENSION);
        return decryptMarker.exists();
    }

    /**
     * Returns true only when the item needs decryption, its file name occurs within bookId, and no
     * ".d" marker exists yet. Any exception is logged and gives false.
     */
    public boolean shouldDecrypt(String bookId, EPubItem decryptedItem) {

        try {
            File file = new File(decryptedItem.getFullPath());
            if (decryptedItem.needsDecryption()) {
                String filename = file.getName();
                if (bookId.indexOf(filename) > -1 && EpubCacheManager.getInstance().hasDecryptMarker(decryptedItem) == false) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Error figuring out whether to decrypt item or not: %s", decryptedItem == null ? null : decryptedItem.getTitle()), e);
        }
        return false;

    }

    /**
     * Returns null when the file cannot be fully read or AesDecryptor returns null.
     */
    public byte[] readDecryptedFile(String filePath, String decryptKey) {
        byte[] bytes = readFileBytes(filePath);
        byte[] decryptedBytes = null;
        if (bytes != null) {
            decryptedBytes = AesDecryptor.decrypt(bytes, decryptKey);

            if (decryptedBytes == null && Application.debugMode) {
                Log.e(TAG, "Failed to decrypt data. Path: " + filePath);
            }
        }
        return decryptedBytes;
    }

    /**
     * getTempLevel returns 0, 2 or 3, so a temp level of 0 falls back to the volume's highest slot
     * number, while 2 or 3 is used as is.
     */
    public int getVolumeLevel(VolumeInfo volInfo) {
        int tempLevel = getInstance().getTempLevel(volInfo.getId());
        int level = tempLevel < LEVEL_TWO_VALUE ? volInfo.getHighestSlotNumber() : tempLevel;
        return level;
    }

    /**
     * "4" gives 1, "2" gives 2, "3" gives 3, and any other string gives 0.
     */
    public int parseLevel(String levelStr) {
        int level;
        if (levelStr.equals(LEVEL_FOUR_STR)) {
            level = LEVEL_ONE_VALUE;
        } else if (levelStr.equals(String.valueOf(LEVEL_TWO_VALUE))) {
            level = LEVEL_TWO_VALUE;
        } else if (levelStr.equals(LEVEL_THREE_STR)) {
            level = LEVEL_THREE;
        } else {
            level = LEVEL_ZERO;
        }
        return level;
    }

    /**
     * Builds a side-loaded volume with id "S-" plus a random UUID, which isLocalId recognises, at
     * level 3, starting at chapter 0, with no monetization and price type None.
     */
    public VolumeInfo createNewVolume() {
        VolumeInfo volInfo = new VolumeInfo();
        String id = LOCAL_ID_PREFIX + UUID.randomUUID().toString();
        volInfo.setId(id);
        volInfo.setType(LEVEL_THREE);
        volInfo.setType(LEVEL_THREE);
        Bookmark bookmark = new Bookmark(id);
        volInfo.setPosition(bookmark);
        volInfo.getPosition().setChapterNumber(0);
        volInfo.setMonetization(MonetizationState.NotMonetized);
        volInfo.setAccessibility(PriceType.None.getCode());
        volInfo.setContentOrigin(ContentOrigin.SIDE_LOADED);
        return volInfo;
    }

    /**
     * Trims the trailing separator before adding "-temp", so "<epubDir>ABC-3/" becomes
     * "<epubDir>ABC-3-temp", a sibling of the cache directory rather than an entry inside it.
     */
    public String getTempDirPath(String bookId, int newLevel) {
        String tempDirPath = getCacheDir(bookId, newLevel);
        if (tempDirPath.endsWith(File.separator)) {
            tempDirPath = tempDirPath.substring(0, tempDirPath.length() - 1);
        }
        tempDirPath = tempDirPath + "-temp";
        return tempDirPath;
    }

    /**
     * Overwrites the item's file in place with its decrypted bytes, then creates the ".d" marker
     * so shouldDecrypt returns false from then on. It returns early, without a marker, when the
     * path or key is null, when reading or decryption fails, or when writing fails. A failure to
     * create the marker is only logged. Every exception is caught.
     */
    public void decryptItem(EPubItem item) {
        try {
            if (item.getFullPath() == null || item.getDecryptKey() == null) {
                Log.w("Decrypting resource", "No path or key found for this entry");
                return;
            }
            byte[] bytes = readDecryptedFile(item.getFullPath(), item.getDecryptKey());
            if (bytes == null) {
                if (Application.debugMode) {
                    Log.w("Decrypting resource", "File not found:" + item.getFullPath());
                }
                return;
            }
            // refresh the file
            File f = new File(item.getFullPath());
            if (f.exists())
                f.delete();
            FileOutputStream fileOutputStream = null;
            try {
                f.createNewFile();
                fileOutputStream = new FileOutputStream(f);
                fileOutputStream.write(bytes);
            } catch (IOException e) {
                Log.e("Decrypting resource", "Cannot create new file");
                return;
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    Log.e("Decrypting resource", "Cannot close streams");
                }
            }
            // Reached only after the plaintext was written, so a marker never stands beside a file
            // that is still encrypted because of a failed write.
            File decryptMarker = new File(item.getFullPath() + DECRYPT_MARKER_EXTENSION);
            try {
                decryptMarker.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, String.format("Can't create the decryption indicator file: %s", decryptMarker.getName()), e);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Error decrypting item: %s", item == null ? null : item.getTitle()), e);
        }
    }

    /**
     * For each chapter item, reads the file, inserts the style block and the wrapper tags, and
     * writes the file back. A missing tag skips only its own insertion. Throws KoboException
     * before reading when memory looks too short, so chapters already handled stay rewritten while
     * the rest stay untouched.
     */
    public void injectStyleHacks(VolumeInfo volume) throws IOException {
        //update files on the fly
        Collection<EPubItem> items = volume.getKeys().values();
        for (EPubItem key : items) {
            if (!key.isChapter()) {
                continue;
            }
            File chapterFile = new File(key.getFullPath());
            long chapterSize = estimateChapterSize((int) chapterFile.length());

            // Heap still obtainable: the unused part of the maximum heap plus the free part of the
            // current one.
            long freeMem = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
            // Throws when eight times the estimate is more than the obtainable heap; an estimate
            // of 1 MB needs at least 8 MB.
            if (chapterSize * 2 * 2> freeMem / 2) {
                throw new KoboException("Probably not enough memory to inject html."
                        + "  Chapter size: " + chapterSize + ", Free space: " + freeMem);
            }

            StringBuilder chapterBuilder = FileUtils.INSTANCE.readFile(chapterFile, (int) chapterSize);

            Matcher m = HEAD_END_PATTERN.matcher(chapterBuilder.toString());
            // The matcher reads the unchanged text, so each insertion shifts later text only in
            // chapterBuilder. cursor holds the total inserted so far and is added to the offsets of
            // later matches.
            int cursor = 0;

            if (m.find()) {
                chapterBuilder.insert(m.start(), STYLE_HACKS);
                cursor += STYLE_HACKS.length();
            }

            // usePattern keeps the matcher's position, so the body-start search begins after the
            // match for the closing head tag, and the body-end search after the body-start match.
            m.usePattern(BODY_START_PATTERN);
            if (m.find()) {
                chapterBuilder.insert(m.end() + cursor, BOOK_OPEN_TAGS);
                cursor += BOOK_OPEN_TAGS.length();
            }

            m.usePattern(BODY_END_PATTERN);
            if (m.find()) {
                chapterBuilder.insert(cursor + m.start(), BOOK_CLOSE_TAGS);
            }
            FileUtils.INSTANCE.writeFile(new File(key.getFullPath()), chapterBuilder);
        }
    }

    /**
     * Deletes levels from 0 up to, but not including, level, together with their temp paths; level
     * 3 clears 0, 1 and 2.
     */
    public void clearCacheLevels(String volumeId, int level) {
        for (int i = LEVEL_ZERO; i < level; i++) {
            deleteCachedBook(volumeId, i, true);
        }
    }

    /**
     * Removes the data of each side-loaded book that has no level-3 directory, and reports whether
     * any book was removed.
     */
    public boolean removeInvalidVolumes() {
        boolean anyRemoved = false;
        List<ContentItem2> pubs = ContentRepository.getInstance().getSideLoadedBooks();
        if (pubs != null) {
            for (ContentItem2 item : pubs) {
                int cacheLevel = getCacheLevelForId(item.getId());
                if (cacheLevel < LEVEL_THREE) {
                    // not fully cached
                    ContentRepository.getInstance().removeVolumeData(item.getId());
                    anyRemoved = true;
                }
            }
        }
        return anyRemoved;
    }

    /**
     * One read must fill a buffer sized to the file length, or null is returned. An empty file
     * returns an empty array because zero bytes are requested and read; a missing file reports
     * length 0 and then fails to open, giving null.
     */
    public byte[] readFileBytes(String filePath) {
        File f = new File(filePath);
        byte[] bytes = new byte[(int) f.length()];
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            int read = is.read(bytes);
            if ((read != /*EOF*/-1) && (read == f.length())) {
                return bytes;
            } else {
                Log.e(TAG, "Reading file incomplete");
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "", e);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Checks levels 3, 2 and 1 in that order and returns the first whose directory exists, or 0;
     * only existence is checked, not content.
     */
    public int getCacheLevelForId(String bookId) {
        String finalCacheDir = getCacheDir(bookId, LEVEL_THREE);
        File file = new File(finalCacheDir);
        if (file.exists()) {
            return LEVEL_THREE;
        }
        String case2Dir = getCacheDir(bookId, LEVEL_TWO);
        File file2 = new File(case2Dir);
        if (file2.exists()) {
            return LEVEL_TWO_VALUE;
        }
        String case1Dir = getCacheDir(bookId, LEVEL_ONE_VALUE);
        File file1 = new File(case1Dir);
        if (file1.exists()) {
            return LEVEL_ONE_VALUE;
        }
        return LEVEL_ZERO;
    }

    public void clearCacheLevel(String volumeId, int level) {
        deleteCachedBook(volumeId, level, true);
    }

    /**
     * While signed out this always reports zero, whatever is cached.
     */
    public int getLevelOrZero(String bookId) {
        if (ContentRepository.getInstance().isNotSignedIn()) {
            return LEVEL_ZERO;
        } else {
            return getCacheLevelForId(bookId);
        }
    }

    public File getNcxFile(String bookId, int level) {
        return getCachedFile(bookId, level, NCX_EXTENSION);
    }

    /**
     * Reads META-INF/container.xml in the level directory and resolves the OPF path it names
     * against that directory. A parse error is logged and leaves the path null, so null is
     * returned.
     */
    public File getOpfFile(String id, int level) {
        String contenDir = getCacheDir(id, level);
        String containerXmlPath = contenDir + CONTAINER_XML_PATH;
        File containerXml = new File(containerXmlPath);
        OpfPathHandler opfHandler = new OpfPathHandler();
        try {
            XmlParser.INSTANCE.parseFile(containerXml, opfHandler);
        } catch (EPubParsingException e) {
            Log.e(TAG, "", e);
        }
        String opfPath = opfHandler.getOpfPath();
        if (opfPath != null) {
            return new File(getCacheDir(id, level) + opfPath);
        }
        return null;
    }

    public boolean isLocalId(String contentId) {
        return contentId.startsWith(LOCAL_ID_PREFIX);
    }

    /**
     * Looks inside the archive at filePath for an entry name ending in ".ncx"; any error gives
     * null.
     */
    public String findNcxEntry(String filePath) {
        String result = null;
        try {
            result = ZipUtils.INSTANCE.getEntryName(filePath, NCX_EXTENSION);
        } catch (Exception e) {
            Log.e("Searching for ncx file", "Could not find zip entry", e);
        }
        return result;
    }

    /**
     * Reads the OPF path from container.xml inside the archive itself rather than from the
     * unpacked cache; null when parsing fails.
     */
    public String readOpfName(String path) {
        OpfPathHandler handler = new OpfPathHandler();
        try {
            XmlParser.INSTANCE.parseZipEntry(path, EpubCacheManager.CONTAINER_XML_PATH, handler);
        } catch (EPubParsingException e) {
            Log.e(TAG, "", e);
        }
        return handler.getOpfPath();
    }

    /**
     * Looks only at levels 3 and then 2, and counts a temp path only when its length is above
     * zero; a missing path has length 0, so level 1 and missing files give 0.
     */
    public int getTempLevel(String id) {
        File file = new File(getTempDirPath(id, LEVEL_THREE));
        if (file.length() > 0) {
            return LEVEL_THREE;
        } else {

            String case2Dir = getTempDirPath(id, LEVEL_TWO_VALUE);
            File file2 = new File(case2Dir);
            if (file2.length() > 0) {
                return LEVEL_TWO_VALUE;
            }
            return 0;

        }

    }

    /**
     * Removes only the level-3 and level-2 temp paths, the same two that getTempLevel looks at.
     */
    public void deleteTempFiles(String id) {
        File file = new File(getTempDirPath(id, LEVEL_THREE));
        if (file.exists()) {
            file.delete();
        }
        File file2 = new File(getTempDirPath(id, LEVEL_TWO_VALUE));
        if (file2.exists()) {
            file2.delete();
        }
    }

    /**
     * True when the locked page name occurs anywhere in the path, even if the file exists, or when
     * no file exists at the path.
     */
    public boolean isLockedOrMissing(String fullPath) {
        if (fullPath.contains(LOCKED_PAGE_NAME)) {
            return true;
        } else {
            File f = new File(fullPath);
            if (!f.exists()) {
                return true;
            }
        }
        return false;
    }
}
