/*
 * Holds a display string and orders such strings for sorting. With a key, the text is split at its
 * first dot into head and tail; without one, the whole text is the tail and the head stays null.
 * compareTo puts keyed labels before keyless ones. Keyed labels are compared by tail, and
 * numerically when both have a head and both tails parse as integers.
 */
package app.telvenix.ui;

        public class DottedLabel implements Comparable
        {
            String key;
            String head, tail;
            String text;
            
            public DottedLabel(String key, String text)
            {
                if (key == null)
                {
                    this.tail = text;
                    this.text = tail;
                }
                else
                {
                    this.key = key;
                    // Only the first dot splits: "3.1.2" gives head "3" and tail "1.2". Text with
                    // no dot keeps the whole text as tail and leaves head null.
                    int d = text.indexOf(".");
                    if (d > -1 && d != text.length())
                    {
                        head = text.substring(0, d);
                        tail = text.substring(d + 1);
                    }
                    else
                        tail = text;
                    
                    this.text = text;
                }
            }
            
            public String toString()
            {
                return text;
            }
            
            public int compareTo(Object o)
            {
                DottedLabel dl = (DottedLabel) o;
                
                // Keyless labels compare by full text, and a keyed label sorts before a keyless
                // one whichever side it is on.
                if (key == null && dl.key == null)
                    return text.compareTo(dl.text);
                else if (dl.key == null)
                    return Integer.MIN_VALUE;
                else if (key == null)
                    return Integer.MAX_VALUE;
                else if (head != null && dl.head != null)
                {
                    // Numeric order differs from string order here: tails "9" and "12" give 9 - 12
                    // = -3, so "2.9" sorts before "2.12". The head is never compared.
                    try
                    {
                        int i = Integer.parseInt(tail);
                        
                        int di = Integer.parseInt(dl.tail);
                        
                        return i - di;
                    }
                    catch (Exception ex)
                    {
                        return tail.compareTo(dl.tail);
                    }
                }
                else
                    return tail.compareTo(dl.tail);
            }
            
        } // class DottedLabel
