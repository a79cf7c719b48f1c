/*
 * Drives the Pelvivex window end to end on the JavaFX thread. @BeforeAll builds a small SQLite
 * torrent table and a text file of records whose third field is the hash, then starts the JavaFX
 * platform with no Application and keeps it alive when windows close. Each test opens a window
 * through start and acts on nodes looked up by id or style class. Results are checked through fx,
 * run and waitFor, which hand work to the FX thread and poll with a timeout, and every window is
 * hidden after each test. All tests share the working folder's config.properties, database and
 * text file.
 */
package pelvivex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the window as Pelvivex does, under Xvfb, in the working folder that the build gives the
 * tests (target/work), on a dump made here.
 */
class PelvivexTest {

    /**
     * CONFIG stays relative so it matches the file the program reads; DB and NYAA are absolute
     * because their paths are saved into the config and compared with /proc link targets.
     */
    static final File CONFIG = new File("config.properties");
    static final File DB = new File("view.sqlite3").getAbsoluteFile();
    static final File NYAA = new File("nyaa.txt").getAbsoluteFile();

    @BeforeAll
    static void makeDumpAndStartJavaFx() throws Exception {
        // Without the delete, CREATE TABLE would fail on the file left by an earlier run.
        DB.delete();
        SQLiteConnection db = new SQLiteConnection(DB).open(true);
        // Only five of the sixteen columns are filled below; the others stay null.
        db.exec("CREATE TABLE nyaa (id, name, quality, c3, category, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, size)");
        SQLiteStatement insert = db.prepare("INSERT INTO nyaa (id, name, quality, category, size) VALUES (?, ?, ?, ?, ?)");
        // Rows 1 to 4 contain both "bebop" and "cowboy" in either order and case, row 5 lacks
        // "cowboy", and the four qualities appear once each among rows 1 to 4.
        String[][] rows = {
            {"1", "Cowboy Bebop 01", "trusted", "1_37", "350 MiB"},
            {"2", "Bebop OST Cowboy", "aplus", "3_14", "120 MiB"},
            {"3", "Cowboy Bebop Remake", "remake", "1_37", "700 MiB"},
            {"4", "Cowboy Bebop Raw", "normal", "1_11", "300 MiB"},
            {"5", "Bebop's End", "normal", "1_11", "10 MiB"}};
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                insert.bind(i + 1, row[i]);
            }
            // step runs the insert, and reset lets the same statement be bound again for the next
            // row.
            insert.step();
            insert.reset();
        }
        db.dispose();
        // records split on any whitespace, two on one line
        Files.writeString(NYAA.toPath(), "1|a|HASHONE\n2|b|HASHTWO 3|c|HASHTHREE\n4|d|HASHFOUR\n");
        // An empty startup task only starts the toolkit; with implicit exit off, the platform
        // outlives the windows that closeWindows hides, so later tests' runLater calls still run.
        Platform.startup(() -> {
        });
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // A copy is iterated because hiding a window removes it from Window.getWindows().
        run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    @Test
    void firstStartAsksForTheDumpFilesSavesThemAndTheNextStartReadsThem() throws Exception {
        // With no config, the start must ask for the dump files.
        CONFIG.delete();
        Stage first = start();
        chooseDumpFiles(DB, NYAA);
        waitFor(first::isShowing);
        assertEquals(DB.toString(), config().getProperty("dbPath"));
        assertEquals(NYAA.toString(), config().getProperty("nyaaPath"));
        // Rows 1 to 4 hold both words regardless of order; row 5 has no "cowboy".
        assertEquals(4, search(first, "bebop cowboy", "All categories").getItems().size());

        Stage second = start();
        waitFor(second::isShowing);
        assertFalse(fx(() -> window("Select dump files") != null));
        // The saved text file is not held open after the second start reads it.
        assertEquals(0, openFiles(NYAA));

        // the new connection replaces the old one
        int dbFiles = openFiles(DB);
        File otherNyaa = new File("other.txt").getAbsoluteFile();
        // runLater instead of run, because the dialog the menu item opens may block its handler,
        // and run would then time out waiting for it.
        Platform.runLater(() -> menuItem(second, "Select dump files"));
        chooseDumpFiles(DB, otherNyaa);
        waitFor(() -> otherNyaa.toString().equals(config().getProperty("nyaaPath")));
        // Choosing the files again must not add a descriptor on the database.
        assertEquals(dbFiles, openFiles(DB));
    }

    @Test
    void searchKeepsRowsWithEveryWordInTheCategoryColouredByQuality() throws Exception {
        Stage stage = startWithConfig();
        TableView<Torrent> table = search(stage, "bebop cowboy", "Anime - English-translated");
        // Only rows 1 and 3 are in category 1_37 and contain both words.
        assertEquals(List.of("1", "3"), ids(table));
        Torrent first = table.getItems().get(0);
        assertEquals("Cowboy Bebop 01", first.getName());
        assertEquals("350 MiB", first.getSize());
        assertNotNull(first.getCategory());

        // the Search button, a category pattern, a quote inside a word
        run(() -> {
            ((TextField) stage.getScene().lookup("#searchField")).setText("bebop's");
            ((ComboBox<String>) stage.getScene().lookup("#categoriesField")).setValue("Anime");
            stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getText().equals("Search")).findFirst().get().fire();
        });
        // Only row 5's name contains "bebop's".
        assertEquals(List.of("5"), ids(table));

        search(stage, "cowboy", "All categories");
        // Row cells get their items only after layout, so this waits until one holds a torrent.
        waitFor(() -> table.lookupAll(".table-row-cell").stream()
                .anyMatch(n -> ((TableRow<?>) n).getItem() != null));
        // lookupAll returns a Set with no order, so rows are sorted by index before their styles
        // are compared.
        List<String> styles = fx(() -> table.lookupAll(".table-row-cell").stream()
                .map(n -> (TableRow<Torrent>) n).filter(r -> r.getItem() != null)
                .sorted((a, b) -> a.getIndex() - b.getIndex()).map(Node::getStyle)
                .collect(Collectors.toList()));
        // With "cowboy" the rows come in id order, so trusted, aplus, remake and normal give these
        // four colours, the last one white.
        assertEquals(List.of("-fx-background-color: #98d9a8;", "-fx-background-color: #60b0f0;",
                "-fx-background-color: #f0b080;", "-fx-background-color: #FFFFFF;"), styles);
        assertTrue(fx(() -> table.lookupAll(".table-cell").stream().anyMatch(
                n -> n instanceof CategoryCell && ((CategoryCell<?>) n).getGraphic() instanceof ImageView)));
    }

    @Test
    void clickOnTheMagnetIconHandsTheLinkToTheDesktopHandler() throws Exception {
        // The file named by MAGNET_LINKS is deleted first so only the link from this click can
        // satisfy the wait.
        Path links = Paths.get(System.getenv("MAGNET_LINKS"));
        Files.deleteIfExists(links);
        Stage stage = startWithConfig();
        TableView<Torrent> table = search(stage, "remake", "All categories");
        waitFor(() -> magnetCell(table) != null);
        // A single primary-button click delivered straight to the cell.
        run(() -> magnetCell(table).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
        // "remake" matches only row 3, whose record follows a space on the second line of
        // nyaa.txt, so this link also shows that records split on whitespace.
        waitFor(() -> Files.exists(links) && Files.readString(links).equals("magnet:?xt=urn:btih:HASHTHREE\n"));
    }

    @Test
    void aboutShowsTheAboutDialog() throws Exception {
        Stage stage = startWithConfig();
        Platform.runLater(() -> menuItem(stage, "About"));
        waitFor(() -> window("About Pelvivex") != null);
        assertTrue(fx(() -> ((DialogPane) window("About Pelvivex").getScene().getRoot().lookup(".dialog-pane"))
                .getContentText().contains("Pelvivex - Nyaa dump brownser")));
    }

    @Test
    void closingTheWindowDisposesTheDatabase() throws Exception {
        Stage stage = startWithConfig();
        TableView<Torrent> table = search(stage, "remake", "All categories");
        // Firing the close request runs the window's handler without hiding the stage, so it can
        // still be searched.
        run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // the disposed connection prepares nothing, so the rows stay
        search(stage, "cowboy", "All categories");
        // The rows from the "remake" search are still there.
        assertEquals(List.of("3"), ids(table));
    }

    private static Stage startWithConfig() throws Exception {
        // Both paths are written first, so the start opens no dump file dialog.
        Files.writeString(CONFIG.toPath(), "dbPath=" + DB + "\nnyaaPath=" + NYAA + "\n");
        Stage stage = start();
        waitFor(stage::isShowing);
        return stage;
    }

    /** As the program starts; returns at once, since the dump file dialog may block the start. */
    private static Stage start() throws Exception {
        // A Stage must be created on the FX thread.
        Stage stage = fx(Stage::new);
        Platform.runLater(() -> {
            try {
                // Checked exceptions from start are wrapped so that the Runnable can throw them.
                new Pelvivex().start(stage);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return stage;
    }

    private static void chooseDumpFiles(File db, File nyaa) throws Exception {
        waitFor(() -> window("Select dump files") != null);
        run(() -> {
            Node root = window("Select dump files").getScene().getRoot();
            // The first two text fields found are taken as the database field and the text file
            // field.
            List<Node> fields = new ArrayList<>(root.lookupAll(".text-field"));
            ((TextField) fields.get(0)).setText(db.toString());
            ((TextField) fields.get(1)).setText(nyaa.toString());
            ((Button) ((DialogPane) root.lookup(".dialog-pane")).lookupButton(ButtonType.OK)).fire();
        });
    }

    /** Types the words, picks the category and presses Enter in the search field. */
    private static TableView<Torrent> search(Stage stage, String words, String category) throws Exception {
        return fx(() -> {
            TextField searchField = (TextField) stage.getScene().lookup("#searchField");
            searchField.setText(words);
            ((ComboBox<String>) stage.getScene().lookup("#categoriesField")).setValue(category);
            // Enter pressed in the search field starts the search as a user would.
            searchField.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false,
                    false));
            return (TableView<Torrent>) stage.getScene().lookup("#itemsTable");
        });
    }

    private static List<String> ids(TableView<Torrent> table) throws Exception {
        return fx(() -> table.getItems().stream().map(Torrent::getId).collect(Collectors.toList()));
    }

    /**
     * Returns null while no magnet cell holds an item, so waitFor can poll it.
     */
    private static MagnetCell<?> magnetCell(TableView<Torrent> table) {
        return (MagnetCell<?>) table.lookupAll(".table-cell").stream()
                .filter(n -> n instanceof MagnetCell && ((MagnetCell<?>) n).getItem() != null).findFirst()
                .orElse(null);
    }

    /**
     * Looks through the items of every menu; get() throws when no item has the text, and this must
     * run on the FX thread.
     */
    private static void menuItem(Stage stage, String text) {
        ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> i.getText().equals(text)).findFirst().get().fire();
    }

    /**
     * Only showing stages count, so a dialog hidden earlier is not found.
     */
    private static Stage window(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElse(null);
    }

    /** How many of this process's file descriptors are open on the file. */
    private static int openFiles(File file) throws Exception {
        int open = 0;
        // Linux only: each entry of /proc/self/fd is a link to what the descriptor has open, which
        // is why the compared path must be absolute.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open += Files.readSymbolicLink(fd).equals(file.toPath()) ? 1 : 0;
                } catch (IOException e) {
                    // closed since the listing
                }
            }
        }
        return open;
    }

    private static Properties config() throws Exception {
        Properties prop = new Properties();
        // The file is read again on each call, so values the program saves later are seen.
        try (InputStream in = new FileInputStream(CONFIG)) {
            prop.load(in);
        }
        return prop;
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // Blocks for up to 10 seconds; a timeout throws TimeoutException, and an exception in the
        // task comes back wrapped in ExecutionException.
        return future.get(10, TimeUnit.SECONDS);
    }

    private static void run(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 checks 100 ms apart, about ten seconds plus the time each check takes, before
        // failing.
        for (int i = 0; i < 100; i++) {
            if (fx(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }
}
