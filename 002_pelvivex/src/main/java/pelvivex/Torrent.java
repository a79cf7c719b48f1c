/*
 * Holds one search result for the table: the id used to find the magnet hash, the name, the
 * quality that picks the row colour, the size text and the category icon. Its getters back the
 * PropertyValueFactory lookups for id, name, size and category.
 */
package pelvivex;

import javafx.scene.image.Image;

public class Torrent {

    private final String id;
    private final String name;
    private final String quality;
    private final String size;
    private final Image category;

    /**
     * The icon comes before size in the argument list, matching the order in which search passes
     * columns 4 and 15.
     */
    public Torrent(String id, String name, String quality, Image category, String size) {
        this.id = id;
        this.name = name;
        this.quality = quality;
        this.size = size;
        this.category = category;
    }

    public String getQuality() {
        return this.quality;
    }

    public Image getCategory() {
        return this.category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return this.name;
    }

    public String getSize() {
        return this.size;
    }

}
