package com.evlarel.simplelpr;

import java.util.List;

/**
 * Result of a tracking step: newly-reported tracks and tracks that have
 * closed.
 *
 * <p><b>Owns the thumbnail frames</b> of every track in both lists. Use the
 * value in a try-with-resources, or call {@link #close()} explicitly. See
 * {@link com.evlarel.simplelpr.VideoFrame} for details.
 */
public final class TrackerResult implements AutoCloseable {

    private final List<TrackedPlateCandidate> newTracks;
    private final List<TrackedPlateCandidate> closedTracks;

    /**
     * Takes ownership of every track in both lists; the lists are stored as given, not copied.
     */
    TrackerResult(final List<TrackedPlateCandidate> newTracks, final List<TrackedPlateCandidate> closedTracks) {
        this.newTracks = newTracks;
        this.closedTracks = closedTracks;
    }

    /**
     * Tracked candidates newly reported in this result.
     */
    public List<TrackedPlateCandidate> getNewTracks() {
        return newTracks;
    }

    public List<TrackedPlateCandidate> getClosedTracks() {
        return closedTracks;
    }

    public boolean isEmpty() {
        return newTracks.isEmpty() && closedTracks.isEmpty();
    }

    /**
     * If one track's close throws, the remaining tracks are not closed by this loop.
     */
    @Override
    public void close() {
        for (final TrackedPlateCandidate t : newTracks) {
            t.close();
        }
        for (final TrackedPlateCandidate t : closedTracks) {
            t.close();
        }
    }
}
