/*
 * Writes log lines to standard output. Every overload ends in log(int, String), which prefixes the
 * current date and the time with milliseconds, and then a level name looked up in LEVELS by the
 * type number. Template overloads run String.format first. One shared instance comes from
 * getInstance.
 */
package util.log;

import java.util.Date;

/**
 * 打印到标准输出
 */
public class Log implements ILog {

	/**
	 * Indexed directly by the type argument, so a type outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] LEVELS = { "INFO", "WARN", "ERROR", "DEBUG" };

	private static final Log instance = new Log();

	public static Log getInstance() {
		return instance;
	}

	public void log(String msg) {
		log(L_I, msg);
	}

	public void log(int type, String template, Object... arguments) {
		log(type, String.format(template, arguments));
	}

	public void log(int type, String msg) {
		// %<tT and %<tL reuse the single Date argument, so the date, time and milliseconds all
		// come from one instant.
		System.out.println(String.format("%tF %<tT.%<tL [%s] %s", new Date(), LEVELS[type], msg));
	}

	public void info(String msg) {
		log(L_I, msg);
	}

	public void info(String template, Object... arguments) {
		log(L_I, template, arguments);
	}

	public void warn(String msg) {
		log(L_W, msg);
	}

	public void warn(String template, Object... arguments) {
		log(L_W, template, arguments);
	}

	public void error(String msg) {
		log(L_E, msg);
	}

	public void error(String template, Object... arguments) {
		log(L_E, template, arguments);
	}

	public void debug(String msg) {
		log(L_D, msg);
	}

	public void debug(String template, Object... arguments) {
		log(L_D, template, arguments);
	}
}
