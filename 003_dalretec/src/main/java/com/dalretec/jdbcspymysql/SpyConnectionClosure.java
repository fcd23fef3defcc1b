package com.dalretec.jdbcspymysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A logger that does no timing and discards everything written to it.
 */
class SpyConnectionClosure extends SpyLogger {
		private final SpyConnection connection;

		/**
		 * Holds the connection, while all log output is thrown away.
		 */
		SpyConnectionClosure(SpyConnection connection) {
			this.connection = connection;
		}

		/**
		 * Timing hooks are empty, so calls made through this logger cost nothing to measure.
		 */
		final void beginTiming(){}
		final void endTiming(){}
		protected void configure(SpyConfigInterface scip){}
		/**
		 * Every write goes to a writer that discards its input, so println on this logger has no
		 * effect.
		 */
		protected PrintWriter createWriter(){
			return new PrintWriter(new Writer() {
		
				public void write(char[] cbuf, int off, int len) throws IOException {
					// Discard everything written
				}

				public void flush() throws IOException {
					// Nothing to flush
				}

				public void close() throws IOException {
					// Nothing to close
				}
		
			});
		}
	}
