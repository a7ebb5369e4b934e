/*
 * Stand-in for the integration server profiler's type wm.bci.internal.Jurno: the logger the
 * test runner writes its progress to.
 */
package wm.bci.internal;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Makes loggers that write to one stream.
 */
public class Jurno {
	/**
	 * Makes a logger that writes only to this stream, through this formatter, and flushes after
	 * every record. It does not pass records on to the parent loggers.
	 */
	public static Logger getStreamHandler(PrintStream stream, Formatter formatter) {
		StreamHandler handler = new StreamHandler(stream, formatter) {
			@Override
			public synchronized void publish(LogRecord record) {
				super.publish(record);
				flush();
			}
		};
		handler.setLevel(Level.ALL);
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		return logger;
	}

	/**
	 * Writes each record as its level and message on one line, e.g. "INFO: Test Started: t1".
	 */
	public static class TestRunLogFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			return record.getLevel() + ": " + formatMessage(record) + System.lineSeparator();
		}
	}
}
