/*
 * Holds messages that are waiting for a receipt, each with its insertion time in a parallel list.
 * A daemon Timer calls checkTimeOut every period milliseconds. Under the lock, checkTimeOut
 * removes each message older than its own getTimeOut. It hands those messages to the callback only
 * after releasing the lock. remove takes a message out early, when its receipt arrives.
 */
package util.mq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 等待回执的消息队列, 超时的消息取出并回调 {@link MessageTimeOut#timeisup(IMQBase)}
 */
public class MessageQueue {

	public interface MessageTimeOut {
		void timeisup(IMQBase msg);
	}

	private final ArrayList<IMQBase> msgs = new ArrayList<IMQBase>();

	/**
	 * Same index as msgs. Every add and removal touches both lists together, so the positions stay
	 * paired.
	 */
	private final ArrayList<Long> times = new ArrayList<Long>();

	private final MessageTimeOut callback;

	/**
	 * @param callback
	 *            超时回调
	 * @param period
	 *            检查超时的间隔 毫秒
	 */
	public MessageQueue(MessageTimeOut callback, int period) {
		this.callback = callback;
		// A daemon timer does not keep the JVM alive. The first check runs one period after
		// construction.
		new Timer(true).schedule(new TimerTask() {

			@Override
			public void run() {
				checkTimeOut();
			}
		}, period, period);
	}

	public synchronized void addMessage(IMQBase msg) {
		msgs.add(msg);
		times.add(System.currentTimeMillis());
	}

	/**
	 * 取出与key相等的消息
	 * 
	 * @return 没有时返回null
	 */
	public synchronized IMQBase remove(Object key) {
		for (int i = 0; i < msgs.size(); i++) {
			// Calls the message's own equals with the key, so which keys match depends on the
			// IMQBase implementation.
			if (msgs.get(i).equals(key)) {
				times.remove(i);
				return msgs.remove(i);
			}
		}
		return null;
	}

	private void checkTimeOut() {
		ArrayList<IMQBase> timeouts = new ArrayList<IMQBase>();
		long now = System.currentTimeMillis();
		synchronized (this) {
			Iterator<IMQBase> im = msgs.iterator();
			Iterator<Long> it = times.iterator();
			while (im.hasNext()) {
				IMQBase msg = im.next();
				if (now - it.next() > msg.getTimeOut()) {
					timeouts.add(msg);
					im.remove();
					it.remove();
				}
			}
		}
		// Callbacks run outside the synchronized block. A callback may therefore call addMessage
		// or remove without blocking the queue.
		for (IMQBase msg : timeouts) {
			callback.timeisup(msg);
		}
	}
}
