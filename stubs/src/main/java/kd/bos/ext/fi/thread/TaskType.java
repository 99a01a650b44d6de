// Stand-in for the host platform's thread task types.
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_LOG_TASK
}
