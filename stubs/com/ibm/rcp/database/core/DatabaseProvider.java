package com.ibm.rcp.database.core;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * Stand-in for the provider interface of the database core plug-in, which loads database providers
 * and calls them; that plug-in is not served by any registry. It holds only the methods that
 * DerbyProvider implements.
 */
public interface DatabaseProvider {

	DataSource getDataSource(Properties properties);

	boolean createDatabase(String name, Properties properties);

	boolean shutdown(String name);

	boolean exists(String name, Properties properties);
}
