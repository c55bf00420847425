package quarolio.cbfs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: an events object that implements only the given interfaces, records the name of
 * every handler called, and hands each call on to a target (or does nothing without one).
 */
class Events {
	final List<String> calls = new ArrayList<String>();
	final Object events;

	static final Class<?>[] REQUIRED = { ICbFsStorageEvents.class, ICbFsVolumeEvents.class, ICbFsEnumerateEvents.class, ICbFsFileEvents.class };

	Events(Object target, Class<?>... interfaces) {
		// Only the given interfaces are implemented, so a test can leave one out and see how the
		// driver copes.
		events = Proxy.newProxyInstance(Events.class.getClassLoader(), interfaces, (proxy, method, args) -> {
			calls.add(method.getName());
			try {
				// With no target, every call is recorded and nothing else happens.
				return target == null ? null : method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Unwrapped so that a handler's ECBFSError reaches the driver as thrown, not
				// inside InvocationTargetException.
				throw e.getCause();
			}
		});
	}

	/** The handlers called so far, in order; they are forgotten. */
	List<String> take() {
		List<String> taken = new ArrayList<String>(calls);
		calls.clear();
		return taken;
	}
}
