/*
 * Keeps at most a fixed number of items in insertion order, and drops the oldest one when a new
 * item arrives while it is full. getMessages returns everything stored and empties the buffer.
 */
package util.cluster;

import java.lang.reflect.Array;

public class FixedLengthArray<E> {

	private static final int DEF_SIZE = 20;

	private Object[] objs;

	private int size = 0;

	private int postion = 0;

	public FixedLengthArray() {
		this(DEF_SIZE);
	}

	public FixedLengthArray(int size) {
		objs = new Object[size];
		this.size = size;
	}

	public void put(E o) {
		// When the buffer is full, everything shifts one slot left to make room. With size 3
		// holding a,b,c, putting d leaves b,c,d.
		if (postion + 1 > size) {
			removeone();
		}
		objs[postion] = o;
		postion++;
	}

	private void removeone() {
		System.arraycopy(objs, 1, objs, 0, size - 1);
		postion--;
	}

	@SuppressWarnings("unchecked")
	public E[] getMessages() {
		if (postion <= 0) {
			return null;
		} else {
			// The result array takes its runtime type from the first stored element. Resetting
			// postion drains the buffer, so the same items are not returned twice.
			Object[] tmp = (Object[]) Array.newInstance(objs[0].getClass(), postion);
			System.arraycopy(objs, 0, tmp, 0, postion);
			postion = 0;
			return (E[]) tmp;
		}
	}

}
