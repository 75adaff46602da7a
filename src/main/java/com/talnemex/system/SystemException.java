/*
 * Abstract checked exception that keeps an optional chained exception in its own field; the
 * printStackTrace overrides print this exception's trace, then the line "Chained Exception:" and
 * the chained trace, to the same destination.
 */
package com.talnemex.system;

import java.io.PrintStream;
import java.io.PrintWriter;

public abstract class SystemException extends Exception {
	
	private Exception chainedException;
	
	public SystemException() {
		this(null, null);
	}
	
	public SystemException(String msg) {
		this(msg, null);
	}
	
	public SystemException(Exception chainedException) {
		this(null, chainedException);
	}
	
	public SystemException(String msg, Exception chainedException) {
		// A null message is stored as the empty string, so the inherited getMessage returns ""
		// rather than null.
		super(msg == null ? "" : msg);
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
