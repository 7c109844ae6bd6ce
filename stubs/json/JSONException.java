/*
 * Stand-in for the json package the sources import: no registry serves it under this name.
 * The work is handed on to org.json; this is the exception its callers catch.
 */
package json;

public class JSONException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
