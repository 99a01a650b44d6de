// Stand-in for the host platform's result set row.
package kd.bos.algo;

public interface Row {
    Object get(String field);
}
