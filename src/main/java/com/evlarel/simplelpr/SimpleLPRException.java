package com.evlarel.simplelpr;

/** Unchecked exception carrying a SimpleLPR error (an optional error code and a
 *  message) raised by the native layer or detected on the Java side. */
public class SimpleLPRException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * This flag is kept separate because 0 is also a valid error code value, so the code alone
	 * cannot show whether one was supplied.
	 */
	private final boolean hasErrorCode;
	private final int errorCode;

	/** Java-side signaling, no SimpleLPR error code attached. */
	public SimpleLPRException(final String message) {
		super(message);
		this.hasErrorCode = false;
		// This 0 is a placeholder. hasErrorCode() returns false for this constructor.
		this.errorCode = 0;
	}

	/** A SimpleLPR error reported with an error code. */
	public SimpleLPRException(final int errorCode, final String message) {
		super(message);
		this.hasErrorCode = true;
		this.errorCode = errorCode;
	}

	/** @return true if this error carries a SimpleLPR {@code errorCode};  false if
	 *  it was a Java-side signaling raised without one (useful because
	 *  {@link #getErrorCode} then returns 0) */
	public boolean hasErrorCode() {
		return hasErrorCode;
	}

	/** @return the SimpleLPR {@code errorCode}, or 0 when {@link #hasErrorCode} is false */
	public int getErrorCode() {
		return errorCode;
	}
}
