package com.evlarel.simplelpr;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.evlarel.simplelpr.internal.SimpleLPRNative;

import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.nio.file.Path;

/**
 * A video frame.
 *
 * <p><b>Owns a reference to the underlying native frame.</b>
 * A {@link Cleaner} is attached so the frame will be released if the caller
 * forgets to call {@link #close()}; in practice, wrap a {@code VideoFrame}
 * in try-with-resources.
 *
 * <p><b>The pixel data.</b> {@link #getDataBuffer()} is a view that is only
 * valid while the frame is open; {@link #copyData()} copies it into a
 * {@code byte[]} that can be kept after the frame is closed.
 *
 * <h3>Example</h3>
 * <pre>{@code
 * try (VideoFrame frame = source.nextFrame()) {
 *     if (frame == null) return;  // no frame ready
 *     System.out.printf("frame %d at %.3f (%dx%d)%n",
 *         frame.getSequenceNumber(), frame.getTimestamp(),
 *         frame.getWidth(), frame.getHeight());
 *     frame.saveAsJPEG(Path.of("frame.jpg"), 90);
 * }
 * }</pre>
 */
public final class VideoFrame implements AutoCloseable {

    /**
     * A single shared Cleaner thread serves all frames.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * Mutable holder used by the cleaner-run Runnable so that manual
     * {@link #close()} and Cleaner's eventual call don't double-release.
     * The holder's {@code hFrame} is non-null while live and null
     * after release; the Runnable idempotently checks it.
     */
    private static final class NativeState implements Runnable {
        final SimpleLPRNative fn;
        Pointer hFrame;

        NativeState(final SimpleLPRNative fn, final Pointer hFrame) {
            this.fn = fn;
            this.hFrame = hFrame;
        }

        /**
         * Synchronized and null-checked so a manual close racing with the Cleaner releases the
         * handle only once.
         */
        @Override
        public synchronized void run() {
            if (hFrame != null) {
                fn.SIMPLELPR_ReferenceCounted_release(hFrame);
                hFrame = null;
            }
        }

        /**
         * Synchronized with run so a caller never reads a handle halfway through release; a handle
         * returned just before release can still go stale.
         */
        synchronized Pointer handleOrThrow() {
            if (hFrame == null) {
                throw new IllegalStateException("The video frame has been closed.");
            }
            return hFrame;
        }
    }

    private final NativeState state;
    private final Cleaner.Cleanable cleanable;

    /** Package-private constructor. Takes ownership of the given handle. */
    VideoFrame(final SimpleLPRNative fn, final Pointer hFrame) {
        this.state = new NativeState(fn, hFrame);
        // The state object must not reference this frame, or the frame would never become
        // unreachable and the Cleaner would never run.
        this.cleanable = CLEANER.register(this, state);
    }

    /** Sequence number. Unsigned; returned as long to be safe. */
    public long getSequenceNumber() {
        final int seq = state.fn.SIMPLELPR_VideoFrame_sequenceNumber_get(state.handleOrThrow());
        // A native value such as -1 becomes 4294967295 rather than a negative number.
        return Integer.toUnsignedLong(seq);
    }

    /** Timestamp of the frame. */
    public double getTimestamp() {
        return state.fn.SIMPLELPR_VideoFrame_timestamp_get(state.handleOrThrow());
    }

    public FrameFormat getFormat() {
        final int nativeFormat = state.fn.SIMPLELPR_VideoFrame_format_get(state.handleOrThrow());
        return FrameFormat.fromNative(nativeFormat);
    }

    public int getWidth() {
        return state.fn.SIMPLELPR_VideoFrame_width_get(state.handleOrThrow());
    }

    public int getHeight() {
        return state.fn.SIMPLELPR_VideoFrame_height_get(state.handleOrThrow());
    }

    /**
     * Bytes per row including padding. Use it together with
     * {@link #getDataBuffer()} or {@link #copyData()} when walking pixels.
     */
    public int getWidthStep() {
        return state.fn.SIMPLELPR_VideoFrame_widthStep_get(state.handleOrThrow());
    }

    /**
     * A direct-memory read-only view over the frame's pixel data. The
     * buffer is valid only while this frame is open. Callers must not
     * cache the returned buffer beyond the frame's lifetime.
     */
    public ByteBuffer getDataBuffer() {
        final Pointer hFrame = state.handleOrThrow();
        final Pointer data = state.fn.SIMPLELPR_VideoFrame_data_get(hFrame);
        // Computed in long so widthStep times height cannot overflow int; for example 4000 by 3000
        // gives 12,000,000 bytes.
        final long size = (long) getWidthStep() * getHeight();
        // Read-only so callers cannot write into native pixel memory through the view.
        return data.getByteBuffer(0, size).asReadOnlyBuffer();
    }

    /**
     * Copy the frame's pixel data into a freshly-allocated {@code byte[]}
     * and return it. The returned array is yours to keep after this
     * {@link VideoFrame} has closed.
     */
    public byte[] copyData() {
        final ByteBuffer view = getDataBuffer();
        // Sized from the view, so it includes any row padding counted in widthStep.
        final byte[] copy = new byte[view.remaining()];
        view.get(copy);
        return copy;
    }

    /**
     * Save the frame as a JPEG file with the given quality.
     */
    public void saveAsJPEG(final Path imagePath, final int quality) {
        state.fn.SIMPLELPR_VideoFrame_saveAsJPEG(state.handleOrThrow(), new WString(imagePath.toString()), quality);
    }

    /** Package-private — the underlying native handle, for other wrapper classes. */
    Pointer handle() {
        return state.handleOrThrow();
    }

    @Override
    public void close() {
        // Runs the release at most once; later calls do nothing, and accessors then throw
        // IllegalStateException.
        cleanable.clean();
    }
}
