// Stand-in for the host platform's query result set.
package kd.bos.algo;

public interface DataSet {
    boolean hasNext();

    Row next();
}
