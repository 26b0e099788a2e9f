/*
 * Tests DerbyProvider through DatabaseCoreExample, which starts an OSGi framework under a new
 * instance folder for each test and hands back the provider it created. Each test calls start()
 * first, builds an encrypted database definition with definition() or reencrypt(), and checks
 * creating, existence, SQL, shutdown, re-encryption and data source options. stop() runs after
 * every test, stops the framework and clears the Derby system properties so that no test's
 * settings reach the next one. Re-encryption state is read back from the preference file the
 * provider writes under the instance folder.
 */
package com.ibm.rcp.database.derby.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rcp.database.core.DatabaseCoreExample;
import com.ibm.rcp.database.core.DatabaseProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives DerbyProvider in the Eclipse runtime, started as the example does.
 */
public class DerbyProviderTest {

	/**
	 * JUnit gives each test a new temporary root and deletes it afterwards, so instance folders
	 * and databases never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These stay null until start() runs, which is why stop() checks core before stopping it.
	 */
	private File instance;
	private DatabaseCoreExample core;
	private DatabaseProvider provider;

	/**
	 * A test that sets Derby system properties must do so before calling this, because the
	 * framework and the Derby engine start inside the constructor.
	 */
	private void start() throws Exception {
		instance = folder.newFolder("instance");
		core = new DatabaseCoreExample(instance);
		provider = core.provider;
	}

	/**
	 * This also runs after failed tests. It clears the two properties because
	 * derbySettingsThatAreSetAreKept sets them and the provider may set them, and either would
	 * change where the next test's log and databases go.
	 */
	@After
	public void stop() throws Exception {
		if (core != null) {
			core.stop();
		}
		System.clearProperty("derby.stream.error.file");
		System.clearProperty("derby.system.home");
	}

	/**
	 * Every definition names the same database URL, JNDI name and contributor, and only the boot
	 * password differs, so two definitions address one database with different keys.
	 */
	private static Properties definition(String bootPassword) {
		Properties definition = new Properties();
		definition.setProperty("databaseURL", "data/db");
		definition.setProperty("jndiName", "jdbc/test");
		definition.setProperty("_contributor", "test.contributor");
		definition.setProperty("user", "tester");
		definition.setProperty("password", "secret");
		definition.setProperty("description", "test database");
		definition.setProperty("dataEncryption", "true");
		definition.setProperty("bootPassword", bootPassword);
		return definition;
	}

	/**
	 * Asserting on the creation result fails the test at this point, instead of later through a
	 * data source for a database that was never created.
	 */
	private DataSource create(Properties definition) {
		assertTrue(provider.createDatabase("data/db", definition));
		return provider.getDataSource(definition);
	}

	/**
	 * For example, reencrypt("first-boot-pass", "second-boot-pass") gives bootPassword
	 * "second-boot-pass" and reencrypt "first-boot-pass".
	 */
	private static Properties reencrypt(String oldPassword, String newPassword) {
		Properties definition = definition(newPassword);
		definition.setProperty("reencrypt", oldPassword);
		return definition;
	}

	/**
	 * The check passes only if connecting throws SQLException. Any other exception propagates and
	 * fails the test, and a successful boot fails it explicitly.
	 */
	private static void assertDoesNotBoot(DataSource source) {
		try {
			DatabaseCoreExample.run(source, "VALUES 1");
			fail("the database booted");
		} catch (SQLException expected) {
		}
	}

	/**
	 * The file exists only once the provider has stored a preference. Until then, opening it
	 * throws FileNotFoundException.
	 */
	private Properties preferences() throws Exception {
		Properties preferences = new Properties();
		try (InputStream in = new FileInputStream(new File(instance,
				".metadata/.plugins/org.eclipse.core.runtime/.settings/com.ibm.rcp.database.derby.prefs"))) {
			preferences.load(in);
		}
		return preferences;
	}

	@Test
	public void startUpPutsLogAndDatabasesUnderTheInstance() throws Exception {
		start();
		create(definition("first-boot-pass"));
		// With no Derby properties set beforehand, both the log and the relative database URL
		// resolve against the instance folder.
		assertTrue(new File(instance, "logs/derby.log").isFile());
		assertTrue(new File(instance, "data/db/service.properties").isFile());
	}

	@Test
	public void createThenExists() throws Exception {
		start();
		assertFalse(provider.exists("data/db", definition("first-boot-pass")));
		assertTrue(provider.createDatabase("data/db", definition("first-boot-pass")));
		assertTrue(provider.exists("data/db", definition("first-boot-pass")));
	}

	@Test
	public void dataSourceConnectsAndRunsSql() throws Exception {
		start();
		DataSource source = create(definition("first-boot-pass"));
		// DDL reports an update count of 0, and the insert reports 1 for its one row.
		assertEquals("0", DatabaseCoreExample.run(source, "CREATE TABLE notes (id INT)"));
		assertEquals("1", DatabaseCoreExample.run(source, "INSERT INTO notes VALUES (7)"));
		// Derby upper-cases the unquoted user name "tester", and run joins the two columns with ",
		// ".
		assertEquals("TESTER, 7", DatabaseCoreExample.run(source, "SELECT CURRENT_USER, id FROM notes"));
	}

	@Test
	public void reencryptionChangesTheBootPasswordOnce() throws Exception {
		start();
		DatabaseCoreExample.run(create(definition("first-boot-pass")), "CREATE TABLE notes (id INT)");
		DataSource reencrypted = provider.getDataSource(reencrypt("first-boot-pass", "second-boot-pass"));
		// The table created under the old password is still there after re-encryption, and its
		// count is 0 because it is empty.
		assertEquals("0", DatabaseCoreExample.run(reencrypted, "SELECT COUNT(*) FROM notes"));
		// The key joins the contributor and the JNDI name, with the slash of jdbc/test written as
		// an underscore.
		assertEquals("true", preferences().getProperty("reencryption/test.contributor_jdbc_test"));

		// recorded: a later reencrypt call changes nothing
		provider.getDataSource(reencrypt("second-boot-pass", "third-boot-pass"));
		// The shutdown is needed because Derby checks the boot password only when it boots a
		// database. While data/db is still running, any password would connect.
		assertTrue(provider.shutdown("data/db"));
		assertDoesNotBoot(provider.getDataSource(definition("first-boot-pass")));
		assertDoesNotBoot(provider.getDataSource(definition("third-boot-pass")));
		assertEquals("0", DatabaseCoreExample.run(provider.getDataSource(definition("second-boot-pass")), "SELECT COUNT(*) FROM notes"));
	}

	@Test
	public void shutdownStopsOnlyTheNamedDatabaseAndItBootsAgain() throws Exception {
		start();
		DataSource source = create(definition("first-boot-pass"));
		Properties other = definition("other-boot-pass");
		other.setProperty("databaseURL", "data/other");
		assertTrue(provider.createDatabase("data/other", other));
		// The open connection is to data/other, so it must keep working while data/db is shut
		// down.
		try (Connection open = provider.getDataSource(other).getConnection()) {
			assertTrue(provider.shutdown("data/db"));
			assertTrue(open.createStatement().execute("VALUES 1"));
		}
		// The wrong password fails, which proves data/db really stopped and has to boot again.
		assertDoesNotBoot(provider.getDataSource(definition("wrong-boot-pass")));
		// The original data source, using first-boot-pass, boots the database again.
		assertEquals("1", DatabaseCoreExample.run(source, "VALUES 1"));
	}

	@Test
	public void derbySettingsThatAreSetAreKept() throws Exception {
		// The log goes in the temporary root and the home in its own folder, so neither path lies
		// under the instance folder.
		File log = new File(folder.getRoot(), "other.log");
		File home = folder.newFolder("home");
		System.setProperty("derby.stream.error.file", log.getPath());
		System.setProperty("derby.system.home", home.getPath());
		start();
		create(definition("first-boot-pass"));
		// The provider left the preset values alone: the log is at the given path, the database is
		// under the given home, and exists() resolves data/db against that home.
		assertEquals(log.getPath(), System.getProperty("derby.stream.error.file"));
		assertTrue(log.isFile());
		assertFalse(new File(instance, "logs/derby.log").exists());
		assertTrue(new File(home, "data/db/service.properties").isFile());
		assertFalse(new File(instance, "data/db").exists());
		assertTrue(provider.exists("data/db", definition("first-boot-pass")));
	}

	@Test
	public void failedCreateReturnsFalse() throws Exception {
		start();
		Properties definition = definition("first-boot-pass");
		definition.setProperty("encryptionAlgorithm", "NoSuchCipher/CBC/NoPadding");
		// An unknown cipher makes creation fail, and createDatabase reports this as false rather
		// than throwing.
		assertFalse(provider.createDatabase("data/db", definition));
	}

	@Test
	public void dataSourceOptions() throws Exception {
		start();
		Properties definition = definition("first-boot-pass");
		// A loginTimeout that is not a number does not stop the data source from being created and
		// connecting.
		definition.setProperty("loginTimeout", "soon");
		assertEquals("1", DatabaseCoreExample.run(create(definition), "VALUES 1"));

		definition.setProperty("dataSourceClass", "org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource");
		assertEquals("org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource", provider.getDataSource(definition).getClass().getName());

		definition.setProperty("dataSourceClass", "org.example.NoSuchDataSource");
		try {
			provider.getDataSource(definition);
			fail("an unknown data source class was accepted");
		} catch (RuntimeException e) {
			// The message names both the class and the JNDI name of the definition.
			assertEquals("Could not create the data source class org.example.NoSuchDataSource for the database jdbc/test.", e.getMessage());
		}
	}

	@Test
	public void reencryptionOnlyRecordsWhenTheOldPasswordFails() throws Exception {
		start();
		create(definition("first-boot-pass"));
		// The database is shut down first so that the wrong old password really has to boot it,
		// and fails.
		assertTrue(provider.shutdown("data/db"));
		DataSource source = provider.getDataSource(reencrypt("wrong-boot-pass", "first-boot-pass"));
		// The failed boot with the old password is still recorded as a finished re-encryption, and
		// the source then boots with the current password.
		assertEquals("true", preferences().getProperty("reencryption/test.contributor_jdbc_test"));
		assertEquals("1", DatabaseCoreExample.run(source, "VALUES 1"));
	}
}
