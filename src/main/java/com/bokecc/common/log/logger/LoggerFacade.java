/*
 * Static logging entry points that turn a tag or class plus message into a numeric level and hand
 * all three to LogDispatcher.dispatch. The Class-taking methods use the class's simple name as the
 * tag.
 */
package com.bokecc.common.log.logger;

public class LoggerFacade {

	/**
	 * Lower numbers are more severe, from 1 for error to 5 for verbose.
	 */
	static final int LEVEL_ERROR = 1;
	static final int LEVEL_WARN = 2;
	static final int LEVEL_DEBUG = 3;
	static final int LEVEL_INFO = 4;
	static final int LEVEL_VERBOSE = 5;

	private LoggerFacade() {
		// Throwing here blocks instances even when the constructor is reached through reflection.
		throw new UnsupportedOperationException();
	}

	public static void debug(final Class<?> cls, final String msg) {
		// A null class makes the call return without logging.
		if (null == cls) {
			return;
		}
		d(cls.getSimpleName(), msg);
	}

	public static void error(final Class<?> cls, final String msg) {
		if (null == cls) {
			return;
		}
		e(cls.getSimpleName(), msg);
	}

	public static void info(final Class<?> cls, final String msg) {
		if (null == cls) {
			return;
		}
		i(cls.getSimpleName(), msg);
	}

	public static void d(final String tag, final String msg) {
		log(tag, msg, LEVEL_DEBUG);
	}

	public static void e(final String tag, final String msg) {
		log(tag, msg, LEVEL_ERROR);
	}

	public static void i(final String tag, final String msg) {
		log(tag, msg, LEVEL_INFO);
	}

	public static void v(final String tag, final String msg) {
		log(tag, msg, LEVEL_VERBOSE);
	}

	public static void w(final String tag, final String msg) {
		log(tag, msg, LEVEL_WARN);
	}

	private static void log(final String tag, final String msg, final int level) {
		LogDispatcher.dispatch(level, tag, msg);
	}

	public static void verbose(final Class<?> cls, final String msg) {
		v(cls.getSimpleName(), msg);
	}

	public static void warn(final Class<?> cls, final String msg) {
		if (null == cls) {
			return;
		}
		w(cls.getSimpleName(), msg);
	}

}
