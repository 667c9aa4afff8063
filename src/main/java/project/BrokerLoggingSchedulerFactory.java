/*
 * Builds scheduled thread pools whose tasks are wrapped so that any throwable is logged through
 * the given logger. createScheduler makes the pool and returns a proxy that wraps each task before
 * forwarding the call.
 */
package project;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;

public class BrokerLoggingSchedulerFactory {

	private final Logger logger;

	public BrokerLoggingSchedulerFactory(Logger logger) {
		this.logger = logger;
	}

	public ScheduledExecutorService createScheduler(int size, String name) {
		ScheduledThreadPoolExecutor delegate = createDelegate(size, name);
		return proxy(delegate);
	}

	public ScheduledThreadPoolExecutor createDelegate(int size, String name) {
		// A size of 0 is raised to one core thread.
		if (size == 0) {
			size = 1;
		}
		return new ScheduledThreadPoolExecutor(size, new BrokerThreadFactory(name));
	}

	// Wraps submitted tasks so that any exception they throw is logged instead of being lost
	public ScheduledExecutorService proxy(final ScheduledThreadPoolExecutor delegate) {
		ScheduledExecutorService proxy = (ScheduledExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ScheduledExecutorService.class }, (Object proxy1, Method method, Object[] args) -> {
					// Only the first argument is examined, so tasks passed to execute, submit and
					// schedule are wrapped, but collections given to invokeAll are not.
					if (args != null && args.length > 0) {
						if (args[0] instanceof Runnable) {
							args[0] = catchRunnable((Runnable) args[0]);
						}
						if (args[0] instanceof Callable) {
							args[0] = catchCallable((Callable) args[0]);
						}
					}
					try {
						return method.invoke(delegate, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		return proxy;
	}

	public Runnable catchRunnable(final Runnable task) {
		return () -> {
			try {
				task.run();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		};
	}

	public Callable catchCallable(final Callable task) {
		return () -> {
			try {
				return task.call();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				// The failure is logged and rethrown so the future completes exceptionally.
				throw e;
			}
		};
	}

}
