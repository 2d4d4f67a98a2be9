package com.evlarel.simplelpr;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.evlarel.simplelpr.internal.SimpleLPRNative;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converters from native handles to immutable snapshot objects.
 *
 * <p>Each converter reads the native value apart, builds plain Java objects,
 * and releases the child handles it obtained along the way. Once a value
 * comes back as a {@link Candidate} it lives entirely on the JVM heap.
 */
final class Snapshots {

    private Snapshots() {
    }

    // -------------------------------------------------------------------
    // Candidates / Candidate
    // -------------------------------------------------------------------

    /**
     * Extract the full result tree from a candidates handle and then
     * release it.
     */
    static List<Candidate> candidates(final SimpleLPRNative fn, final Pointer hCandidates) {
        // Extract all fields eagerly; produce immutable output; then
        // release the Candidates handle.
        try {
            return candidatesNoRelease(fn, hCandidates);
        } finally {
            fn.SIMPLELPR_ReferenceCounted_release(hCandidates);
        }
    }

    /**
     * Extract candidates without releasing the source. Useful when the caller
     * releases the parent handle itself.
     */
    static List<Candidate> candidatesNoRelease(final SimpleLPRNative fn, final Pointer hCandidates) {
        // A zero or negative count yields an empty list; a negative value would make the ArrayList
        // constructor throw before any child handle is obtained.
        final int n = fn.SIMPLELPR_Candidates_numCandidates_get(hCandidates);
        final List<Candidate> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            final Pointer hCandidate = fn.SIMPLELPR_Candidates_candidate_get(hCandidates, i);
            try {
                out.add(candidate(fn, hCandidate));
            } finally {
                // Each child handle is released even when extraction throws, so a failure partway
                // through leaks no handle; the parent handle stays owned by the caller.
                fn.SIMPLELPR_ReferenceCounted_release(hCandidate);
            }
        }
        // The list is wrapped unmodifiable so callers cannot alter a snapshot that is meant to be
        // immutable.
        return Collections.unmodifiableList(out);
    }

    static Candidate candidate(final SimpleLPRNative fn, final Pointer hCandidate) {
        // Any nonzero native value counts as true.
        final boolean brightBackground = fn.SIMPLELPR_Candidate_brightBackground_get(hCandidate) != 0;

        final SimpleLPRNative.RectStruct bbox = new SimpleLPRNative.RectStruct();
        fn.SIMPLELPR_Candidate_boundingBox_get(hCandidate, bbox);
        final Rect boundingBox = toRect(bbox);

        final float confidence = fn.SIMPLELPR_Candidate_plateRegionDetectionConfidence_get(hCandidate);

        final SimpleLPRNative.QuadStruct vertices = new SimpleLPRNative.QuadStruct();
        fn.SIMPLELPR_Candidate_plateRegionVertices_get(hCandidate, vertices);
        final List<Point> vertexList = new ArrayList<>(4);
        // coords is read as x0,y0,x1,y1,...; vertex 2 comes from coords[4] and coords[5].
        for (int i = 0; i < 4; i++) { // coords holds x,y pairs for the four vertices
            vertexList.add(new Point(vertices.coords[2 * i], vertices.coords[2 * i + 1]));
        }

        final int numMatches = fn.SIMPLELPR_Candidate_numCountryMatches_get(hCandidate);
        final List<CountryMatch> matches = new ArrayList<>(numMatches);
        for (int i = 0; i < numMatches; i++) {
            final Pointer hMatch = fn.SIMPLELPR_Candidate_countryMatch_get(hCandidate, i);
            try {
                matches.add(match(fn, hMatch));
            } finally {
                // Match handles are released one at a time inside the loop, so only one is held at
                // once.
                fn.SIMPLELPR_ReferenceCounted_release(hMatch);
            }
        }

        return new Candidate(
                brightBackground,
                boundingBox,
                confidence,
                Collections.unmodifiableList(vertexList),
                Collections.unmodifiableList(matches));
    }

    private static CountryMatch match(final SimpleLPRNative fn, final Pointer hMatch) {
        final String text = toJavaString(fn.SIMPLELPR_CountryMatch_text_get(hMatch));
        final String country = toJavaString(fn.SIMPLELPR_CountryMatch_country_get(hMatch));
        final String countryISO = toJavaString(fn.SIMPLELPR_CountryMatch_countryISO_get(hMatch));
        final float confidence = fn.SIMPLELPR_CountryMatch_confidence_get(hMatch);

        final SimpleLPRNative.RectStruct bbox = new SimpleLPRNative.RectStruct();
        fn.SIMPLELPR_CountryMatch_boundingBox_get(hMatch, bbox);

        final int numElements = fn.SIMPLELPR_CountryMatch_numElements_get(hMatch);
        final List<Element> elements = new ArrayList<>(numElements);
        // One struct is reused for every element; its fields are copied into a new Element before
        // the next call overwrites them.
        final SimpleLPRNative.ElementStruct struct = new SimpleLPRNative.ElementStruct();
        for (int i = 0; i < numElements; i++) {
            // Elements for which the native getter reports failure are skipped, so the list can be
            // shorter than numElements and indexes need not line up.
            if (fn.SIMPLELPR_CountryMatch_element_get(hMatch, i, struct) != 0) {
                elements.add(new Element(
                        struct.glyph,
                        struct.fConfidence,
                        toRect(struct.boundingBox)));
            }
        }

        return new CountryMatch(
                text,
                country,
                countryISO,
                confidence,
                toRect(bbox),
                Collections.unmodifiableList(elements));
    }

    /**
     * Builds an exception rather than throwing it, so the caller decides where it is thrown; the
     * handle is released even if reading it fails.
     */
    static SimpleLPRException error(final SimpleLPRNative fn, final Pointer hErrInfo, final String prefix) {
        // The error info handle is released once its code and description have been read.
        try {
            final int code = fn.SIMPLELPR_ErrorInfo_errorCode_get(hErrInfo);
            final WString wDescription = fn.SIMPLELPR_ErrorInfo_description_get(hErrInfo);
            // A null description still gives a readable message, such as "prefix: <no
            // description>".
            return new SimpleLPRException(code, prefix + ": " + (wDescription != null ? wDescription.toString() : "<no description>"));
        } finally {
            fn.SIMPLELPR_ReferenceCounted_release(hErrInfo);
        }
    }

    static Rect toRect(final SimpleLPRNative.RectStruct r) {
        return new Rect(r.left, r.top, r.width, r.height);
    }

    static String toJavaString(final WString w) {
        // Null passes through as null rather than becoming an empty or "null" string.
        return w != null ? w.toString() : null;
    }
}
