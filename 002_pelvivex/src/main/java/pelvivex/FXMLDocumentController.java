/*
 * Drives a JavaFX window that searches a local SQLite dump of torrent records and opens their
 * magnet links. initialize reads the two file paths from config.properties and builds the path
 * dialog. It then opens the database through setBD, or asks for the paths first, and wires the
 * table's cell, row and key handlers. Pressing Enter runs search, which builds SQL from the typed
 * words and the chosen category and refills torrentList, the list the table shows. Clicking a
 * magnet cell passes the row id to download, which finds the hash in magnets, loaded from nyaa.txt
 * by setBD. db is shared by search, setBD and the close handlers.
 */
package pelvivex;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

import org.renrelix.querybuilder.SelectBuilder;

public class FXMLDocumentController implements Initializable {

    /**
     * Holds dbPath and nyaaPath; initialize loads it from config.properties and saveProperties
     * writes it back.
     */
    private Properties prop;
    private File dbPath;
    private File nyaaPath;
    private SQLiteConnection db;
    private ObservableList<Torrent> torrentList;
    /**
     * Maps a category code such as 1_32 to its icon; search uses it to turn column 4 of a row into
     * the image shown.
     */
    private HashMap<String, Image> categoryImages;
    /**
     * Maps a torrent id to its info hash; setBD rebuilds it from nyaa.txt and download reads it.
     */
    private HashMap<String, String> magnets;
    /**
     * Maps a combo box label to the SQL condition search adds; the All categories entry is never
     * read, because search skips that label.
     */
    private HashMap<String, String> categoryCodes;
    private Image magnetIcon;
    private Dialog dbChooserDialog;
    private Alert help;
    private final FileChooser fileChooser = new FileChooser();
    /**
     * Text fields of the path dialog; showDbChooserDialog reads them when OK is pressed.
     */
    private TextField viewField;
    private TextField nyaaField;

    @FXML
    private ComboBox<?> categoriesField;

    @FXML
    private TextField searchField;

    @FXML
    private TableView<Torrent> itemsTable;

    @FXML
    private TableColumn<Torrent, Image> categoryColumn;

    @FXML
    private TableColumn<Torrent, String> nameColumn;

    @FXML
    private TableColumn<Torrent, String> dlColumn;

    @FXML
    private TableColumn<Torrent, String> sizeColumn;

    /*
    * Perform the search with the text inside the search field and the selected category
    */
    public void search() {

        String searchText = searchField.getText();
        // Splits on runs of whitespace, so "one  piece" gives two words, and each word becomes its
        // own name LIKE condition.
        String[] words = searchText.split("\\s+");
        SelectBuilder qry = new SelectBuilder();

        for (String s : words) {
            // Quotes are doubled so the word stays inside the SQL string literal
            qry.select("*").from("nyaa").where().and("nyaa.name like '%" + s.replace("'", "''") + "%'");
        }

        // The label shown in the combo box must match a key of categoryCodes for its condition to
        // be found.
        String category = categoriesField.getSelectionModel().getSelectedItem().toString();

        if (!category.equals("All categories")) {
            // With Anime selected this adds nyaa.category like '1_%', so "one piece" gives name
            // like '%one%', name like '%piece%' and that category condition, each added through
            // and().
            qry.select("*").from("nyaa").where().and(categoryCodes.get(category));
        }

        try {

            SQLiteStatement st = db.prepare(qry.toSql());

            // Cleared only after prepare succeeds, so a query that fails to prepare leaves the
            // previous results on screen.
            torrentList.clear();

            // Reads columns 0, 1, 2, 4 and 15 as id, name, quality, category code and size, in the
            // Torrent constructor's order; a code missing from categoryImages gives a null icon.
            while (st.step()) {
                torrentList.add(new Torrent(
                        st.columnString(0),
                        st.columnString(1),
                        st.columnString(2),
                        categoryImages.get(st.columnString(4)),
                        st.columnString(15)));
            }

            // Releases the prepared statement; this is reached only when stepping finishes without
            // an exception.
            st.dispose();

        } catch (SQLiteException ex) {
            Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Called from the window close handler installed in initialize.
     */
    public void disposeDB() {
        db.dispose();
    }

    /*
    * Opens the magnet that corresponds to the selected torrent with the system's default handler
    */
    public void download(String id) {

        // When the Desktop API is not available, the click does nothing.
        if (Desktop.isDesktopSupported()) {
            // Looked up on the calling thread before the worker starts; for example, id 42 stored
            // with hash h opens magnet:?xt=urn:btih:h.
            String hash = magnets.get(id);
            // On its own thread: AWT's call into GTK waits for the lock that the JavaFX thread holds.
            new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(new URI("magnet:?xt=urn:btih:" + hash));
                } catch (IOException | URISyntaxException ex) {
                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }).start();
        }
    }

    /*
     * Exits the program
     */
    public void exit() {
        // The connection is released before the JavaFX platform and then the JVM are stopped.
        db.dispose();
        Platform.exit();
        System.exit(0);
    }

    public void showDbChooserDialog() {
        // Blocks until the dialog closes; the paths are changed only when the reply is OK.
        Optional<ButtonType> reply = dbChooserDialog.showAndWait();
        reply.filter(response -> response == ButtonType.OK).ifPresent(respuesta -> {
            // A file picked with a browse button has already set both the field and the path, so
            // the File is rebuilt only when the field text was typed or differs.
            if (dbPath == null || !viewField.getText().equals(dbPath.toString())) {
                dbPath = new File(viewField.getText());
            }
            if (nyaaPath == null || !nyaaField.getText().equals(nyaaPath.toString())) {
                nyaaPath = new File(nyaaField.getText());
            }
            // The paths are saved before setBD reopens the database, so they are kept for the next
            // start even if opening fails.
            saveProperties();
            setBD();
        });
    }

    private void saveProperties() {
        OutputStream output = null;
        try {
            // Writes to the working directory, the same relative path that initialize reads from.
            output = new FileOutputStream("config.properties");
            prop.setProperty("dbPath", dbPath.toString());
            prop.setProperty("nyaaPath", nyaaPath.toString());
            prop.store(output, null);
        } catch (IOException io) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void showHelp() {
        help.showAndWait();
    }

    /**
     * The previous connection is disposed first. open(true) lets SQLite create the file if it is
     * absent. magnets is rebuilt from scratch, so a missing nyaa.txt leaves it empty while the
     * database stays open.
     */
    private void setBD() {
        try {
            if (db != null)
                db.dispose();
            db = new SQLiteConnection(dbPath);
            db.open(true);
            magnets = new HashMap<>();
            // Scanner splits on whitespace, so each whitespace-separated token is treated as one
            // record.
            try (Scanner inFile = new Scanner(nyaaPath)) {
                while (inFile.hasNext()) {
                    String token = inFile.next();
                    // The pipe is escaped because split takes a regex; a token a|b|c stores key a
                    // with value c, and a later duplicate key replaces the earlier one.
                    String[] splitToken = token.split("\\|");
                    magnets.put(splitToken[0], splitToken[2]);
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (SQLiteException ex) {
            Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /*
    * Initializes the application
    */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Get settings from config.properties
        prop = new Properties();
        InputStream input = null;

        try {
            // A missing file or a failed read is swallowed and both paths stay null, which makes
            // the dialog appear below.
            input = new FileInputStream("config.properties");
            prop.load(input);
            dbPath = new File(prop.getProperty("dbPath"));
            nyaaPath = new File(prop.getProperty("nyaaPath"));
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                }
            }
        }
        
        // Set up the dbChooserDialog
        dbChooserDialog = new Dialog();
        dbChooserDialog.setTitle("Select dump files");
        dbChooserDialog.getDialogPane().setHeader(null);
        dbChooserDialog.setResizable(true);

        Label helpText = new Label("Select the location of the view.sqlite3 and nyaa.txt files. (unzip nyaa.txt.bz2)");
        Label viewLabel = new Label("view.sqlite3: ");
        Label nyaaLabel = new Label("nyaa.txt: ");

        viewField = new TextField();
        nyaaField = new TextField();
        Button viewButton = new Button("..");
        Button nyaaButton = new Button("...");

        // Picking a file sets the path and copies it into the field; cancelling returns null and
        // leaves both untouched.
        viewButton.setOnMousePressed(e -> {
            File chosen = fileChooser.showOpenDialog(dbChooserDialog.getOwner());
            if (chosen != null) {
                dbPath = chosen;
                viewField.setText(dbPath.toString());
            }
        }
        );

        nyaaButton.setOnMousePressed(e -> {
            File chosen = fileChooser.showOpenDialog(dbChooserDialog.getOwner());
            if (chosen != null) {
                nyaaPath = chosen;
                nyaaField.setText(nyaaPath.toString());
            }
        }
        );

        GridPane dbChooserDialogGrid = new GridPane();

        // GridPane.add takes column then row: the help text sits in row 1, and the labels, fields
        // and buttons fill columns 1 to 3 of rows 2 and 3.
        dbChooserDialogGrid.add(helpText, 2, 1);
        dbChooserDialogGrid.add(viewLabel, 1, 2);
        dbChooserDialogGrid.add(viewField, 2, 2);
        dbChooserDialogGrid.add(nyaaLabel, 1, 3);
        dbChooserDialogGrid.add(nyaaField, 2, 3);
        dbChooserDialogGrid.add(viewButton, 3, 2);
        dbChooserDialogGrid.add(nyaaButton, 3, 3);

        dbChooserDialog.getDialogPane().setContent(dbChooserDialogGrid);

        dbChooserDialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        
        // If the files' locations are missing from config.properties, show dbChooserDialog.
        if (nyaaPath != null && dbPath != null) {
            // This runs before the category maps, the list and the table are set up; neither setBD
            // nor the dialog path uses them.
            setBD();
        } else {
            showDbChooserDialog();
        }
        
        // Set up the "help" or "about" dialog.
        help = new Alert(Alert.AlertType.INFORMATION, "  Pelvivex - Nyaa dump brownser\n"
                + "  Get the latest version at https://pelvivex.example/pelvivex\n"
                + "  Copyright © 2017 Kaede <kaede@pelvivex.example>\n"
                + "  This work is free. You can redistribute it and/or modify it under the terms of the Do What The Fuck You Want To Public License, Version 2, as published by Sam Hocevar. See http://www.wtfpl.net/ for more details.\n "
                + "\n  @version 0.3 04/05/2017");

        help.setHeaderText("About Pelvivex");
        help.setTitle("About Pelvivex");

        searchField.requestFocus();
        itemsTable.setPlaceholder(new Label("Type and press enter or click search"));

        // Add listener to close the database
        searchField.sceneProperty().addListener((observable, oldScene, newScene) -> {
            // The close handler is attached once the field's scene gets a window, since neither
            // exists yet while initialize runs.
            newScene.windowProperty().addListener((obs, oldWindow, newWindow) -> {
                newWindow.setOnCloseRequest(event -> {
                    disposeDB();
                });
            });
        });
        
        // Instantiate and populate the categoryImages and categoryCodes HashMaps.
        categoryImages = new HashMap<>();
        // Keys are the category codes that search reads from column 4; the same codes appear in
        // the categoryCodes conditions.
        categoryImages.put("1_32", new Image("/resources/www-32.png"));
        categoryImages.put("1_37", new Image("/resources/www-37.png"));
        categoryImages.put("1_38", new Image("/resources/www-38.png"));
        categoryImages.put("1_11", new Image("/resources/www-11.png"));

        categoryImages.put("3_14", new Image("/resources/www-14.png"));
        categoryImages.put("3_15", new Image("/resources/www-15.png"));

        categoryImages.put("2_12", new Image("/resources/www-12.png"));
        categoryImages.put("2_39", new Image("/resources/www-39.png"));
        categoryImages.put("2_13", new Image("/resources/www-13.png"));

        categoryImages.put("5_19", new Image("/resources/www-19.png"));
        categoryImages.put("5_22", new Image("/resources/www-22.png"));
        categoryImages.put("5_21", new Image("/resources/www-21.png"));
        categoryImages.put("5_20", new Image("/resources/www-20.png"));

        categoryImages.put("4_18", new Image("/resources/www-18.png"));
        categoryImages.put("4_17", new Image("/resources/www-17.png"));

        categoryImages.put("6_23", new Image("/resources/www-23.png"));
        categoryImages.put("6_24", new Image("/resources/www-24.png"));

        categoryCodes = new HashMap<>();
        categoryCodes.put("All categories", "0_0");
        // Group entries use LIKE with a pattern such as '1_%' to cover every subcategory code of
        // that group, while the other entries compare a single code.
        categoryCodes.put("Anime", "nyaa.category like '1_%'");
        categoryCodes.put("Anime - Anime Music Video", "nyaa.category='1_32'");
        categoryCodes.put("Anime - English-translated", "nyaa.category='1_37'");
        categoryCodes.put("Anime - Non-English-translated", "nyaa.category='1_38'");
        categoryCodes.put("Anime - Raw", "nyaa.category='1_11'");
        categoryCodes.put("Audio", "nyaa.category like '3_%'");
        categoryCodes.put("Audio - Lossless", "nyaa.category='3_14'");
        categoryCodes.put("Audio - Lossy", "nyaa.category='3_15'");
        categoryCodes.put("Literature", "nyaa.category like '2_%'");
        categoryCodes.put("Literature - English-translated", "nyaa.category='2_12'");
        categoryCodes.put("Literature - Non-English-translated", "nyaa.category='2_39'");
        categoryCodes.put("Literature - Raw", "nyaa.category='2_13'");
        categoryCodes.put("Live Action", "nyaa.category like '5_%'");
        categoryCodes.put("Live Action - English-translated", "nyaa.category='5_19'");
        categoryCodes.put("Live Action - Idol/Promotional Video", "nyaa.category='5_22'");
        categoryCodes.put("Live Action - Non-English-translated", "nyaa.category='5_21'");
        categoryCodes.put("Live Action - Raw", "nyaa.category='5_20'");
        categoryCodes.put("Pictures", "nyaa.category like '4_%'");
        categoryCodes.put("Pictures - Graphics", "nyaa.category='4_18'");
        categoryCodes.put("Pictures - Photos", "nyaa.category='4_17'");
        categoryCodes.put("Software", "nyaa.category like '6_%'");
        categoryCodes.put("Software - Applications", "nyaa.category='6_23'");
        categoryCodes.put("Software - Games", "nyaa.category='6_24'");

        magnetIcon = new Image("/resources/magnetIcon.png");
        // Being observable, the list shows clearing and adding done in search directly in the
        // table.
        torrentList = FXCollections.observableArrayList();

        // Set the torrentList observable list in the search result table
        itemsTable.setItems(torrentList);

        // Set cell factory for the category column to show icons
        categoryColumn.setCellValueFactory(new PropertyValueFactory("category"));
        categoryColumn.setCellFactory(value -> {
            return new CategoryCell<>();
        });

        // Set column properties
        nameColumn.setCellValueFactory(new PropertyValueFactory("name"));
        nameColumn.setStyle("-fx-text-fill: #106655; -fx-font-weight: bold; -fx-font-size: 12px;");
        sizeColumn.setCellValueFactory(new PropertyValueFactory("size"));

        // Set MagnetCell cell factory for the download column
        dlColumn.setCellValueFactory(new PropertyValueFactory("id"));
        // The cell's item is the torrent id set by the value factory above.
        dlColumn.setCellFactory(value -> {
            // Every download cell shares the single magnetIcon image.
            MagnetCell<Torrent> cell = new MagnetCell<>(magnetIcon);
            cell.setOnMouseEntered(e -> {
                // Cells in unused rows have a null item, so they get no hand cursor and ignore
                // clicks.
                if (cell.getItem() != null)
                    cell.setCursor(Cursor.HAND);
            });
            cell.setOnMouseClicked(e -> {
                if (cell.getItem() != null)
                    download(cell.getItem());
            });
            return cell;
        });

        // Set the rowFactory for the torrent search result table
        itemsTable.setRowFactory(e -> {
            return new TableRow<Torrent>() {
                @Override
                public void updateItem(Torrent item, boolean empty) {
                    super.updateItem(item, empty);
                    // Rows are reused as the table scrolls, so the style is reset when a row loses
                    // its item; otherwise an empty row would keep the last colour.
                    if (item == null) {
                        this.setStyle("");
                    } else if (item.getQuality().equals("trusted")) {
                        this.setStyle("-fx-background-color: #98d9a8;");
                    } else if (item.getQuality().equals("remake")) {
                        this.setStyle("-fx-background-color: #f0b080;");
                    } else if (item.getQuality().equals("aplus")) {
                        this.setStyle("-fx-background-color: #60b0f0;");
                    } else {
                        this.setStyle("-fx-background-color: #FFFFFF;");
                    }
                }
            };
        });

        // Listen to ENTER keypress in the search field to initiate search
        searchField.setOnKeyPressed(event -> {
            // Only Enter starts a search; other keys just edit the text.
            if (event.getCode() == KeyCode.ENTER) {
                search();
            }
        });

    }

}
