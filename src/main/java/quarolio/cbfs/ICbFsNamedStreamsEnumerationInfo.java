/*
 * The same user-context contract for named-stream enumerations; its methods are implicitly public.
 */
package quarolio.cbfs;

public interface ICbFsNamedStreamsEnumerationInfo {
    void setUserContext(Object Value);

    Object getUserContext();
}
