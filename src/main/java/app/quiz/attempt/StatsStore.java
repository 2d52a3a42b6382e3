/*
 * Accumulates dated scores in four structures. The history list holds Object arrays whose first
 * element is the Date and whose second is the overall score. There are also per-key series of
 * {Date, Integer} pairs, a rounded running average per key, and a summed two-part total per key.
 * addEntry takes ready-made per-key scores, while addDetailedEntry and addTotals take two-element
 * Integer pairs and turn them into percentages and sums. removeDate backs a date's value out of
 * history, series and averages, matching dates with equals.
 */
package app.quiz.attempt;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the score history, per-key series, averages and totals.
 */

public class StatsStore {

	/**
	 * Sorted by key; each value is an ArrayList of Object[]{Date, Integer} kept in insertion
	 * order.
	 */
	private TreeMap series = new TreeMap();
	private ArrayList history = new ArrayList();
	private TreeMap averages = new TreeMap();
	private TreeMap totals = new TreeMap();

	public StatsStore() {
	}
	
	/**
	 * Clears all captured data.
	 */
	public void clear() { series.clear(); history.clear(); averages.clear(); totals.clear(); };
	
	
	public Map getSeries() { return series; };
	
	public void setSeries(TreeMap v) { series = v; };
	
	public ArrayList getHistory() { return history; };

	public void setHistory(ArrayList v) { history = v; };
	
	public Map getAverages() { return averages; };
	
	public void setAverages(TreeMap v) { averages = v; };
	
	/**
	 * Returns true if we have historic data for given time
	 */
	public boolean containsDate(Date dt) {
		if (dt == null) return false;
		if (history != null) {
			for (int i=history.size()-1; i >=0; i--) {
				Object[] item = (Object[])history.get(i);
				if (dt.equals(item[0])) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * A negative score skips the history entry but still records the per-key scores, and every
	 * value in itemScores must be an Integer.
	 */
	public void addEntry(Date dt, Map itemScores, int score) {
		if (dt == null) return;
		if (score > -1) {
			history.add(new Object[] {dt, new Integer(score)});
		}
		if (itemScores != null) {
			String[] keys = (String[])itemScores.keySet().toArray(new String[0]);
			for (int i=0; i < keys.length; i++) {
				String key = keys[i];
				ArrayList itemSeries = (ArrayList)series.get(key);
				int count = 0;
				if (itemSeries == null) {
					itemSeries = new ArrayList();
					series.put(key, itemSeries);
				} else {
					count = itemSeries.size();
				}
				itemSeries.add(new Object[] {dt, itemScores.get(key)});
	
				Integer average = (Integer)averages.get(key);
				Integer avg = null;
				if (average != null && itemSeries.size() > 0) {
					// Incremental mean rather than a recomputation: a stored average of 80 over
					// count 2 earlier entries plus a new 50 gives round((160 + 50) / 3) = 70.
					avg = (int)Math.round((average.intValue() * count + ((Integer)itemScores.get(key)).intValue() * 1.0)/((count+1)*1.0));
				} else {
					avg = new Integer(((Integer)itemScores.get(key)).intValue());
				}
				averages.put(key, avg);
			}
		}
	}
	
	public void addTotals(Map itemTotals) {
		if (itemTotals != null) {
			String[] keys = (String[])itemTotals.keySet().toArray(new String[0]);
			for (int i=0; i < keys.length; i++) {
				String key = keys[i];
				Integer[] tot = (Integer[])itemTotals.get(key);
				// Pairs whose parts sum to zero or less are ignored, so they never create or
				// change a totals entry.
				if (tot[0].intValue() + tot[1].intValue() > 0) {
					Integer[] previous = (Integer[])totals.get(key);
					Integer[] combined = null;
					if (previous != null) {
						int x = previous[0].intValue() + tot[0].intValue();
						int y = previous[1].intValue() + tot[1].intValue();
						combined = new Integer[] {new Integer(x), new Integer(y)};
					} else {
						combined = new Integer[] {tot[0], tot[1]};
					}
					totals.put(key, combined);
				}
			}
		}
	}
	
	public void addDetailedEntry(Date dt, Map detailedNumbers, int score, String incorrect, String skipped, String explored) {
		if (dt == null) return;
		if (score > -1) {
			history.add(new Object[] {dt, new Integer(score), incorrect, skipped,explored});
		}
		if (detailedNumbers != null) {
			String[] keys = (String[])detailedNumbers.keySet().toArray(new String[0]);
			for (int i=0; i < keys.length; i++) {
				String key = keys[i];
				ArrayList itemSeries = (ArrayList)series.get(key);
				int count = 0;
				// A series list is created for every key, even when its pair sums to zero, so a
				// key can end up with an empty series.
				if (itemSeries == null) {
					itemSeries = new ArrayList();
					series.put(key, itemSeries);
				} else {
					count = itemSeries.size();
				}
				Integer[] tot = (Integer[])detailedNumbers.get(key);
				if (tot[0].intValue() + tot[1].intValue() > 0) {
					// The percentage of the first part is computed in integer arithmetic and
					// truncated before Math.round sees it: {2, 1} gives 200 / 3 = 66.
					itemSeries.add(new Object[] {dt, new Integer(Math.round(tot[0].intValue()*100/(tot[0].intValue() + tot[1].intValue())))});
				}
	
				Integer average = (Integer)averages.get(key);
				Integer avg = null;
				if (tot[0].intValue() + tot[1].intValue() > 0) {
					if (average != null && itemSeries.size() > 0) {
						// This is the same incremental mean as in addEntry, with the new
						// percentage as the added value; a zero-sum pair leaves the average
						// untouched.
						avg = (int)Math.round(((average.intValue() * (count*1.0)) + (tot[0].intValue()* 100/(tot[0].intValue() + tot[1].intValue())))/((count+1)*1.0));
					} else {
						avg = new Integer(Math.round(tot[0].intValue()*100/(tot[0].intValue() + tot[1].intValue())));
					}
					averages.put(key, avg);
				}
	
				if (tot[0].intValue() + tot[1].intValue() > 0) {
					Integer[] previous = (Integer[])totals.get(key);
					Integer[] combined = null;
					if (previous != null) {
						int x = previous[0].intValue() + tot[0].intValue();
						int y = previous[1].intValue() + tot[1].intValue();
						combined = new Integer[] {new Integer(x), new Integer(y)};
					} else {
						combined = new Integer[] {tot[0], tot[1]};
					}
					totals.put(key, combined);
				}
			}
		}
	}
	
	/**
	 * Removes the entries recorded for the given date and recalculates
	 * the affected averages.
	 */
	public void removeDate(Date dt) {
		if (dt == null) return;
		if (history != null) {
			int index = -1;
			// Scanning backwards removes only the latest history entry with this date, so earlier
			// entries with an equal date stay.
			for (int i=history.size()-1; i >=0; i--) {
				Object[] item = (Object[])history.get(i);
				if (dt.equals(item[0])) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				history.remove(index);
			}
		}
		
		String[] keys = (String[])series.keySet().toArray(new String[0]);
		for (int i=0; i < keys.length; i++) {
			String key = keys[i];
			ArrayList itemSeries = (ArrayList)series.get(key); 
			
			int index = -1;
			int scr = 0;
			if (itemSeries != null) {
				for (int j=itemSeries.size()-1; j >=0; j--) {
					Object[] item = (Object[])itemSeries.get(j);
					if (dt.equals(item[0])) {
						index = j;
						break;
					}
				}
				if (index > -1) {
					Object[] item = (Object[])itemSeries.remove(index);
					scr = ((Integer)item[1]).intValue();
					// count is the series length before the removal, so the formula backs the
					// removed value out of the mean: an average of 70 over 3 entries minus a
					// removed 50 gives round((210 - 50) / 2) = 80.
					int count = itemSeries.size() + 1;
					Integer average = (Integer)averages.get(key);
					Integer avg = null;
					if (average != null && itemSeries.size() > 0) {
						avg = (int)Math.round((count * average.intValue() - scr)/(count-1.0));
					} else {
						// When the removed entry was the last one in its series, the average is
						// set to 0 rather than being removed.
						avg = new Integer(0);
					}
					averages.put(key, avg);
				}
			}
		}

	}

	public TreeMap getTotals() { return totals; };
	
	public void setTotals(TreeMap v) { totals = v; };

}
