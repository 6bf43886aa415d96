/*
 * Logging contract with four level codes, 0 to 3 for info, warn, error and debug. Each level has a
 * plain-message method and a template-with-arguments method, and the generic log methods take the
 * level code explicitly.
 */
package util.log;

/**
 * 打印接口
 *
 */
public interface ILog {

	/** INFO **/
	public static final int L_I = 0;
	/** WARN **/
	public static final int L_W = 1;
	/** ERROR **/
	public static final int L_E = 2;
	/** DEBUG **/
	public static final int L_D = 3;
	
	public void log(String msg);

	public void log(int type, String template, Object... arguments);

	public void log(int type, String msg);

	public void info(String msg);

	public void info(String template, Object... arguments);

	public void warn(String msg);

	public void warn(String template, Object... arguments);

	public void error(String msg);

	public void error(String template, Object... arguments);

	public void debug(String msg);

	public void debug(String template, Object... arguments);
}
