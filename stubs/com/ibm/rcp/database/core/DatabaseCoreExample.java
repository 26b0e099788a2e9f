package com.ibm.rcp.database.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Example stand-in for the database core plug-in, which is not served anywhere; it does only the
 * core's part. It starts Equinox with the runtime's bundles (the folder "bundles" beside this
 * class's own folder or jar) and the provider plug-in (this class's own folder or jar), creates
 * DerbyProvider through the plug-in's bundle as the core would, and runs calls against one database
 * definition.
 * <p>
 * Usage: DatabaseCoreExample instanceFolder definition.properties [create | exists | sql=STATEMENT | shutdown]...
 */
public class DatabaseCoreExample {

	private final Framework framework;

	/** The provider, created through the plug-in's bundle. */
	public final DatabaseProvider provider;

	/**
	 * Starts Equinox with the given instance location and creates the provider.
	 * @param instance the instance folder
	 */
	public DatabaseCoreExample(File instance) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("osgi.instance.area", instance.getAbsoluteFile().toURI().toString()); //$NON-NLS-1$
		config.put(Constants.FRAMEWORK_STORAGE, new File(instance, "configuration").getAbsolutePath()); //$NON-NLS-1$
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.ibm.rcp.database.core"); //$NON-NLS-1$
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			provider = startProvider(framework.getBundleContext());
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	private static DatabaseProvider startProvider(BundleContext context) throws Exception {
		File plugin = new File(DatabaseCoreExample.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String frameworkJar = new File(FrameworkFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : new File(plugin.getParentFile(), "bundles").listFiles()) { //$NON-NLS-1$
			if (!jar.getName().equals(frameworkJar)) {
				bundles.add(context.installBundle("reference:" + jar.toURI())); //$NON-NLS-1$
			}
		}
		Bundle providerBundle = context.installBundle("reference:" + plugin.toURI()); //$NON-NLS-1$
		bundles.add(providerBundle);
		Bundle derby = null;
		for (Bundle bundle : bundles) {
			if ("derby".equals(bundle.getSymbolicName())) { //$NON-NLS-1$
				derby = bundle;
			} else {
				bundle.start();
			}
		}
		DatabaseProvider provider = (DatabaseProvider) providerBundle.loadClass("com.ibm.rcp.database.derby.provider.DerbyProvider") //$NON-NLS-1$
				.getConstructor().newInstance();
		// Derby's bundle boots the engine when it starts, and the engine reads derby.stream.error.file
		// then: so it starts after the provider has set that.
		derby.start();
		return provider;
	}

	/** Stops the framework. */
	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(0);
	}

	/**
	 * Runs one statement through a connection of the data source.
	 * @return a query's rows, a line each with the columns separated by ", ", or the update count
	 */
	public static String run(DataSource source, String sql) throws SQLException {
		try (Connection conn = source.getConnection(); Statement statement = conn.createStatement()) {
			if (!statement.execute(sql)) {
				return String.valueOf(statement.getUpdateCount());
			}
			StringBuilder rows = new StringBuilder();
			ResultSet result = statement.getResultSet();
			int columns = result.getMetaData().getColumnCount();
			while (result.next()) {
				for (int i = 1; i <= columns; i++) {
					rows.append(result.getString(i)).append(i < columns ? ", " : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return rows.toString().trim();
		}
	}

	public static void main(String[] args) throws Exception {
		Properties definition = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			definition.load(in);
		}
		String url = definition.getProperty("databaseURL"); //$NON-NLS-1$
		DatabaseCoreExample core = new DatabaseCoreExample(new File(args[0]));
		try {
			for (String call : Arrays.copyOfRange(args, 2, args.length)) {
				if (call.equals("create")) { //$NON-NLS-1$
					System.out.println(core.provider.createDatabase(url, definition));
				} else if (call.equals("exists")) { //$NON-NLS-1$
					System.out.println(core.provider.exists(url, definition));
				} else if (call.equals("shutdown")) { //$NON-NLS-1$
					System.out.println(core.provider.shutdown(url));
				} else if (call.startsWith("sql=")) { //$NON-NLS-1$
					System.out.println(run(core.provider.getDataSource(definition), call.substring(4)));
				} else {
					throw new IllegalArgumentException("Unknown call: " + call); //$NON-NLS-1$
				}
			}
		} finally {
			core.stop();
		}
	}
}
