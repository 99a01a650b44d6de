// Stand-in for the host platform's log factory: quiet unless -Dkd.log=debug, then to stderr.
package kd.bos.logging;

public class LogFactory {
    private static final boolean DEBUG = "debug".equalsIgnoreCase(System.getProperty("kd.log"));

    public static Log getLog(Class<?> cls) {
        final String name = cls.getSimpleName();
        return new Log() {
            private void out(String level, String msg, Throwable t) {
                if (DEBUG) {
                    System.err.println(level + " " + name + ": " + msg);
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            }

            public void info(String msg) {
                out("INFO", msg, null);
            }

            public void info(String format, Object... args) {
                if (!DEBUG) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object a : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(format, from, at).append(a);
                    from = at + 2;
                }
                out("INFO", sb.append(format.substring(from)).toString(), null);
            }

            public void warn(String msg) {
                out("WARN", msg, null);
            }

            public void error(Throwable t) {
                out("ERROR", String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                out("ERROR", msg, t);
            }
        };
    }
}
