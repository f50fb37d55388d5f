package com.tibco.dd.pool;

/**
 * Holds the default Driver and DSN for a named driver. The Driver Name string
 * is the key.
 *
 * This class is not localized.
 */
public class AvailableDriverDefault {

	/**
	 * This driver name is not localized.
	 */
	private String driverName = null;
	/**
	 * Driver and DSN start null and are set after construction, as the following XML elements are
	 * read.
	 */
	private String defaultDriver = null;
	private String defaultDsn = null;

	/**
	 * Constructor.
	 */
	public AvailableDriverDefault(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverName() {
		return this.driverName;
	}

	public String getDefaultDriver() {
		return this.defaultDriver;
	}

	public String getDefaultDsn() {
		return this.defaultDsn;
	}

	public void setDriver(String driver) {
		this.defaultDriver = driver;
	}

	public void setDsn(String dsn) {
		this.defaultDsn = dsn;
	}
}
