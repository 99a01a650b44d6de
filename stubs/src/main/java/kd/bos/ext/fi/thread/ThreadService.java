// Stand-in for the host platform's thread service: runs the task at once, in the calling thread.
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;

public class ThreadService {
    public static void execute(Runnable task, TaskType type, RequestContext ctx) {
        task.run();
    }
}
