/*
 * Abstract base holding a mutable timeout in milliseconds, 10000 by default, and requiring
 * subclasses to define equals.
 */
package util.mq;

public abstract class IMQBase {

	private long timeout = 10 * 1000;// 默认10秒后放弃

	public long getTimeOut() {
		return timeout;
	}

	public void setTimeOut(long t) {
		this.timeout = t;
	}

	@Override
	public abstract boolean equals(Object o);

}
