package quarolio.cbfs;

/**
 * Mutable long holder, so a callback can hand a number back to its caller through a parameter.
 */
public class longRef {
	private long value;

	public longRef() {
		// Starts at 0.
		this(0);
	}

	public longRef(long arg) {
		this.setValue(arg);
	}

	public long getValue() {
		return value;
	}

	public void setValue(long arg) {
		this.value = arg;
	}
}
