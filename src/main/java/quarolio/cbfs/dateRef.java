package quarolio.cbfs;

import java.util.Date;

/**
 * Mutable date holder, so a callback can hand a time back to its caller through a parameter. It
 * starts from a doubleRef that holds milliseconds since the Java epoch.
 */
public class dateRef {
	private Date value;

	public dateRef(doubleRef arg) {
		// Rounds toward zero to whole milliseconds, so 1234.9 gives 1234.
		this.setValue(new Date((long) arg.getValue()));
	}

	public Date getValue() {
		return value;
	}

	public void setValue(Date arg) {
		this.value = arg;
	}
}
