package org.renrelix.metadatadumper;

public interface IColumnName  {
	public String toString();
	
	/**
	 * Generated column classes return the bare column name, without table.
	 */
	public String __();
	
	/**
	 * The column name qualified with the given table alias.
	 * @param tableAlias
	 */
	public String at(String tableAlias);
}
