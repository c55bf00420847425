/*
 * Package-private holder for one opaque user object attached to a named-stream enumeration; it
 * stays null until it is set.
 */
package quarolio.cbfs;

class CbFsNamedStreamsEnumerationInfo implements ICbFsNamedStreamsEnumerationInfo {
	private Object mEnumerationContext;

	public CbFsNamedStreamsEnumerationInfo() {
		mEnumerationContext = null;
	}

	public void setUserContext(Object Value) {
		mEnumerationContext = Value;
	}

	public Object getUserContext() {
		return mEnumerationContext;
	}
}
