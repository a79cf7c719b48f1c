package pelvivex;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the main window. The controller reads config.properties from the working directory.
 */
public class Pelvivex extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        stage.setScene(new Scene(root));
        stage.setTitle("Pelvivex");
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
