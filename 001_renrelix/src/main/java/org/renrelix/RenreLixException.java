/*
 * Unchecked exception that carries either a wrapped cause or a message.
 */
package org.renrelix;

public class RenreLixException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RenreLixException(Throwable e) {
		super(e);
	}
	public RenreLixException(String msg) {
		super(msg);
	}
}
