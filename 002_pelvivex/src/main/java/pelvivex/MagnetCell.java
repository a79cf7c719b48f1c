package pelvivex;

import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Shows the magnet icon on rows with an item; the item itself is the torrent id.
 */
public class MagnetCell<S> extends TableCell<S, String> {

    private final Image icon;

    public MagnetCell(Image icon) {
        this.icon = icon;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setGraphic(empty || item == null ? null : new ImageView(icon));
    }
}
