package org.renrelix.metadatadumper;

import org.renrelix.RenreLixException;

/**
 * Where and how the generated classes are written.
 */
public class FormatInfo {
	private String outputDir;
	private String packageName;
	private boolean overwrite;

	/**
	 * Ends with '/', since the package's folders are appended to it.
	 */
	public String getOutputDir() {
		return outputDir.endsWith("/") ? outputDir : outputDir + "/";
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * No argument sets a prefix, so the class names have none.
	 */
	public String getClassNamePrefix() {
		return "";
	}

	public void validate() {
		if (outputDir == null)
			throw new RenreLixException("Missing argument -outputdir");
		if (packageName == null)
			throw new RenreLixException("Missing argument -javapackage");
	}
}
