/*
 * Loads translated error texts for the Derby provider: on first class load, NLS fills each public
 * static String field from the bundle named below.
 */
package com.ibm.rcp.database.derby.provider;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	private static final String BUNDLE_NAME = "com.ibm.rcp.database.derby.provider.messages"; //$NON-NLS-1$
	
	/**
	 * NLS binds values by field name, so each field must match a bundle key.
	 */
	public static String DerbyProvider_FailedDataSource;
	public static String DerbyProvider_FailedSettingLoginTimeout;
	public static String DerbyProvider_Shutdown;
	public static String DerbyProvider_BadLoginTimeoutValue;
	public static String DerbyProvider_CreationFailure;
	public static String DerbyProvider_ReencryptionShutdown;
	public static String DerbyProvider_ReencryptionFailure;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
