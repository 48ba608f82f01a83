package ralrarex.android.util;

/**
 * A growable list whose element array and size are read directly: items[0..size-1].
 */
public final class ObjectList<T> {
	public Object[] items = new Object[8];
	public int size;

	public void add(T item) {
		if (size == items.length) {
			items = java.util.Arrays.copyOf(items, size * 2);
		}
		items[size++] = item;
	}

	public boolean contains(T item) {
		for (int i = 0; i < size; i++) {
			if (items[i] == item) {
				return true;
			}
		}
		return false;
	}

	/** Removes the element at index; the later ones move down. */
	public void remove(int index) {
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		items[--size] = null;
	}

	/** The same as remove(index). */
	public void removeAt(int index) {
		remove(index);
	}

	public void clear() {
		java.util.Arrays.fill(items, 0, size, null);
		size = 0;
	}
}
