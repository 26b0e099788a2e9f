package com.ibm.rcp.database.derby.provider;

import com.ibm.rcp.database.core.DatabaseProvider;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Implements a derby DatabaseProvider.
 */
public class DerbyProvider implements DatabaseProvider {
		
	//logging setup
	private static final String PACKAGE_NAME = DerbyProvider.class.getPackage().getName();
	private static final String CLAZZ_NAME = DerbyProvider.class.getName();
	private static final Logger LOGGER = Logger.getLogger(PACKAGE_NAME);
	
	//derby specific database attributes.
	private static final String DERBYATTR_DATA_ENCRYPTION = "dataEncryption"; //$NON-NLS-1$
	private static final String DERBYATTR_ENCRYPTION_PROVIDER = "encryptionProvider"; //$NON-NLS-1$
	private static final String DERBYATTR_ENCRYPTION_ALGORITHM = "encryptionAlgorithm"; //$NON-NLS-1$
	private static final String DERBYATTR_TERRITORY = "territory"; //$NON-NLS-1$
	private static final String DERBYATTR_COLLATION = "collation"; //$NON-NLS-1$
	private static final String DERBYATTR_LOG_DEVICE = "logDevice"; //$NON-NLS-1$
	
	//derby specific credential attributes.  These are also the values assigned to the user name and password on the general properties.
	private static final String DERBYATTR_USER = "user"; //$NON-NLS-1$
	private static final String DERBYATTR_PASSWORD = "password";     //$NON-NLS-1$
	
	//extra derby specific attributes.
	private static final String DERBYATTR_BOOT_PASSWORD = "bootPassword";  //$NON-NLS-1$
	private static final String DERBYATTR_ROLLFORWARD_RECOVERY = "rollForwardRecoveryFrom"; //$NON-NLS-1$
	/** Create from backup attribute */
	private static final String DERBYATTR_CREATE_FROM = "createFrom"; //$NON-NLS-1$
	private static final String DERBYATTR_RESTORE_FROM = "restoreFrom";    //$NON-NLS-1$

	//derby specific encryption attributes
	private static final String DERBYATTR_NEWBOOTPASSWORD = "newBootPassword"; //$NON-NLS-1$
	/** Specifies the cryptographic key length */
	private static final String DERBYATTR_ENCRYPTION_KEY_LENGTH = "encryptionKeyLength"; //$NON-NLS-1$
	
	private static final String PROVIDER_ATTR_REENCRYPT = "reencrypt"; //$NON-NLS-1$
	private static final String PROVIDER_ATTR_DATA_SOURCE_CLASS = "dataSourceClass"; //$NON-NLS-1$
	private static final String PROVIDER_ATTR_DATABASE_URL = "databaseURL"; //$NON-NLS-1$
	private static final String PROVIDER_ATTR_JNDI = "jndiName"; //$NON-NLS-1$
	private static final String PROVIDER_ATTR_DESCRIPTION = "description"; //$NON-NLS-1$
	private static final String PROVIDER_LOGIN_TIMEOUT = "loginTimeout"; //$NON-NLS-1$
	
	/** The default database location: derby.system.home if set, otherwise the instance location. */
	private String defaultDatabaseLocation;
	
	/** Flag used to indicate that derby home was set */
	private boolean derbyHomeSet = false;
	
	/**
	 * Constructs a new DerbyProvider and performs some basic configuration.
	 */
	public DerbyProvider() {
		LOGGER.entering(CLAZZ_NAME, "<constructor>"); //$NON-NLS-1$
		String errorMessage;
		
		/// STEP 0:  Pre load translated messages to avoid delays loading them through NLS later when needed
		errorMessage = Messages.DerbyProvider_BadLoginTimeoutValue;
		
		// STEP 1:  Set derby.stream.error.file

		String errorStream = System.getProperty("derby.stream.error.file"); //$NON-NLS-1$
		if(errorStream == null || errorStream.length() == 0) {
			// Only set when nothing was configured, so an explicit derby.stream.error.file wins.
			// derby.log goes to "logs" under the instance location.
			File logFileDir = new File(Platform.getInstanceLocation().getURL().getFile(), "logs"); //$NON-NLS-1$
			if(!logFileDir.exists()) {
				logFileDir.mkdirs();
			}
			
			// place derby.log in the instance location's logs directory
			File logFile = new File(logFileDir, "derby.log"); //$NON-NLS-1$

			LOGGER.logp(Level.FINE, CLAZZ_NAME, "<constructor>", "Setting derby.stream.error.file to " + logFile.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty("derby.stream.error.file", logFile.getAbsolutePath()); //$NON-NLS-1$
		}
		
		// STEP 2:  Set the derby home
		String derbyHome = System.getProperty("derby.system.home"); //$NON-NLS-1$
		// Remembered so computeDatabaseLocation leaves relative names for Derby to resolve against
		// derby.system.home.
		if (derbyHome != null && derbyHome.length() != 0) {
			if (LOGGER.isLoggable(Level.FINE)) {
			
				StringBuilder log = new StringBuilder();
				log.append("derby.system.home = ").append(derbyHome);//$NON-NLS-1$
			
				LOGGER.logp(Level.FINE, CLAZZ_NAME, "<constructor>", log.toString()); //$NON-NLS-1$
			}
			
			derbyHomeSet = true;
			defaultDatabaseLocation = derbyHome;
		} else {
			defaultDatabaseLocation = new File(Platform.getInstanceLocation().getURL().getFile()).getAbsolutePath();
		}
			
		LOGGER.logp(Level.FINE, CLAZZ_NAME, "<constructor>", "Setting default database location to  " + defaultDatabaseLocation); //$NON-NLS-1$ //$NON-NLS-2$
		
		LOGGER.exiting(CLAZZ_NAME, "<constructor>"); //$NON-NLS-1$
	}

	
	/**
	 * {@inheritDoc}
	 * @see com.ibm.rcp.database.core.DatabaseProvider#getDataSource(java.util.Properties)
	 */
	public DataSource getDataSource(Properties properties) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLAZZ_NAME, "getDataSource", convertPropertiesToString(properties)); //$NON-NLS-1$
		}
		
		String errorMessage = null;
		
		// Re-encryption runs only when a "reencrypt" value is given and no preference records this
		// database as already re-encrypted. The "reencrypt" value is the old boot password; the
		// caller's bootPassword is the new one.
		if (properties.containsKey(PROVIDER_ATTR_REENCRYPT) && getReencryptionPreference(properties)) {
			LOGGER.logp(Level.FINER, CLAZZ_NAME, "getDataSource", "Processing re-encryption attribute"); //$NON-NLS-1$ //$NON-NLS-2$
			Properties newProps = new Properties();
			newProps.putAll(properties);
			//oldBootPassword is needed to activate reencryption and database must already be shutdown.
			newProps.remove(DERBYATTR_BOOT_PASSWORD);
			// The copy swaps in the old password as bootPassword, so the caller's properties keep
			// the new one. "reencrypt" never reaches Derby, because getConnectionAttributes does
			// not forward it.
			newProps.put(DERBYATTR_BOOT_PASSWORD, newProps.remove(PROVIDER_ATTR_REENCRYPT));
			
			EmbeddedDataSource dataSource = internalGetDataSource(newProps);
			
			// first, check to make sure our boot password hasn't been updated
			// and that we haven't already "tried" to reencrypt.
			boolean doReencrypt = true;
			Connection conn = null;
			
			// If the old password still boots the database, re-encryption has not happened yet. If
			// it fails, the password is assumed changed already, and only the preference is
			// recorded.
			try {
				conn = dataSource.getConnection();
				// connection is successful which means that we have not yet
				// "attempted" to reencrypt the database or we have never "successfully" 
				// reencrypted the database
				doReencrypt = true;
				LOGGER.logp(Level.FINER, CLAZZ_NAME, "getDataSource", "Connection to database successful using old password."); //$NON-NLS-1$ //$NON-NLS-2$
			} catch(SQLException e) {
				//connection not successful possibly b/c we have "tried" to reencrypt 
				//but have gotten in an inconsistent state
				doReencrypt = false;
				LOGGER.logp(Level.FINE, CLAZZ_NAME, "getDataSource", "Attempt to access database with reencryption password failed.  Assuming password already changed.", e);  //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				close(conn);
			}
			
			if(!doReencrypt) {
				setReencryptionPreference(properties);
			} else {
				LOGGER.logp(Level.FINER, CLAZZ_NAME, "getDataSource", "Attempting to reencrypt the database");  //$NON-NLS-1$ //$NON-NLS-2$
				
				String dbLocation = computeDatabaseLocation(properties.getProperty(PROVIDER_ATTR_DATABASE_URL));
				
				LOGGER.logp(Level.FINER, CLAZZ_NAME, "getDataSource", "Shutting down database prior to first access"); //$NON-NLS-1$ //$NON-NLS-2$
				// Shuts the database down so the next connection reboots it and applies
				// newBootPassword. A database that is already booted would ignore the boot
				// attributes.
				if (!internalShutdown(dbLocation, getConnectionAttributes(newProps))) {
					errorMessage = NLS.bind(Messages.DerbyProvider_ReencryptionShutdown, properties.getProperty(PROVIDER_ATTR_JNDI));
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, "getDataSource", errorMessage); //$NON-NLS-1$
					RuntimeException toThrow = new RuntimeException(errorMessage);
					LOGGER.throwing(CLAZZ_NAME, "getDataSource", toThrow); //$NON-NLS-1$
					throw toThrow;
				}

				// The caller's bootPassword must be present here; Properties.put rejects a null
				// value.
				newProps.put(DERBYATTR_NEWBOOTPASSWORD, properties.getProperty(DERBYATTR_BOOT_PASSWORD));

				// verify the new boot password
				dataSource = internalGetDataSource(newProps);
				conn = null;
				try {
					conn = dataSource.getConnection();
					LOGGER.logp(Level.FINER, CLAZZ_NAME, "getDataSource", "Connection successful with newBootPassword specified"); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (SQLException sqle) {
					errorMessage = NLS.bind(Messages.DerbyProvider_ReencryptionFailure, properties.getProperty(PROVIDER_ATTR_JNDI));
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, "getDataSource", errorMessage); //$NON-NLS-1$
					RuntimeException toThrow = new RuntimeException(errorMessage);
					LOGGER.throwing(CLAZZ_NAME, "getDataSource", toThrow); //$NON-NLS-1$
					throw toThrow;
				} finally {
					close(conn);
				}
		
				// From here on, the new password is the boot password. newBootPassword is dropped
				// so the shutdown below does not ask Derby for another change.
				newProps.put(DERBYATTR_BOOT_PASSWORD, newProps.get(DERBYATTR_NEWBOOTPASSWORD));
				newProps.remove(DERBYATTR_NEWBOOTPASSWORD);
				
				// shutdown the database
				LOGGER.logp(Level.FINER, CLAZZ_NAME, "getDataSource", "Shutting down database following reencryption");  //$NON-NLS-1$ //$NON-NLS-2$
				if (!internalShutdown(dbLocation, getConnectionAttributes(newProps))) {
					errorMessage = NLS.bind(Messages.DerbyProvider_ReencryptionShutdown, properties.getProperty(PROVIDER_ATTR_JNDI));
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, "getDataSource", errorMessage); //$NON-NLS-1$
					RuntimeException toThrow = new RuntimeException(errorMessage);
					LOGGER.throwing(CLAZZ_NAME, "getDataSource", toThrow); //$NON-NLS-1$
					throw toThrow;
				}
				
				// Recording success makes later calls skip this whole block.
				setReencryptionPreference(properties);
			}
		}
		
		LOGGER.logp(Level.FINER, CLAZZ_NAME, "getDataSource", "Preparing DataSource for return"); //$NON-NLS-1$ //$NON-NLS-2$
		// Built from the caller's properties, so the returned source boots with the new
		// bootPassword.
		EmbeddedDataSource toReturn = internalGetDataSource(properties);		
		LOGGER.exiting(CLAZZ_NAME, "getDataSource", toReturn.toString()); //$NON-NLS-1$
		return toReturn;
	}
	
	private EmbeddedDataSource internalGetDataSource(Properties properties) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLAZZ_NAME, "internalGetDataSource", convertPropertiesToString(properties)); //$NON-NLS-1$
		}

		String errorMessage;
		EmbeddedDataSource source = null;

		
		//determine which implementation of the derby Datasource to use.
		if (properties.containsKey(PROVIDER_ATTR_DATA_SOURCE_CLASS)) {
			String className = properties.getProperty(PROVIDER_ATTR_DATA_SOURCE_CLASS);
			Class<?> datasourceClazz = null;
			
			try {
				datasourceClazz = Class.forName(className, true, this.getClass().getClassLoader());
				source = (EmbeddedDataSource) datasourceClazz.newInstance();
			} catch (Throwable e) {
				errorMessage = NLS.bind(Messages.DerbyProvider_FailedDataSource, new String[] {className, properties.getProperty(PROVIDER_ATTR_JNDI)});
				LOGGER.logp(Level.SEVERE, CLAZZ_NAME, "internalGetDataSource", errorMessage, e); //$NON-NLS-1$
				throw new RuntimeException(errorMessage, e);
			}
		} else {
			source = new EmbeddedDataSource();
		}

		//do the case match on properties that are known by EmbeddedDatasource.
		if (properties.containsKey(PROVIDER_ATTR_DATABASE_URL)) {
			// Relative names are resolved here the same way createDatabase resolves them, so both
			// refer to the same path.
			String url = computeDatabaseLocation(properties.getProperty(PROVIDER_ATTR_DATABASE_URL));
			source.setDatabaseName(url);
		}

		if (properties.containsKey(PROVIDER_ATTR_JNDI)) {
			String name = properties.getProperty(PROVIDER_ATTR_JNDI);
			source.setDataSourceName(name);
		}

		if (properties.containsKey(PROVIDER_ATTR_DESCRIPTION)) {
			String descr = properties.getProperty(PROVIDER_ATTR_DESCRIPTION);
			source.setDescription(descr);
		}
		
		if (properties.containsKey(DERBYATTR_USER)) {
			String user = properties.getProperty(DERBYATTR_USER);
			source.setUser(user);
		}

		if (properties.containsKey(DERBYATTR_PASSWORD)) {
			String password = properties.getProperty(DERBYATTR_PASSWORD);
			source.setPassword(password);
		}

		// A bad timeout only logs a warning, and the source keeps its default timeout.
		if (properties.containsKey(PROVIDER_LOGIN_TIMEOUT)) {
			String timeout = properties.getProperty(PROVIDER_LOGIN_TIMEOUT);
			try {
				int timeoutVal = Integer.parseInt(timeout);
				source.setLoginTimeout(timeoutVal);
			} catch(NumberFormatException nfe) {
				errorMessage = NLS.bind(Messages.DerbyProvider_BadLoginTimeoutValue, new String[] {timeout, properties.getProperty(PROVIDER_ATTR_JNDI)});
				LOGGER.logp(Level.WARNING, CLAZZ_NAME, "internalGetDataSource", errorMessage); //$NON-NLS-1$
			} catch(Throwable t) {
				errorMessage = NLS.bind(Messages.DerbyProvider_FailedSettingLoginTimeout, new String[] {timeout, properties.getProperty(PROVIDER_ATTR_JNDI)});
				LOGGER.logp(Level.WARNING, CLAZZ_NAME, "internalGetDataSource", errorMessage, t); //$NON-NLS-1$
			}
		}

		// Always set, even to "" when no Derby attribute is present.
		source.setConnectionAttributes(getConnectionAttributes(properties));   

		LOGGER.exiting(CLAZZ_NAME, "internalGetDataSource", source.toString()); //$NON-NLS-1$
		return source;
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.ibm.rcp.database.core.DatabaseProvider#createDatabase(String, Properties) 
	 */
	public boolean createDatabase(String name, Properties properties) {
		LOGGER.entering(CLAZZ_NAME, "createDatabase", name); //$NON-NLS-1$
		
		String connectionAttributes = getConnectionAttributes(properties);
		
		//construct the embedded data source to gain access to the database.
		EmbeddedDataSource datasource = new EmbeddedDataSource();
		
		//trigger create database in the embedded driver
		datasource.setCreateDatabase("create"); //$NON-NLS-1$

		//add connection attributes for security
		datasource.setConnectionAttributes(connectionAttributes);

		datasource.setDatabaseName(computeDatabaseLocation(name));

		Connection conn = null;
		try {
			conn = datasource.getConnection();
		} catch(SQLException e) {
			LOGGER.logp(Level.FINE, CLAZZ_NAME, "createDatabase", "An error occurred while creating the database", e);  //$NON-NLS-1$ //$NON-NLS-2$
			// Derby puts detail in the chained next exceptions. Copying each into the cause makes
			// logged stack traces show the whole chain. The getCause() check avoids initCause's
			// IllegalStateException when a cause already exists.
			SQLException nextE = e.getNextException();
			
			// if the next exception is not null and the cause of the original exception is not set, explicitly set it
			if(nextE != null && e.getCause() == null) {
				e.initCause(nextE);
			}
			
			while(nextE != null) {
				LOGGER.logp(Level.FINE, CLAZZ_NAME, "createDatabase", "Chained exception", nextE);  //$NON-NLS-1$//$NON-NLS-2$
				
				SQLException newNextE = nextE.getNextException();
				if(newNextE != null && nextE.getCause() == null) {
					nextE.initCause(newNextE);
				}
				nextE = newNextE;
			}
			String errorMessage = NLS.bind(Messages.DerbyProvider_CreationFailure, new String[] {properties.getProperty(PROVIDER_ATTR_JNDI), name});
			LOGGER.logp(Level.SEVERE, CLAZZ_NAME, "createDatabase", errorMessage, e);  //$NON-NLS-1$
			
			LOGGER.exiting(CLAZZ_NAME, "createDatabase", Boolean.toString(false)); //$NON-NLS-1$
			// Creation failure is reported as false, not thrown.
			return false;
		} finally {
			close(conn);
		}
		
		LOGGER.exiting(CLAZZ_NAME, "createDatabase", Boolean.toString(true)); //$NON-NLS-1$
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.ibm.rcp.database.core.DatabaseProvider#shutdown(String)
	 */
	public boolean shutdown(String name) {
		LOGGER.entering(CLAZZ_NAME, "shutdown", name); //$NON-NLS-1$

		// Only the named database is shut down, so other open databases keep their connections.
		boolean ret = internalShutdown(computeDatabaseLocation(name), null);
		
		LOGGER.exiting(CLAZZ_NAME, "shutdown", String.valueOf(ret)); //$NON-NLS-1$
		return ret;
	}
	
	private boolean internalShutdown(String databaseName, String connectionAttributes) {
		LOGGER.entering(CLAZZ_NAME, "shutdown", databaseName); //$NON-NLS-1$
		
		String errorMessage;
		
		//construct the embedded data source to gain access to the database
		EmbeddedDataSource datasource = new EmbeddedDataSource();
		Connection conn = null;
		
		try {
			datasource.setDatabaseName(databaseName);
			
			//trigger the SQLException with the shutdown database name
			datasource.setShutdownDatabase("shutdown");    //$NON-NLS-1$
			
			//add any security
			if(connectionAttributes != null)
				datasource.setConnectionAttributes(connectionAttributes);
			
			// With shutdown set, Derby reports success by throwing an SQLException, so the normal
			// outcome is the catch block below.
			conn = datasource.getConnection();
			
		} catch (SQLException e) {
			String errMsg = e.getMessage();
			
			// a successful shutdown is reported through an SQLException
			if((errMsg.startsWith("Database") && errMsg.endsWith("shutdown.")) //$NON-NLS-1$ //$NON-NLS-2$
					|| errMsg.startsWith("Derby system shutdown.")) { //$NON-NLS-1$
				
				LOGGER.exiting(CLAZZ_NAME, "shutdown", Boolean.toString(true)); //$NON-NLS-1$
				return true;
			} else {
				errorMessage = NLS.bind(Messages.DerbyProvider_Shutdown, databaseName);
				LOGGER.logp(Level.SEVERE, CLAZZ_NAME, "shutdown", errorMessage, e); //$NON-NLS-1$
			}
			
			LOGGER.exiting(CLAZZ_NAME, "shutdown", Boolean.toString(false)); //$NON-NLS-1$
			return false;
		} finally {
			close(conn);
		}
		
		// Reached only if getConnection returned without throwing; this is also treated as
		// success.
		LOGGER.exiting(CLAZZ_NAME, "shutdown", Boolean.toString(true)); //$NON-NLS-1$
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.ibm.rcp.database.core.DatabaseProvider#exists(String, Properties) 
	 */
	public boolean exists(String name, Properties properties) {
		LOGGER.entering(CLAZZ_NAME, "exists", name); //$NON-NLS-1$
		
		// This only checks that the path exists on disk; no connection is opened. Relative names
		// use defaultDatabaseLocation, which equals derby.system.home when that is set.
		File dbFile = new File(name);
		
		//if the name is not absolute we need to treat it as relative to
		//the default database location
		if(!dbFile.isAbsolute()) {
			dbFile = new File(defaultDatabaseLocation, name);
		}
				
		boolean rc = dbFile.exists();
		LOGGER.exiting(CLAZZ_NAME, "exists", String.valueOf(rc)); //$NON-NLS-1$
		return rc;
	}

	/**
	 * Retrieve the derby specific connection properties from the general ones,
	 * including the user and password.  The user and password will comprise
	 * two of the returned properties.
	 * 
	 * @param properties general properties of a database
	 * @return derby specific connection properties
	 */
	private String getConnectionAttributes(Properties properties) {
		// Only the keys listed below are forwarded, in this fixed order, each as ";key=value" with
		// a leading ';'. For example, user=a and password=b give ";user=a;password=b". Null
		// properties give "".
		if(properties == null) 
			return ""; //$NON-NLS-1$
		
		StringBuffer toReturn = new StringBuffer();
		
		addPropertyValue(toReturn, properties, DERBYATTR_DATA_ENCRYPTION);
		addPropertyValue(toReturn, properties, DERBYATTR_ENCRYPTION_PROVIDER);
		addPropertyValue(toReturn, properties, DERBYATTR_ENCRYPTION_ALGORITHM);
		addPropertyValue(toReturn, properties, DERBYATTR_ENCRYPTION_KEY_LENGTH);
		addPropertyValue(toReturn, properties, DERBYATTR_TERRITORY);
		addPropertyValue(toReturn, properties, DERBYATTR_COLLATION);
		addPropertyValue(toReturn, properties, DERBYATTR_LOG_DEVICE);
		addPropertyValue(toReturn, properties, DERBYATTR_USER);
		addPropertyValue(toReturn, properties, DERBYATTR_PASSWORD);
		addPropertyValue(toReturn, properties, DERBYATTR_BOOT_PASSWORD);
		addPropertyValue(toReturn, properties, DERBYATTR_ROLLFORWARD_RECOVERY);
		addPropertyValue(toReturn, properties, DERBYATTR_CREATE_FROM);
		addPropertyValue(toReturn, properties, DERBYATTR_RESTORE_FROM);
		addPropertyValue(toReturn, properties, DERBYATTR_NEWBOOTPASSWORD);
		
		return toReturn.toString();
	}
	
	/**
	 * Strips a single valued property from a properties object and adds it to a string buffer in the
	 * the key=value automatically include a ';' delimiter.
	 * 
	 * @param buffer preexisting string buffer.
	 * @param properties database properties
	 * @param propertyKey key to get the value from the properties object
	 */
	private void addPropertyValue(StringBuffer buffer, Properties properties, String propertyKey) {
		String temp = properties.getProperty(propertyKey);
		// Missing keys are skipped. Values are appended as given, so a value containing ';' or '='
		// would split into further attributes.
		if(temp != null) {
			buffer.append(';').append(propertyKey).append('=').append(temp);
		}
	}
	
	/**
	 * Compute the path to the database.  An absolute name is returned as is; a relative
	 * name is resolved against the default database location unless derby.system.home is set.
	 * 
	 * @param name A fully qualified or partial name of database path string.
	 * @return The path of the database.
	 */
	private String computeDatabaseLocation(String name) {
		LOGGER.entering(CLAZZ_NAME, "computeDatabaseLocation", name); //$NON-NLS-1$ 
			
		String toReturn = name;
		
		//if the name is not absolute and derby.system.home is not set,
		//resolve it against the default database location
		if(!new File(toReturn).isAbsolute() && !derbyHomeSet) {
			toReturn = new File(defaultDatabaseLocation, name).getAbsolutePath();
		}
		
		LOGGER.exiting(CLAZZ_NAME, "computeDatabaseLocation", toReturn); //$NON-NLS-1$
		return toReturn;
	}
	
	/**
	 * Simply closes open connections and eats anything thrown in the process.
	 * @param c connection
	 */
	private void close(Connection c) {
		// Close failures are swallowed so they cannot replace the exception or return value of the
		// caller's try block.
		if(c != null) {
			try {
				c.close();
			}
			catch(Throwable e) {
				//do nothing
			}
		}
	}

	private String convertPropertiesToString(Properties props) {
		//loop through properties and create a string
		Enumeration<?> enumerator = props.keys();
		StringBuffer naiveLoggingMessage = new StringBuffer(300);
		naiveLoggingMessage.append('{');
		
		while(enumerator.hasMoreElements()) {
			// Assumes every key is a String; any other key type fails the cast.
			String key = (String) enumerator.nextElement();
			String value = props.getProperty(key);
			
			// Masks every key that can carry a user or boot password, so none is written to the
			// log.
			if(DERBYATTR_BOOT_PASSWORD.equals(key) || DERBYATTR_PASSWORD.equals(key)
					// the following 2 clauses prevent the boot passwords from ending up
					// in the log file
					|| PROVIDER_ATTR_REENCRYPT.equals(key) || DERBYATTR_NEWBOOTPASSWORD.equals(key))
				value = "******"; //$NON-NLS-1$
			
			naiveLoggingMessage.append(key).append('=').append(value);
			
			if(enumerator.hasMoreElements()) {
				naiveLoggingMessage.append(", "); //$NON-NLS-1$
			}
		}
		naiveLoggingMessage.append('}');
		return naiveLoggingMessage.toString();	
	}

	private boolean getReencryptionPreference(Properties properties) {
		//OBTAIN PREFERENCES
		boolean doReencrypt = true;
		// Without a preferences service, re-encryption is always attempted.
		IPreferencesService prefsService = Platform.getPreferencesService();
		if (prefsService != null) {
			String contributorId = properties.getProperty("_contributor");
			// The node key is "<_contributor>_<jndiName with '/' as '_'>". For example, "a.b" and
			// "jdbc/x" give "a.b_jdbc_x". A missing _contributor yields the text "null". A missing
			// jndiName throws.
			String jndiName = properties.getProperty(PROVIDER_ATTR_JNDI).replace('/', '_');
			String nodePath = new StringBuilder(String.valueOf(contributorId)).append('_').append(jndiName).toString();
			// An absent preference defaults to false, meaning not yet re-encrypted.
			boolean reencrypted = prefsService.getBoolean("com.ibm.rcp.database.derby",  //$NON-NLS-1$
				"reencryption/" + nodePath, //$NON-NLS-1$
				false, null);
		
			doReencrypt = !reencrypted;
		}
		return doReencrypt;
	}
	
	private void setReencryptionPreference(Properties properties) {
		Preferences prefsNode = new InstanceScope().getNode("com.ibm.rcp.database.derby") //$NON-NLS-1$
															.node("reencryption"); //$NON-NLS-1$

		//keep track of it
		String contributorId = properties.getProperty("_contributor");
		// This key must be built exactly as in getReencryptionPreference, or the recorded flag is
		// never found.
		String jndiName = properties.getProperty(PROVIDER_ATTR_JNDI).replace('/', '_');
		String nodePath = new StringBuilder(String.valueOf(contributorId)).append('_').append(jndiName).toString();
		prefsNode.putBoolean(nodePath, true);
		// A failed write is ignored. The next call then tries the old password again, fails to
		// connect, and records the flag then.
		try {
			prefsNode.flush();
			prefsNode.sync();
		} catch(BackingStoreException ignored) {
		}		
	}
	
}
