package com.evlarel.simplelpr;

import com.sun.jna.Pointer;
import com.evlarel.simplelpr.internal.SimpleLPRNative;

import java.lang.ref.Cleaner;

/**
 * A video source.
 *
 * <p><b>Owns a reference to the underlying native source.</b> Release via
 * {@link #close()} or via try-with-resources. See
 * {@link com.evlarel.simplelpr.VideoFrame} for the cleaner-fallback
 * discussion.
 */
public final class VideoSource implements AutoCloseable {

    /**
     * As with VideoFrame, the registered state must not reference this source, or the Cleaner
     * could never run.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    private static final class NativeState implements Runnable {
        final SimpleLPRNative fn;
        Pointer hSource;

        NativeState(final SimpleLPRNative fn, final Pointer hSource) {
            this.fn = fn;
            this.hSource = hSource;
        }

        /**
         * Idempotent release shared by close and the Cleaner; synchronized so both cannot release
         * at once.
         */
        @Override
        public synchronized void run() {
            if (hSource != null) {
                fn.SIMPLELPR_ReferenceCounted_release(hSource);
                hSource = null;
            }
        }

        synchronized Pointer handleOrThrow() {
            if (hSource == null) {
                throw new IllegalStateException("The video source has been closed.");
            }
            return hSource;
        }
    }

    private final NativeState state;
    private final Cleaner.Cleanable cleanable;

    /** Package-private constructor. Takes ownership of the given handle. */
    VideoSource(final SimpleLPR owner, final Pointer hSource) {
        // Only the native function table is kept from owner, not owner itself.
        this.state = new NativeState(owner.fn(), hSource);
        this.cleanable = CLEANER.register(this, state);
    }

    public boolean isLiveSource() {
        return state.fn.SIMPLELPR_VideoSource_isLiveSource_get(state.handleOrThrow()) != 0;
    }

    public VideoSourceState getState() {
        final int runState = state.fn.SIMPLELPR_VideoSource_state_get(state.handleOrThrow());
        return VideoSourceState.fromNative(runState);
    }

    /**
     * Return the next video frame, or {@code null} when no frame is
     * available; {@link #getState()} tells why.
     *
     * <p>The returned {@link VideoFrame} owns its native frame; release it
     * with try-with-resources when you're done.
     */
    public VideoFrame nextFrame() {
        final Pointer hFrame = state.fn.SIMPLELPR_VideoSource_nextFrame_get(state.handleOrThrow());
        // A null handle is reported as null instead of wrapping a dead frame; every non-null frame
        // returned must be closed by the caller.
        return hFrame != null ? new VideoFrame(state.fn, hFrame) : null;
    }

    /**
     * Attempt to reconnect the source.
     *
     * @return {@code true} if the native reconnect call reports success
     */
    public boolean reconnect() {
        // Any nonzero native result counts as success.
        return state.fn.SIMPLELPR_VideoSource_reconnect(state.handleOrThrow()) != 0;
    }

    @Override
    public void close() {
        cleanable.clean();
    }
}
