package app.telvenix.ui;

import java.util.Comparator;

public class EntryComparator implements Comparator
{
    public int compare( Object one, Object two)
    {
        DottedLabel dbOne = (DottedLabel)one;
        DottedLabel dbTwo = (DottedLabel)two;
        if( dbOne.key  == null && dbTwo.key == null){
            //normal comparison
            return dbOne.text.compareTo( dbTwo.text);
        } else if( dbTwo.key == null){
            // Labels without a key sort after keyed ones, as in DottedLabel.compareTo.
            return Integer.MIN_VALUE;
        } else if( dbOne.key == null){
            return Integer.MAX_VALUE;
        } else if( dbOne.head == null || dbTwo.head == null) {
            //which one has the dot
            return dbOne.tail.compareTo( dbTwo.tail);
        } else {
            //two dotted values
            try{
                // Numeric tails compare as numbers, so "9" sorts before "10". Plain string order
                // would put "10" first. Tails that do not parse fall back to string order.
                return Integer.parseInt( dbOne.tail) - Integer.parseInt( dbTwo.tail);
            } catch( Exception ex){
                return dbOne.tail.compareTo( dbTwo.tail);
            }
        }
    }
}
