/*
 * Holds one volume found for side loading and the epub path it comes from, copying title, author,
 * id and publisher out of the volume at construction. The copied fields remain after the volume is
 * detached with setVolume(null). Identity is the volume id, and getKey always returns null.
 */
package com.mirivio.samsung.android.tasks;

import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.model.VolumeInfo;

/** ImportItem - class represents a volume found for side loading
 * and the path it is imported from.
 */
public class ImportItem implements Identifiable {

    private String volumeId;
    private String title;
    private String coverPath;
    private VolumeInfo volume;
    private String productId;
    private String path;
    /**
     * Set true when the book is already imported, or once an import finishes.
     */
    private boolean done;
    
    public ImportItem(VolumeInfo volume, String path) {
        super();
        this.volume = volume;
        this.path = path;
        // Despite the field's name, this holds the volume's author, and getVolumeId returns it.
        volumeId = volume.getAuthor();
        title = volume.getTitle();
        productId = volume.getId();
        // At scan time the publisher already holds the saved cover name or null; setCoverPath can
        // later replace it.
        coverPath = volume.getPublisher();
    }
    
    public String getTitle(){
        return title;
    }
    
    public void setVolume(VolumeInfo volume) {
        this.volume = volume;
    }
    
    public void setCoverPath(String path) {
        this.coverPath = path;
    }
    
    public void setDone(boolean done) {
        this.done = done;
    }
    
    public VolumeInfo getVolume() {
        return volume;
    }
    
    public String getPath() {
        return path;
    }
    
    public boolean isDone() {
        return done;
    }
    
    public String getProductId() {
        return productId;
    }
    
    public String getVolumeId() {
        return volumeId;
    }
    
    public String getCoverPath() {
        return coverPath;
    }
    
    @Override
    public String getId() {
        return productId;
    }

    @Override
    public String getKey() {
        return null;
    }
}
