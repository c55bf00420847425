/*
 * Mutable record of seven public long fields describing a service's status.
 */
package quarolio.cbfs;

public class ServiceStatus {
	public long ServiceType;

	public long CurrentState;

	public long ControlsAccepted;

	public long Win32ExitCode;

	public long ServiceSpecificExitCode;

	public long CheckPoint;

	public long WaitHint;
}
