package com.evlarel.simplelpr;

/** State of a {@link VideoSource}, mapped from the native state value. */
public enum VideoSourceState {
    /**
     * Initial state.
     */
    INIT(0),

    /**
     * The underlying stream is open.
     *
     * <p>Check for new frames via calls to {@link VideoSource#nextFrame()}
     */
    OPEN(1),

    /**
     * End of stream reached.
     */
    EOF(2),

    /**
     * I/O error.
     */
    IO_ERROR(3),

    /**
     * Any other error; also used for unknown native values.
     */
    ERROR(4);

    private final int nativeValue;

    VideoSourceState(final int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * A linear scan over five values; any unmatched native code, including negatives, maps to
     * ERROR instead of throwing.
     */
    static VideoSourceState fromNative(final int v) {
        for (final VideoSourceState s : values()) {
            if (s.nativeValue == v) {
                return s;
            }
        }
        return ERROR;
    }
}
