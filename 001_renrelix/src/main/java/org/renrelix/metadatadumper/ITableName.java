/*
 * Declares toString as the way a table name type gives its text.
 */
package org.renrelix.metadatadumper;

public interface ITableName {
	public String toString();
}
