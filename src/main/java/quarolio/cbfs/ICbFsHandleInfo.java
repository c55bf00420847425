package quarolio.cbfs;

/**
 * Lets the application attach its own object to one open handle.
 */
public interface ICbFsHandleInfo {
	/**
	 * Set the user context (object)
	 */
	public void setUserContext(Object Value);
	/**
	 * Get the user context (object)
	 */
	public Object getUserContext();
}
