package pelvivex;

import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Shows the row's category image; nothing on an empty row or for a null image.
 */
public class CategoryCell<S> extends TableCell<S, Image> {

    @Override
    protected void updateItem(Image item, boolean empty) {
        super.updateItem(item, empty);
        setGraphic(empty || item == null ? null : new ImageView(item));
    }
}
