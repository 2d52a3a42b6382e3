/*
 * Keeps two separate string-keyed tallies of Integer values, counts and flags, in plain maps that
 * callers can also read or replace through the getters and setters. Counts move up or down without
 * a bound, while flags step up to a ceiling and can be zeroed or set directly. clear empties both
 * maps at once.
 */
package app.quiz.attempt;

import java.util.HashMap;

/**
 * Keeps named counts and named flags.
 */
public class CounterStore {
	
	private HashMap counts = new HashMap();
	private HashMap flags = new HashMap();
	
	public CounterStore() {
	}
	
	public HashMap getCounts() { return counts; };
	
	public void setCounts(HashMap v) { counts = v; };
	
	public HashMap getFlags() { return flags; };
	
	public void setFlags(HashMap v) { flags = v; };
	
	public Integer getCount(String key) {
		return (Integer)counts.get(key);
	}
	
	public Integer getFlag(String key) {
		return (Integer)flags.get(key);
	}

	public void incrementCount(String key) {
		Integer c = (Integer)counts.get(key);
		if (c == null) {
			c = new Integer(1);
		} else {
			c = new Integer(c.intValue() + 1);
		}
		counts.put(key, c);
	}

	public void decrementCount(String key) {
		Integer c = (Integer)counts.get(key);
		// A missing key starts at 0 here rather than -1, so decrementing an unseen key records 0,
		// while an existing 0 goes to -1.
		if (c == null) {
			c = new Integer(0);
		} else {
			c = new Integer(c.intValue() - 1);
		}
		counts.put(key, c);
	}

	/**
	 * Flags are kept separately from counts.
	 * A flag can never be incremented to more than 3.
	 */
	public void incrementFlag(String key) {
		Integer c = (Integer)flags.get(key);
		if (c == null) {
			c = new Integer(1);
		} else {
			if (c.intValue() >= 3) return;
			c = new Integer(c.intValue() + 1);
		}
		flags.put(key, c);
	}

	public void resetFlag(String key) {
		flags.put(key, new Integer(0));
	}

	public void clear() {
		flags.clear();
		counts.clear();
	}
	
	public void setFlag(String key, int value) {
		flags.put(key, value);
	}
	
}
