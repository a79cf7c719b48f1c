/*
 * Runs the metadata dumper end to end against a live MariaDB server. A @BeforeAll step rebuilds
 * one schema with two tables and makes sure an empty second schema exists, and each test then
 * calls ConstantsDump with an argument list built by args. One test compiles the generated sources
 * against the library classes, loads them through a class loader over the temp folder and reads
 * the generated constants by reflection. The other tests check what a missing argument prints, and
 * that an existing file survives unless -overwrite is added.
 */
package org.renrelix.metadatadumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renrelix.RenreLixException;

/**
 * Runs the dumper on a MariaDB database of its own; the settings default to what .ci/run sets up.
 */
class ConstantsDumpTest {
	static final String URL = setting("renrelix.db.url", "jdbc:mariadb://localhost:3306");
	static final String USER = setting("renrelix.db.user", "renrelix");
	static final String PASSWORD = setting("renrelix.db.password", "renrelix");
	static final String SCHEMA = "renrelix_test";
	static final String EMPTY = "renrelix_test_empty";

	@TempDir
	Path out;

	/**
	 * A system property, else the environment variable of the same name in capitals, '_' for '.'.
	 */
	static String setting(String name, String fallback) {
		// The environment value is only the default passed to getProperty, so a system property
		// wins; for example "renrelix.db.url" falls back to RENRELIX_DB_URL, and the fallback
		// applies only when both are absent.
		String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
		return value == null ? fallback : value;
	}

	@BeforeAll
	static void createSchema() throws Exception {
		// The URL gets a bare trailing slash, so no database is named, because the test schema may
		// not exist yet.
		try (Connection conn = DriverManager.getConnection(URL + "/", USER, PASSWORD);
				Statement st = conn.createStatement()) {
			// The main schema is dropped and rebuilt so that each run starts with exactly the two
			// tables; the empty schema is only created when missing, and with no tables it stays
			// empty.
			st.execute("DROP DATABASE IF EXISTS " + SCHEMA);
			st.execute("CREATE DATABASE " + SCHEMA);
			st.execute("CREATE DATABASE IF NOT EXISTS " + EMPTY);
			st.execute("CREATE TABLE " + SCHEMA + ".author (id INT PRIMARY KEY, name VARCHAR(40))");
			st.execute("CREATE TABLE " + SCHEMA + ".book (id INT PRIMARY KEY, title VARCHAR(80), author_id INT)");
		}
	}

	/**
	 * Fourteen strings in seven option/value pairs, copied into an ArrayList so tests can replace,
	 * remove or append entries.
	 */
	private List<String> args(String outputDir) {
		return new ArrayList<String>(Arrays.asList("-driver", "org.mariadb.jdbc.Driver", "-url", URL, "-user", USER,
				"-password", PASSWORD, "-schema", SCHEMA, "-outputdir", outputDir, "-javapackage", "com.example.db"));
	}

	/** The test user's open connections, this one left out. */
	private static int connections() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL + "/", USER, PASSWORD);
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) - 1 FROM information_schema.PROCESSLIST")) {
			// COUNT always yields one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}

	private Path generated() {
		// The path the tests expect: the package's folders, then the schema name with a capital
		// first letter plus MetaData.
		return out.resolve("com/example/db/Renrelix_testMetaData.java");
	}

	@Test
	void dumpWritesConstantsThatCompileAgainstTheLibrary() throws Exception {
		List<String> args = args(out.toString());
		// SCHEMA first occurs as the value of -schema, so the single -schema argument now lists
		// both schemas, comma-separated.
		args.set(args.indexOf(SCHEMA), SCHEMA + "," + EMPTY);
		// Counting before and after main checks that the dump leaves no connection of its own
		// open.
		int connections = connections();
		ConstantsDump.main(args.toArray(new String[0]));
		assertEquals(connections, connections());

		// The folder or jar that ITableName was loaded from becomes the compiler's class path, so
		// the generated code compiles against the classes under test.
		String classes = Paths.get(ITableName.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.toString();
		// run returns 0 only on successful compilation; the null streams mean the standard ones,
		// and the class files land in out beside the sources.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d",
				out.toString(), generated().toString(),
				out.resolve("com/example/db/Renrelix_test_emptyMetaData.java").toString()));
		// The test's class loader is the parent, so the IColumnName used in the casts below is the
		// same class the generated code implements.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toUri().toURL() },
				getClass().getClassLoader())) {
			Class<?> meta = loader.loadClass("com.example.db.Renrelix_testMetaData");
			// get(null) reads a static table field; get(book) reads a column field of that table
			// object.
			Object book = meta.getField("BOOK").get(null);
			IColumnName title = (IColumnName) book.getClass().getField("TITLE").get(book);
			Object author = meta.getField("AUTHOR").get(null);
			IColumnName name = (IColumnName) author.getClass().getField("NAME").get(author);

			assertEquals("book", book.toString());
			assertEquals("title", title.__());
			assertEquals("x.title", title.at("x"));
			assertEquals("book.title", title.toString());
			assertEquals("author.name", name.toString());
		}
	}

	@Test
	void missingArgumentPrintsErrorArgumentsAndUsage() throws Exception {
		List<String> noSchema = args(out.toString());
		noSchema.removeAll(Arrays.asList("-schema", SCHEMA));
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			RenreLixException e = assertThrows(RenreLixException.class,
					() -> ConstantsDump.main(noSchema.toArray(new String[0])));
			assertTrue(e.getMessage().contains("-schema"));
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().startsWith("Error!"));
		assertTrue(printed.toString().contains("'-javapackage' 'com.example.db'"));
		assertTrue(printed.toString().contains("-overwrite           (optional)"));

		// The first twelve entries keep six pairs and drop only -javapackage and its value, so
		// parsing succeeds and dumpMetaData reports the gap before writing anything.
		List<String> noPackage = args(out.toString()).subList(0, 12);
		ConstantsDump dump = new ConstantsDump();
		dump.parseArguments(noPackage.toArray(new String[0]));
		assertTrue(assertThrows(RenreLixException.class, dump::dumpMetaData).getMessage().contains("-javapackage"));
		assertTrue(Files.notExists(generated()));
	}

	@Test
	void existingFileIsKeptUnlessOverwriteIsGiven() throws Exception {
		Files.createDirectories(generated().getParent());
		Files.writeString(generated(), "kept");
		// The trailing slash covers an output folder that already ends with '/'.
		List<String> args = args(out + "/");

		RenreLixException e = assertThrows(RenreLixException.class,
				() -> ConstantsDump.main(args.toArray(new String[0])));
		assertTrue(e.getMessage().contains(generated().toString()));
		assertEquals("kept", Files.readString(generated()));

		// -overwrite is a flag with no value.
		args.add("-overwrite");
		ConstantsDump.main(args.toArray(new String[0]));
		assertTrue(Files.readString(generated()).contains("public class Renrelix_testMetaData {"));
	}
}
