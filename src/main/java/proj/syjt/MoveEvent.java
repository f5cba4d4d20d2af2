/*
 * Holds up to 16 touch pointers as parallel id, x and y arrays with a count. Equality and copying
 * look only at the first count entries.
 */
package proj.syjt;

public class MoveEvent {

	private static final int MAX_EVENT = 16;

	/**
	 * -1 means empty; with count at zero or below the loops do nothing, so two empty events
	 * compare equal.
	 */
	public int count = -1;
	public int[] ids = new int[MAX_EVENT];
	public float[] xs = new float[MAX_EVENT];
	public float[] ys = new float[MAX_EVENT];

	/**
	 * Compares only the first count slots; stale values beyond count never affect equality.
	 */
	private boolean equals(float[] fs0, float[] fs1) {
		for (int i = 0; i < count; i++) {
			if (fs0[i] != fs1[i]) {
				return false;
			}
		}
		return true;
	}

	private boolean equals(int[] cs0, int[] cs1) {
		for (int i = 0; i < count; i++) {
			if (cs0[i] != cs1[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MoveEvent) {
			MoveEvent me = (MoveEvent) o;
			if (me.count != count) {
				return false;
			}
			// Counts are checked first, so the array loops can use this object's count for both
			// sides.
			return equals(ids, me.ids) && equals(xs, me.xs) && equals(ys, me.ys);
		}
		return false;
	}

	public void set(MoveEvent me) {
		count = me.count;
		// Copies only count entries; a count above 16 throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < count; i++) {
			ids[i] = me.ids[i];
			xs[i] = me.xs[i];
			ys[i] = me.ys[i];
		}
	}
}
