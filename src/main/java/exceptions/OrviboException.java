/*
 * Checked exception that carries only a message, with no cause.
 */
package exceptions;

public class OrviboException extends Exception {

	private static final long serialVersionUID = 2840106617888165308L;

	public OrviboException(String message) {
		super(message);
	}
}
