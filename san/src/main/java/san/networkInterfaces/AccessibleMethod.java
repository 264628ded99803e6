/*
 * Pairs a method number (TCP, UDP or UNKNOWN) with a priority; ordering uses priority while
 * equality uses number.
 */
package san.networkInterfaces;

public class AccessibleMethod implements Comparable<AccessibleMethod> {

	public static final int TCP = 0;
	public static final int UDP = 1;
	public static final int UNKNOWN = 0xff;

	public int priority;
	public int number;

	public AccessibleMethod() {
		number = UNKNOWN;
		priority = Integer.MIN_VALUE;
	}

	public AccessibleMethod(int priority, int number) {
		this.priority = priority;
		this.number = number;
	}

	public int compareTo(AccessibleMethod other) {
		// Arguments are reversed so higher priority sorts first: priorities 5 and 2 give -1,
		// putting 5 ahead.
		return Integer.compare(other.priority, this.priority);// descending order
	}

	@Override
	public boolean equals(Object obj) {
		// Only number is compared, so entries with different priorities still match.
		AccessibleMethod am = (AccessibleMethod) obj;
		return am.number == this.number;
	}
}
