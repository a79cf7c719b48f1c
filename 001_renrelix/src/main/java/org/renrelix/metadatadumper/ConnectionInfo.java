package org.renrelix.metadatadumper;

import java.util.ArrayList;
import java.util.List;

import org.renrelix.RenreLixException;

/**
 * JDBC driver, url, credentials and the schemas to dump, as given on the command line.
 */
public class ConnectionInfo {
	private String driverClass;
	private String url;
	private String userName;
	private String password;
	private final List<String> schemaNames = new ArrayList<String>();

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The list itself, so that callers add to it.
	 */
	public List<String> getSchemaNames() {
		return schemaNames;
	}

	/**
	 * An empty password counts as given.
	 */
	public void validate() {
		if (driverClass == null)
			throw new RenreLixException("Missing argument -driver");
		if (url == null)
			throw new RenreLixException("Missing argument -url");
		if (userName == null)
			throw new RenreLixException("Missing argument -user");
		if (password == null)
			throw new RenreLixException("Missing argument -password");
		if (schemaNames.isEmpty())
			throw new RenreLixException("Missing argument -schema");
	}
}
