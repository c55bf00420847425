package quarolio.cbfs;

/**
 * Mutable string holder, so a callback can hand a string back to its caller through a parameter.
 */
public class stringRef {
	private String value;

	public stringRef() {
		// Starts as an empty string, not null.
		this("");
	}

	public stringRef(String arg) {
		this.setValue(arg);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String arg) {
		this.value = arg;
	}
}
