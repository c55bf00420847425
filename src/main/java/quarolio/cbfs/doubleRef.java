package quarolio.cbfs;

/**
 * Mutable double holder; the native layer passes times through it as milliseconds since the Java epoch.
 */
public class doubleRef {
	private double value;

	public doubleRef() {
		// Starts at 0.
		this(0);
	}

	public doubleRef(double arg) {
		this.setValue(arg);
	}

	public double getValue() {
		return value;
	}

	public void setValue(double arg) {
		this.value = arg;
	}
}
