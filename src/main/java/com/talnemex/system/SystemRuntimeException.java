/*
 * Unchecked exception used to rethrow naming failures without a throws clause; it keeps an
 * optional chained exception in its own field and appends its trace, after a "Chained Exception:"
 * line, to each printStackTrace output.
 */
package com.talnemex.system;

import java.io.PrintStream;
import java.io.PrintWriter;

public class SystemRuntimeException extends RuntimeException {
	
	private Exception chainedException;
	
	public SystemRuntimeException() {
		this(null, null);
	}
	
	public SystemRuntimeException(String msg) {
		this(msg, null);
	}
	
	public SystemRuntimeException(Exception chainedException) {
		this(null, chainedException);
	}
	
	public SystemRuntimeException(String msg, Exception chainedException) {
		// Unlike SystemException, a null message is passed through as is, so getMessage returns
		// null for the constructors without msg.
		super(msg);
		this.chainedException = chainedException;
	}

	public Exception getChainedException() {return chainedException;}
	
	public void printStackTrace() {
		super.printStackTrace();
		if(chainedException != null) {
			System.err.println("Chained Exception:");
			chainedException.printStackTrace();
		}
	}
	
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if(chainedException != null) {
			s.println("Chained Exception:");
			chainedException.printStackTrace(s);
		}
	}
	
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if(chainedException != null) {
			s.println("Chained Exception:");
			chainedException.printStackTrace(s);
		}
	}
	
}
