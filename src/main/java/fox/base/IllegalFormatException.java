package fox.base;

/**
 * An extension file that is not in the expected form.
 */
public class IllegalFormatException extends Exception {
	/**
	 * Checked, so code reading extension files must handle or declare it.
	 */
	public IllegalFormatException(String message) {
		super(message);
	}
}
