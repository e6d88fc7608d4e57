/* Stand-in for the host platform's algo data set: the rows of one query, read once through iteration or hasNext/next. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final Iterator<Row> cursor;
    private final boolean empty;

    public DataSet(List<Row> rows) {
        this.cursor = rows.iterator();
        this.empty = rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return cursor;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean hasNext() {
        return cursor.hasNext();
    }

    public Row next() {
        return cursor.next();
    }

    @Override
    public void close() {
    }
}
