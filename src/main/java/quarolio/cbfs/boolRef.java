package quarolio.cbfs;

/**
 * Mutable boolean holder, so a callback can hand a flag back to its caller through a parameter.
 */
public class boolRef {
	private boolean value;

	public boolRef() {
		// Starts false.
		this(false);
	}

	public boolRef(boolean arg) {
		this.setValue(arg);
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean arg) {
		this.value = arg;
	}
}
