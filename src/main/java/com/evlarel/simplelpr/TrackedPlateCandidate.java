package com.evlarel.simplelpr;

/**
 * A single plate candidate that has been tracked across a sequence of
 * video frames.
 *
 * <p><b>Owns the representative thumbnail frame.</b> Call {@link #close()}
 * when finished, or use it inside a try-with-resources. See
 * {@link com.evlarel.simplelpr.VideoFrame} for details.
 */
public final class TrackedPlateCandidate implements AutoCloseable {

    private final long firstDetectionFrameId;
    private final double firstDetectionTimestamp;
    private final long newestDetectionFrameId;
    private final double newestDetectionTimestamp;
    private final long representativeFrameId;
    private final double representativeTimestamp;
    private final Candidate representativeCandidate;
    private final VideoFrame representativeThumbnail;

    /**
     * Takes ownership of the thumbnail frame; the candidate itself is plain heap data and needs no
     * release.
     */
    TrackedPlateCandidate(final long firstDetectionFrameId, final double firstDetectionTimestamp,
                          final long newestDetectionFrameId, final double newestDetectionTimestamp,
                          final long representativeFrameId, final double representativeTimestamp,
                          final Candidate representativeCandidate,
                          final VideoFrame representativeThumbnail) {
        this.firstDetectionFrameId = firstDetectionFrameId;
        this.firstDetectionTimestamp = firstDetectionTimestamp;
        this.newestDetectionFrameId = newestDetectionFrameId;
        this.newestDetectionTimestamp = newestDetectionTimestamp;
        this.representativeFrameId = representativeFrameId;
        this.representativeTimestamp = representativeTimestamp;
        this.representativeCandidate = representativeCandidate;
        this.representativeThumbnail = representativeThumbnail;
    }

    public long getFirstDetectionFrameId() {
        return firstDetectionFrameId;
    }

    public double getFirstDetectionTimestamp() {
        return firstDetectionTimestamp;
    }

    public long getNewestDetectionFrameId() {
        return newestDetectionFrameId;
    }

    public double getNewestDetectionTimestamp() {
        return newestDetectionTimestamp;
    }

    public long getRepresentativeFrameId() {
        return representativeFrameId;
    }

    public double getRepresentativeTimestamp() {
        return representativeTimestamp;
    }

    /**
     * The representative candidate, extracted to plain Java objects. The
     * representative frame itself is accessible separately via
     * {@link #getRepresentativeThumbnail()}.
     */
    public Candidate getRepresentativeCandidate() {
        return representativeCandidate;
    }

    /**
     * The thumbnail frame for {@link #getRepresentativeCandidate()}.
     * Call {@link VideoFrame#copyData()} if you need an independent copy
     * of its pixel data.
     */
    public VideoFrame getRepresentativeThumbnail() {
        return representativeThumbnail;
    }

    /**
     * The text of the first {@link CountryMatch} in the representative
     * candidate, or {@code null} if there is no candidate or no match.
     */
    public String getBestText() {
        // Only the first match is used, so the order of matches decides which text counts as best.
        if (representativeCandidate != null && !representativeCandidate.getMatches().isEmpty()) {
            return representativeCandidate.getMatches().get(0).getText();
        }
        return null;
    }

    /**
     * Closes only the thumbnail; a null thumbnail is allowed. Calling it twice is harmless because
     * VideoFrame release is idempotent, but using the thumbnail afterwards throws
     * IllegalStateException.
     */
    @Override
    public void close() {
        if (representativeThumbnail != null) {
            representativeThumbnail.close();
        }
    }
}
