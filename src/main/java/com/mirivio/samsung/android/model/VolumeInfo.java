/*
 * Holds a volume's reading state on top of ContentItem2: decrypt keys loaded lazily from
 * ContentRepository, a bookmark position, three EpubSlots numbered 1 to 3 for the table of
 * contents, sample and full downloads, and a few flags. The load methods parse the volume's .opf
 * or .ncx from a cached file or a zip entry and hand this object to OpfHandler or NcxHandler.
 * mergeFrom folds in another copy by comparing lastModified timestamps. mergeFrom and
 * updatePositionIndex turn the bookmark anchor into a chapter index in the sorted keys, which
 * isInProgress, isAtPosition and getAvailability then read.
 */
package com.mirivio.samsung.android.model;

import android.text.TextUtils;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.BookmarkHelper;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.response.NcxHandler;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.reading.EPubParsingException;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.OpfHandler;
import com.mirivio.samsung.android.util.XmlParser;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Index information about a volume
 */
public class VolumeInfo extends ContentItem2 {

    public static final String DESCRIPTION_KEY = "Description";
    private static final long serialVersionUID = -7869295407535561668L;
    public static final String VOLUME_ID_EXTRA = VolumeInfo.class.getName() + ".volumeID";
    public static final String IMAGE_ID_EXTRA = VolumeInfo.class.getName() + ".imageID";
    public static final String VOLUME_EXTRA = VolumeInfo.class.getName() + ".Volume";

    public static final String SAMPLE_URL_KEY = "SampleEpubURL";
    public static final String FULL_URL_KEY = "FullEpubURL";
    public static final String TOC_URL_KEY = "TOCEpubURL";
    public static final String URLS_KEY = "EpubURLs";

    public static final String SAMPLE_SIZE_KEY = "SampleEPubSize";
    public static final String FULL_SIZE_KEY = "FullEPubSize";
    public static final String TOC_SIZE_KEY = "TOCEPubSize";


    public static final int COUNT = 5;

    /**
     * Cached decrypt-key map. getKeys refills it from ContentRepository whenever it is null or
     * empty, while getLoadedKeys returns it without loading.
     */
    private EPubDecryptKeysStringStorableHashmap keys;
    private Bookmark position;
    private int type;
    private boolean downloaded;
    private boolean hidden;
    private boolean cssOutdated;
    /**
     * The constructor fixes the slot type numbers at 1, 2 and 3, and getTocSlot, getSampleSlot and
     * getFullSlot return the slots in that order.
     */
    private EpubSlot firstSlot;
    private EpubSlot secondSlot;
    private EpubSlot thirdSlot;

    public VolumeInfo() {
    	super();
        this.firstSlot = new EpubSlot(1);
        this.secondSlot = new EpubSlot(2);
        this.thirdSlot = new EpubSlot(3);
    }

    /**
     * Goes through getKeys, so it may load keys from the repository. True only when the sorted key
     * list exists and is non-empty.
     */
    private boolean hasKeys() {
        EPubDecryptKeysStringStorableHashmap keys = getKeys();
        return (keys != null) && (keys.getSortedKeys() != null) && (keys.getSortedKeys().size() > 0);
    }

    /**
     * When zipName is null, the .opf or .ncx file comes from EpubCacheManager by id and type;
     * otherwise the matching entry name is looked up inside the zip. Any type other than .opf or
     * .ncx leaves both the file and the entry name null and throws EPubParsingException, so a null
     * handler never reaches the parser.
     */
    private void loadEpub(String type, String zipName, boolean cache) {
        File root;
        String opfName;

        if (zipName == null) {
            if (type.equals(".opf")) {
                root = EpubCacheManager.getInstance().getOpfFile(getId(), getType());
            } else if (type.equals(".ncx")) {
                root = EpubCacheManager.getInstance().getNcxFile(getId(), getType());
            } else {
                root = null;
            }

            if (root == null) {
                throw new EPubParsingException("EPub does not contain a " + type + " file.");
            }

            opfName = null;
        } else {
            root = null;

            // Find the name of the entry inside the zip.
            if (type.equals(".opf")) {
                opfName = EpubCacheManager.getInstance().readOpfName(zipName);
            } else if (type.equals(".ncx")) {
                opfName = EpubCacheManager.getInstance().findNcxEntry(zipName);
            } else {
                opfName = null;
            }

            if (opfName == null) {
                throw new EPubParsingException("Could not find zip entry");
            }
        }

        // Base directory handed to the handler, with a trailing separator. Example: the entry
        // OEBPS/content.opf gives OEBPS/, while an entry at the zip root has no parent and gives
        // an empty string.
        String directory;
        if (opfName != null) {
            directory = new File(opfName).getParent();
        } else if (root != null) {
            directory = root.getParent();
        } else {
            directory = null;
        }

        if (directory != null) {
            directory = directory + File.separator;
        } else {
            directory = "";
        }

        DefaultHandler handler;
        if (type.equals(".opf")) {
            handler = new OpfHandler(this, directory, cache);
        } else if (type.equals(".ncx")) {
            handler = new NcxHandler(this, directory, cache);
        } else {
            handler = null;
        }

        if (zipName == null) {
            XmlParser.INSTANCE.parseFile(root, handler);
        } else {
            XmlParser.INSTANCE.parseZipEntry(zipName, opfName, handler);
        }
    }

    /**
     * Returns the lowest-numbered slot that has a location, or 0 when none does. Example: with
     * slots 1 and 3 located this returns 1, while getHighestSlotNumber returns 3.
     */
    @SuppressWarnings("unused")
	public int getActiveSlotNumber() {
    	int retValue = 0;
    	if ((this.firstSlot != null) && this.firstSlot.hasLocation()) {
    		retValue = 1;
    	} else if ((this.secondSlot != null) && this.secondSlot.hasLocation()) {
    		retValue = 2;
    	} else if ((this.thirdSlot != null) && this.thirdSlot.hasLocation()) {
    		retValue = 3;
    	}
    	return retValue;
    }
    
    
    /**
     * True for any origin that is not external; for external content, true only when at least one
     * slot has a location.
     */
    public boolean needsDownload() {
        return !getContentOrigin().isExternal() || (getHighestSlotNumber() > 0);
    }

    public boolean hasValidPosition() {
        return (position != null) && position.isSyncable();
    }

    @SuppressWarnings("unused")
	public Bookmark getPosition() {
        return position;
    }

    /**
     * Fetches again on every call while the cached map is null or empty, so an empty repository
     * result is looked up again next time. The repository's result is returned as it is.
     */
    public EPubDecryptKeysStringStorableHashmap getKeys() {
        if ((keys == null) || (keys.isEmpty())) {
            keys = ContentRepository.getInstance().getDecryptKeys(this.getId());
        }
        return keys;
    }

    public EPubDecryptKeysStringStorableHashmap getLoadedKeys() {
        return keys;
    }

    public EpubSlot getTocSlot() {
        return firstSlot;
    }

    public EpubSlot getSampleSlot() {
        return secondSlot;
    }

    public EpubSlot getFullSlot() {
        return thirdSlot;
    }

    @SuppressWarnings("unused")
	public int getType() {
        return type;
    }

    public boolean isJsOutdated() {
        return downloaded;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isCssOutdated() {
        return cssOutdated;
    }

    /**
     * The chapter number becomes the index of the first sorted key whose full path ends with the
     * anchor. It is -1 when nothing matches or when there is no valid position, anchor or key
     * list. Example: anchor ch3.html against keys ending ch1.html, ch2.html and ch3.html gives 2.
     * Because matching is by suffix, a short anchor can match an earlier, longer path.
     */
    public void updatePositionIndex() {
        int result = -1;
        if (hasValidPosition() && !TextUtils.isEmpty(position.getAnchor())
                && hasKeys()) {
            ArrayList<EPubItem> keys = getKeys().getSortedKeys();
            for (int i = 0; i < keys.size(); ++i) {
                EPubItem key = keys.get(i);
                if ((key.getFullPath() != null)
                        && key.getFullPath().endsWith(position.getAnchor())) {
                    result = i;
                    break;
                }
            }
        }
        if (position != null) {
            position.setChapterNumber(result);
        }
    }

    public boolean hasPosition() {
        return (position != null);
    }

    /**
     * Requires a valid position whose chapter is not -1. Any chapter past 0 counts as in progress.
     * At chapter 0, side-loaded volumes count when BookmarkHelper does not consider the epub
     * source a bookmark version, and other volumes count when chapter progress is above zero.
     */
    public boolean isInProgress() {
        return hasValidPosition() && (position.getChapterNumber() != -1)
                && ((position.getChapterNumber() > 0)
                    || (getContentOrigin() == ContentOrigin.SIDE_LOADED ?
                            ! BookmarkHelper.instance.isBookmarkVersion(position.getEpubSource()) :
                            position.getChapterProgress() > 0));
    }

    @SuppressWarnings("unused")
	public String getCoverName() {
        return getId() + "-cover";
    }

    public void mergeFrom(VolumeInfo volume) {
        if (volume != null) {
            // Loads the keys first so that updatePositionIndex at the end can map the merged
            // anchor.
            getKeys();
            this.setType(volume.getType());

            long timestamp = volume.getLastModified();
            Bookmark otherPosition = volume.getPosition();

            // When either timestamp is negative, a valid incoming position replaces the existing
            // one only if ours has no anchor or matches it. A null position stays null, and the
            // incoming timestamp is copied whenever its position is valid. Otherwise the incoming
            // copy wins only when strictly newer: ours at 100 and theirs at 200 takes 200 and, if
            // valid, their position. Ours at 200 and theirs at 100 changes nothing but the type.
            if ((timestamp < 0) || (lastModified < 0)) {
                if (volume.hasValidPosition()) {
                    // only replace an existing position that has no anchor or matches the other one
                    if ((position != null) && (( ! position.hasAnchor()) || position.matches(otherPosition))) {
                        position = otherPosition;
                    }

                    lastModified = timestamp;
                }
            } else if (lastModified < timestamp) {
                lastModified = timestamp;
                if (volume.hasValidPosition()) {
                    position = otherPosition;
                }
            }
            updatePositionIndex();
        }
    }
    
    public void setPosition(Bookmark position) {
        this.position = position;
    }

    public void setKeys(EPubDecryptKeysStringStorableHashmap keys) {
        this.keys = keys;
    }

    public void loadFromZip(String type, String name) {
        loadEpub(type, name, true);
    }

    public void loadFromFile(String type, boolean cache) {
        loadEpub(type, null, cache);
    }

    public void setJsOutdated(boolean jsOutdated) {
        this.downloaded = jsOutdated;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setCssOutdated(boolean cssOutdated) {
        this.cssOutdated = cssOutdated;
    }

    @SuppressWarnings("unused")
	public boolean isNewerOrSame(VolumeInfo volume) {
        // A null argument counts as older, and equal timestamps count as newer-or-same.
        return (volume == null) || (this.getLastModified() >= volume.getLastModified());
    }

    /**
     * Only 1, 2 and 3 map to slots; 0 and any other number give null. That null is what
     * getNewestSlot and getActiveSlot return when no slot has a location.
     */
    public EpubSlot getSlot(int slotNumber) {
    	EpubSlot retValue = null;
    	if (slotNumber == 3) {
    		retValue = this.thirdSlot;
    	} else if (slotNumber == 2) {
    		retValue = this.secondSlot;
    	} else if (slotNumber == 1) {
    		retValue = this.firstSlot;
    	}
        return retValue;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void setId(String id) {
        super.setId(id);
    }

    /**
     * Chapters outside the sorted key range do not exist. Access is restricted only when type is 2
     * and the chapter's file is locked or missing in the cache: unpurchased volumes then need a
     * purchase, and others just need a download. Every other case is unlocked.
     */
    public AccessState getAvailability(int chapter) {
        if ((chapter < 0) || (chapter >= getKeys().getSortedKeys().size())) {
            return AccessState.doesNotExist;
        }
        if ((type == 2) &&
                EpubCacheManager.getInstance().isLockedOrMissing(getKeys().getSortedKeys().get(chapter).getFullPath())) {
            return (getMonetization() == MonetizationState.NotPurchased) ?
                    AccessState.needsPurhcase : AccessState.freeButNeedsDownload;
        }
        return AccessState.unlocked;
    }

    public boolean isAtPosition(int chapter) {
        return hasValidPosition() && (position.getChapterNumber() == chapter);
    }

    /**
     * Looks up fullPath in the key map and returns that item's getDecryptKey value. Returns null
     * when there are no keys or no entry for the path.
     */
    public String getTocTitle(String fullPath) {
        String tocTitle = null;

        if (getKeys() != null) {
            EPubItem item = getKeys().get(fullPath);
            if (item != null) {
                tocTitle = item.getDecryptKey();
            }
        }

        return tocTitle;
    }

    /**
     * Same as loadFromFile with caching off, whereas loadFromZip always passes true.
     */
    public void loadFile(String type) {
        loadEpub(type, null, false);
    }
    
	@Override
	public int getLabelResId() {
		return R.string.H;
	}

    public EpubSlot getNewestSlot() {
        return getSlot(getHighestSlotNumber());
    }

    public EpubSlot getActiveSlot() {
        return getSlot(getActiveSlotNumber());
    }

    /**
     * Mirror of getActiveSlotNumber that checks from slot 3 down, returning the highest located
     * slot or 0.
     */
    public int getHighestSlotNumber() {
    	int retValue = 0;
    	if ((this.thirdSlot != null) && this.thirdSlot.hasLocation()) {
    		retValue = 3;
    	} else if ((this.secondSlot != null) && this.secondSlot.hasLocation()) {
    		retValue = 2;
    	} else if ((this.firstSlot != null) && this.firstSlot.hasLocation()) {
    		retValue = 1;
    	}
        return retValue;
    }


    public static class EpubSlot implements Serializable {


        private static final long serialVersionUID = -3702340515472526538L;
        /**
         * index holds the size given to setSize and returned by getSize; type holds the slot
         * number passed to the constructor.
         */
        private int index;
        private int type;

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if ((other != null) && (other instanceof EpubSlot)) {
                EpubSlot otherSlot = (EpubSlot)other;
                // Slots without a location are never equal, not even to themselves. Otherwise
                // location, type and size must all match.
                if (hasLocation() && otherSlot.hasLocation() &&
                        this.location.equals(otherSlot.location) &&
                        (this.type == otherSlot.type) &&
                        (this.index == otherSlot.index)) {
                    result = true;
                }
            }
            return result;
        }

        private String location;

        public EpubSlot(int slotNumber) {
            type = slotNumber;
        }

        public String getLocation() {
            return location;
        }

        public void setSize(int size) {
            this.index = size;
        }

        public void setLocation(String path) {
            location = path;
        }

        /**
         * Example: a located slot of size 10 compared with another located slot of size 10 at a
         * different path gives false; compared with one of size 12 it gives true.
         */
        public boolean differsFrom(EpubSlot other) {
            // True when this slot has a location and the other is null, has none, or has a
            // different size. Locations are not compared.
            return hasLocation() && ((other == null) || !other.hasLocation() || (index != other.index));
        }

        public int getSize() {
            return index;
        }

        public int getType() {
            return type;
        }

        /**
         * Both null and an empty string count as no location.
         */
        public boolean hasLocation() {
            return (location != null) && (location.length() > 0);
        }
    }
}
