package quarolio.cbfs;

/**
 * Mutable int holder, so a callback can hand a number back to its caller through a parameter.
 */
public class intRef {
	private int value;

	public intRef() {
		// Starts at 0.
		this(0);
	}

	public intRef(int arg) {
		this.setValue(arg);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int arg) {
		this.value = arg;
	}
}
