package com.evlarel.simplelpr;

import java.util.List;

/**
 * Result of one pooled analysis request - fully detached snapshot data, so it isn't an
 * {@link AutoCloseable}. On failure, {@link #isSuccess()} is false and {@link #getError()} carries why.
 */
public final class PoolResult
{
	private final int streamId;
	private final long requestId;
	private final double timestamp;
	private final List<Candidate> candidates;
	private final SimpleLPRException error;

	/**
	 * Either candidates or error is expected to be meaningful; isSuccess tests only that error is
	 * null.
	 */
	PoolResult( int streamId, long requestId, double timestamp, List<Candidate> candidates, SimpleLPRException error )
	{
		this.streamId = streamId;
		this.requestId = requestId;
		this.timestamp = timestamp;
		this.candidates = candidates;
		this.error = error;
	}

	/** The ID of the stream that processed the request. */
	public int getStreamId()
	{
		return streamId;
	}

	/** The ID of the request that produced this result. */
	public long getRequestId()
	{
		return requestId;
	}

	/** The timestamp of this result. */
	public double getTimestamp()
	{
		return timestamp;
	}

	/** True if the analysis succeeded (i.e. {@link #getError()} is null). */
	public boolean isSuccess()
	{
		return error == null;
	}

	/** The plate candidates. */
	public List<Candidate> getCandidates()
	{
		return candidates;
	}

	/** Why the analysis failed, or null on success. */
	public SimpleLPRException getError()
	{
		return error;
	}

	/** Returns {@code PoolResult{request N, M candidate(s)}} or {@code ..., failed: <message>}. */
	@Override
	public String toString()
	{
		// On failure candidates may be null; the success check keeps size() from being called
		// then.
		return "PoolResult{request " + requestId + ", "
			+ ( isSuccess() ? candidates.size() + " candidate(s)" : "failed: " + error.getMessage() ) + "}";
	}
}
