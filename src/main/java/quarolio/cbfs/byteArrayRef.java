/*
 * Byte-array holder whose value is never null.
 */
package quarolio.cbfs;

public class byteArrayRef {
	private byte[] value;

	public byteArrayRef() {
		this(new byte[0]);
	}

	public byteArrayRef(byte[] arg) {
		this.setValue(arg);
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] arg) {
		// Stores arg itself, not a copy, so changes made through either reference are shared; null
		// is replaced by an empty array.
		if (arg == null)
			this.value = new byte[0];
		else
			this.value = arg;
	}
}
