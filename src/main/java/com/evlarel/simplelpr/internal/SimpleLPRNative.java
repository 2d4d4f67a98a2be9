/*
 * Declares JNA bindings to a native library. JNA maps each abstract method by its name to a native
 * function, and each nested Structure copies a native struct in the order its FieldOrder lists.
 * Native objects cross the boundary only as opaque Pointer handles. The engine handle returned by
 * SIMPLELPR_Setup is the argument from which processors, pools, video sources and trackers are
 * created, and the handles these return feed the getters for candidates, country matches, pool
 * results, frames and tracks. Values come back as return values or through out-parameters:
 * one-element float arrays, PointerByReference, and Structure arguments that JNA reads back after
 * the call.
 */
package com.evlarel.simplelpr.internal;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

/**
 * Low-level JNA bindings to the SimpleLPR native library.
 */
public interface SimpleLPRNative extends Library {

    /**
     * Interface fields are implicitly public static final, so callers read it as
     * SimpleLPRNative.SETUP_PARMS_GUARD. Nothing in this interface writes it into a structure.
     */
    public static final int SETUP_PARMS_GUARD = 1095651416;

    /**
     * Both calls take any handle as a plain Pointer, so the Java side does no type check and
     * cannot catch a handle of the wrong kind.
     */
    void SIMPLELPR_ReferenceCounted_addRef(Pointer obj);
    void SIMPLELPR_ReferenceCounted_release(Pointer obj);

    // ErrorInfo functions
    int SIMPLELPR_ErrorInfo_errorCode_get(Pointer errorInfo);
    /**
     * JNA turns the returned native wide-character string into a WString.
     */
    WString SIMPLELPR_ErrorInfo_description_get(Pointer errorInfo);

    // Engine functions
    int SIMPLELPR_numSupportedCountries_get(Pointer engine);
    /**
     * The PointerByReference receives the address the native call writes, which the caller reads
     * with getValue(). The int return is separate from that output.
     */
    int SIMPLELPR_countryCode_get(Pointer engine, int index, PointerByReference ppsz);
    /**
     * The float[] is an out-parameter. JNA copies the array to native memory and back after the
     * call, so a one-element array, e.g. new float[1], holds the weight in element 0.
     */
    int SIMPLELPR_countryFromIdWeight_get(Pointer engine, int id, float[] fWeight);
    int SIMPLELPR_countryFromStringWeight_get(Pointer engine, WString name, float[] fWeight);
    int SIMPLELPR_countryFromIdWeight_set(Pointer engine, int id, float fWeight);
    int SIMPLELPR_countryFromStringWeight_set(Pointer engine, WString name, float fWeight);
    /**
     * The setters before it only take weights, and this separate call follows them. The processor
     * and pool interfaces carry the same trio.
     */
    int SIMPLELPR_realizeCountryWeights(Pointer engine);
    /**
     * The int stands for a C-style flag; the Java side passes it through unchanged, with no
     * boolean conversion.
     */
    Pointer SIMPLELPR_lastError_get(Pointer engine, int clear);
    int SIMPLELPR_productKeyFromFile_set(Pointer engine, WString fileName);
    /**
     * A Structure argument goes by reference. JNA writes its fields before the call and reads them
     * back after it, so A to D hold whatever the native side filled in.
     */
    int SIMPLELPR_versionNumber_get(Pointer engine, VersionNumberStruct versionNumber);
    /**
     * The struct must be filled before the call, because JNA copies its Java fields into native
     * memory on entry.
     */
    Pointer SIMPLELPR_Setup(EngineSetupParms setupParams);
    /**
     * It takes no engine handle, so it can be queried even when no engine Pointer is available.
     */
    Pointer SIMPLELPR_lastGlobalError_get(int clear);

    // Processor functions
    Pointer SIMPLELPR_createProcessor(Pointer engine);
    int SIMPLELPR_Processor_countryFromStringWeight_get(Pointer processor, WString name, float[] fWeight);
    int SIMPLELPR_Processor_countryFromStringWeight_set(Pointer processor, WString name, float fWeight);
    int SIMPLELPR_Processor_realizeCountryWeights(Pointer processor);
    float SIMPLELPR_Processor_contrastSensitivityFactor_get(Pointer processor);
    int SIMPLELPR_Processor_contrastSensitivityFactor_set(Pointer processor, float fSensitivity);
    int SIMPLELPR_Processor_plateRegionDetectionEnabled_get(Pointer processor);
    /**
     * The enabled flags go to native code as ints, and the matching getters return ints rather
     * than booleans.
     */
    void SIMPLELPR_Processor_plateRegionDetectionEnabled_set(Pointer processor, int enabled);
    int SIMPLELPR_Processor_cropToPlateRegionEnabled_get(Pointer processor);
    void SIMPLELPR_Processor_cropToPlateRegionEnabled_set(Pointer processor, int enabled);
    Pointer SIMPLELPR_Processor_analyzeFile(Pointer processor, WString fileName);
    /**
     * JNA passes only the array's address, so the length travels in encBufSize. The array is
     * copied to native memory for the call.
     */
    Pointer SIMPLELPR_Processor_analyzeEncImage(Pointer processor, byte[] encBuf, int encBufSize);
    /**
     * The buffer carries no shape, so width, height and widthStep are passed as separate ints.
     */
    Pointer SIMPLELPR_Processor_analyzeBuffer(Pointer processor, ByteBuffer imageData, int widthStep, int width, int height);
    /**
     * The C3 and C4 variants take three- and four-channel pixel data. The three floats are the
     * per-channel weights, in the channels' order in memory, that turn a pixel gray.
     */
    Pointer SIMPLELPR_Processor_analyzeBuffer_C3(Pointer processor, ByteBuffer imageData, int widthStep, int width, int height, float fWeight0, float fWeight1, float fWeight2);
    Pointer SIMPLELPR_Processor_analyzeBuffer_C4(Pointer processor, ByteBuffer imageData, int widthStep, int width, int height, float fWeight0, float fWeight1, float fWeight2);

    // Candidates functions
    int SIMPLELPR_Candidates_numCandidates_get(Pointer candidates);
    /**
     * Candidates are addressed by index; the count getter above gives the number to iterate.
     */
    Pointer SIMPLELPR_Candidates_candidate_get(Pointer candidates, int index);

    // Candidate functions
    int SIMPLELPR_Candidate_brightBackground_get(Pointer candidate);
    /**
     * RectStruct is filled as an out-parameter: JNA reads its four ints back after the native call
     * returns.
     */
    void SIMPLELPR_Candidate_boundingBox_get(Pointer candidate, RectStruct rect);
    float SIMPLELPR_Candidate_plateRegionDetectionConfidence_get(Pointer candidate);
    /**
     * QuadStruct holds eight ints inline, so JNA reads all eight back after the call.
     */
    void SIMPLELPR_Candidate_plateRegionVertices_get(Pointer candidate, QuadStruct quad);
    int SIMPLELPR_Candidate_numCountryMatches_get(Pointer candidate);
    Pointer SIMPLELPR_Candidate_countryMatch_get(Pointer candidate, int index);

    // CountryMatch functions
    WString SIMPLELPR_CountryMatch_text_get(Pointer countryMatch);
    WString SIMPLELPR_CountryMatch_country_get(Pointer countryMatch);
    WString SIMPLELPR_CountryMatch_countryISO_get(Pointer countryMatch);
    float SIMPLELPR_CountryMatch_confidence_get(Pointer countryMatch);
    void SIMPLELPR_CountryMatch_boundingBox_get(Pointer countryMatch, RectStruct rect);
    int SIMPLELPR_CountryMatch_numElements_get(Pointer countryMatch);
    /**
     * Unlike the other structure getters here, this one also returns an int and takes an index.
     * The count comes from numElements_get.
     */
    int SIMPLELPR_CountryMatch_element_get(Pointer countryMatch, int index, ElementStruct element);

    // ProcessorPool functions
    Pointer SIMPLELPR_createProcessorPool(Pointer engine, int numThreads);
    int SIMPLELPR_ProcessorPool_countryFromStringWeight_get(Pointer pool, WString name, float[] fWeight);
    int SIMPLELPR_ProcessorPool_countryFromStringWeight_set(Pointer pool, WString name, float fWeight);
    int SIMPLELPR_ProcessorPool_realizeCountryWeights(Pointer pool);
    float SIMPLELPR_ProcessorPool_contrastSensitivityFactor_get(Pointer pool);
    int SIMPLELPR_ProcessorPool_contrastSensitivityFactor_set(Pointer pool, float fSensitivity);
    int SIMPLELPR_ProcessorPool_plateRegionDetectionEnabled_get(Pointer pool);
    void SIMPLELPR_ProcessorPool_plateRegionDetectionEnabled_set(Pointer pool, int enabled);
    int SIMPLELPR_ProcessorPool_cropToPlateRegionEnabled_get(Pointer pool);
    void SIMPLELPR_ProcessorPool_cropToPlateRegionEnabled_set(Pointer pool, int enabled);
    /**
     * The launch calls return an int, not a result handle. The results are read later through
     * pollNextResult.
     */
    int SIMPLELPR_ProcessorPool_launchAnalyzeFile(Pointer pool, int streamId, int requestId, double timestampInSec, int timeoutInMs, WString fileName);
    /**
     * This pool variant takes a ByteBuffer where the processor variant takes a byte[].
     */
    int SIMPLELPR_ProcessorPool_launchAnalyzeEncImage(Pointer pool, int streamId, int requestId, double timestampInSec, int timeoutInMs, ByteBuffer encBuf, int encBufSize);
    int SIMPLELPR_ProcessorPool_launchAnalyzeBuffer(Pointer pool, int streamId, int requestId, double timestampInSec, int timeoutInMs, ByteBuffer imageData, int widthStep, int width, int height);
    int SIMPLELPR_ProcessorPool_launchAnalyzeBuffer_C3(Pointer pool, int streamId, int requestId, double timestampInSec, int timeoutInMs, ByteBuffer imageData, int widthStep, int width, int height, float fWeight0, float fWeight1, float fWeight2);
    int SIMPLELPR_ProcessorPool_launchAnalyzeBuffer_C4(Pointer pool, int streamId, int requestId, double timestampInSec, int timeoutInMs, ByteBuffer imageData, int widthStep, int width, int height, float fWeight0, float fWeight1, float fWeight2);
    /**
     * The wait bound is in milliseconds, like timeoutInMs in the launch calls.
     */
    Pointer SIMPLELPR_ProcessorPool_pollNextResult(Pointer pool, int streamId, int maxWaitIfEmptyInMilliseconds);
    /**
     * Counts per streamId, the same id the launch calls take.
     */
    int SIMPLELPR_ProcessorPool_ongoingRequestCount_get(Pointer pool, int streamId);

    // ProcessorPoolResult functions
    int SIMPLELPR_ProcessorPoolResult_streamId_get(Pointer result);
    /**
     * streamId, requestId and timestamp are the same three values the launch calls take.
     */
    int SIMPLELPR_ProcessorPoolResult_requestId_get(Pointer result);
    double SIMPLELPR_ProcessorPoolResult_timestamp_get(Pointer result);
    Pointer SIMPLELPR_ProcessorPoolResult_errorInfo_get(Pointer result);
    Pointer SIMPLELPR_ProcessorPoolResult_candidates_get(Pointer result);

    // VideoFrame functions
    int SIMPLELPR_VideoFrame_sequenceNumber_get(Pointer frame);
    double SIMPLELPR_VideoFrame_timestamp_get(Pointer frame);
    int SIMPLELPR_VideoFrame_format_get(Pointer frame);
    int SIMPLELPR_VideoFrame_width_get(Pointer frame);
    int SIMPLELPR_VideoFrame_height_get(Pointer frame);
    int SIMPLELPR_VideoFrame_widthStep_get(Pointer frame);
    /**
     * The returned Pointer carries no length. Any read size has to come from the width, height and
     * widthStep getters.
     */
    Pointer SIMPLELPR_VideoFrame_data_get(Pointer frame);
    void SIMPLELPR_VideoFrame_saveAsJPEG(Pointer frame, WString fileName, int quality);

    // Video source functions
    Pointer SIMPLELPR_openVideoSource(Pointer engine, WString uri, int format, int maxWidthCap, int maxHeightCap);
    int SIMPLELPR_VideoSource_isLiveSource_get(Pointer videoSource);
    int SIMPLELPR_VideoSource_state_get(Pointer videoSource);
    Pointer SIMPLELPR_VideoSource_nextFrame_get(Pointer videoSource);
    int SIMPLELPR_VideoSource_reconnect(Pointer videoSource);

    // Video analysis functions
    Pointer SIMPLELPR_Processor_analyzeVideoFrame(Pointer processor, Pointer frame, RectStruct roi);
    /**
     * The ROI is passed by reference; a null RectStruct means the whole frame.
     */
    int SIMPLELPR_ProcessorPool_launchAnalyzeVideoFrame(Pointer pool, int streamId, int requestId, int timeoutInMs, Pointer frame, RectStruct roi);

    // Plate Tracker functions
    Pointer SIMPLELPR_createPlateCandidateTracker(Pointer engine, TrackerSetupParms setupParms);
    /**
     * The frame index and timestamp are supplied explicitly here.
     */
    Pointer SIMPLELPR_PlateCandidateTracker_processFrameCandidates(Pointer tracker, int frameIndex, double timestamp, Pointer candidates);
    /**
     * This variant takes a video frame handle in place of the explicit index and timestamp.
     */
    Pointer SIMPLELPR_PlateCandidateTracker_processFrameCandidatesWithFrame(Pointer tracker, Pointer videoFrame, Pointer candidates);
    Pointer SIMPLELPR_PlateCandidateTracker_flush(Pointer tracker);

    // Tracker result functions
    int SIMPLELPR_PlateCandidateTrackerResult_numNewTracks_get(Pointer result);
    /**
     * New and closed tracks are indexed separately, each with its own count getter.
     */
    Pointer SIMPLELPR_PlateCandidateTrackerResult_newTrack_get(Pointer result, int index);
    int SIMPLELPR_PlateCandidateTrackerResult_numClosedTracks_get(Pointer result);
    Pointer SIMPLELPR_PlateCandidateTrackerResult_closedTrack_get(Pointer result, int index);

    // Tracked plate candidate functions
    int SIMPLELPR_TrackedPlateCandidate_firstDetectionFrameId_get(Pointer trackedCandidate);
    double SIMPLELPR_TrackedPlateCandidate_firstDetectionTimestamp_get(Pointer trackedCandidate);
    int SIMPLELPR_TrackedPlateCandidate_newestDetectionFrameId_get(Pointer trackedCandidate);
    double SIMPLELPR_TrackedPlateCandidate_newestDetectionTimestamp_get(Pointer trackedCandidate);
    int SIMPLELPR_TrackedPlateCandidate_representativeFrameId_get(Pointer trackedCandidate);
    double SIMPLELPR_TrackedPlateCandidate_representativeTimestamp_get(Pointer trackedCandidate);
    Pointer SIMPLELPR_TrackedPlateCandidate_representativeCandidate_get(Pointer trackedCandidate);
    Pointer SIMPLELPR_TrackedPlateCandidate_representativeThumbnail_get(Pointer trackedCandidate);

    // Structure definitions
    @Structure.FieldOrder({"cudaDeviceId", "enableImageProcessingWithGPU", "enableClassificationWithGPU", "maxConcurrentImageProcessingOps", "guard"})
    public class EngineSetupParms extends Structure {
        // Five ints in the listed order; changing the order in the annotation changes the native
        // layout.
        public int cudaDeviceId;
        public int enableImageProcessingWithGPU;
        public int enableClassificationWithGPU;
        public int maxConcurrentImageProcessingOps;
        public int guard;
    }

    /**
     * Four ints filled by SIMPLELPR_versionNumber_get.
     */
    @Structure.FieldOrder({"A", "B", "C", "D"})
    public class VersionNumberStruct extends Structure {
        public int A;
        public int B;
        public int C;
        public int D;
    }

    /**
     * Used both as an out-parameter for bounding boxes and as the ROI argument for video frame
     * analysis.
     */
    @Structure.FieldOrder({"left", "top", "width", "height"})
    public class RectStruct extends Structure {
        public int left;
        public int top;
        public int width;
        public int height;
    }

    @Structure.FieldOrder ({"coords"})
    public class QuadStruct extends Structure {
        // The array is allocated inline with a fixed length of eight. JNA lays out all eight ints
        // inside the struct, so resizing it changes the native size.
        public int[] coords = new int[8];
    }

    /**
     * The boundingBox field is a nested Structure, which JNA lays out inline rather than as a
     * pointer.
     */
    @Structure.FieldOrder ({"fConfidence", "boundingBox", "glyph"})
    public class ElementStruct extends Structure {
        public float fConfidence;
        public RectStruct boundingBox;
        // JNA maps a Java char to the platform's wchar_t, whose size varies by platform.
        public char glyph;
    }

    /**
     * Passed by reference to SIMPLELPR_createPlateCandidateTracker. The two floats are
     * second-based and the three ints follow in order.
     */
    @Structure.FieldOrder({"fTriggerWindowInSec", "fMaxIdleTimeInSec", "cMinTriggerFrameCount", "thumbnailWidth", "thumbnailHeight"})
    public class TrackerSetupParms extends Structure {
        public float fTriggerWindowInSec;
        public float fMaxIdleTimeInSec;
        public int cMinTriggerFrameCount;
        public int thumbnailWidth;
        public int thumbnailHeight;
    }
}
