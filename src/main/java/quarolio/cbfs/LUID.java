/*
 * Plain data holder with two public long fields and no behavior.
 */
package quarolio.cbfs;

public class LUID {
	public long mLowPart;
	public long mHighPart;
}
