package com.evlarel.simplelpr.internal;

import com.sun.jna.Native;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal. Loads the native library and returns a bound {@link SimpleLPRNative} interface.
 *
 * <p>Location strategy: when an explicit native folder path is given, only that folder is probed.
 * Otherwise the candidate folders of the {@link NativeLibraryLocator} strategies are probed in order and
 * the first one that contains the library is loaded:
 * <ol>
 *   <li>system property {@value NativeLibraryLocator.SystemPropertyOrEnv#SYSTEM_PROPERTY} / environment
 *       variable {@value NativeLibraryLocator.SystemPropertyOrEnv#ENV_VARIABLE}</li>
 *   <li>folders relative to the wrapper jar's location and to the working directory</li>
 *   <li>classpath {@code natives/<rid>/} resources extracted to a local cache folder (natives artifact)</li>
 * </ol>
 *
 * <p>For every folder three layouts are probed: the library directly in the folder; under
 * {@code runtimes/<rid>/native}; and under {@code native/<arch>}.
 */
public final class NativeLibraryLoader {

    /** Result of a successful load. */
    public static final class LoadedNative {
        public final SimpleLPRNative functions;
        public final Path libraryPath;

        LoadedNative(SimpleLPRNative functions, Path libraryPath) {
            this.functions = functions;
            this.libraryPath = libraryPath;
        }
    }

    private NativeLibraryLoader() {}

    /**
     * Resolves and loads the native library.
     *
     * @param explicitFolder consumer-provided native folder, or {@code null} to auto-detect
     * @return the bound native function interface and the path of the loaded library
     * @throws IllegalStateException if the library cannot be located or loaded
     */
    public static LoadedNative load(Path explicitFolder) {
        List<NativeLibraryLocator> locators = new ArrayList<>();
        if (explicitFolder != null) {
            // An explicit path is the consumer's instruction: only its folder is probed, no fallbacks
            locators.add(new NativeLibraryLocator.ExplicitFolder(explicitFolder));
        } else {
            // Auto-detection precedence (the locator order is the search order):
            // 1. System property / environment variable
            locators.add(new NativeLibraryLocator.SystemPropertyOrEnv());
            // 2. Folders relative to the wrapper jar's location and the working directory
            locators.add(new NativeLibraryLocator.RelativeProbe());
            // 3. Classpath natives (Maven Central natives artifact)
            locators.add(new NativeLibraryLocator.ResourceExtraction());
        }

        // Every candidate checked, hit or miss, is recorded in order so that the not-found report
        // can list each exact path that was tried.
        List<Path> probed = new ArrayList<>();
        for (NativeLibraryLocator locator : locators) {
            // The first regular file found ends the whole search, so a library in an earlier
            // locator's folder shadows any copies that later locators would find.
            for (Path baseFolder : locator.candidateFolders()) {
                Path libraryFile = probeBaseFolder(baseFolder, probed);
                if (libraryFile != null) {
                    return bind(libraryFile);
                }
            }
        }

        // This is reached only when no locator produced a folder holding the library, including
        // when every locator returned an empty list.
        throw new IllegalStateException(notFoundMessage(locators, probed));
    }

    /** Probes one base folder for the library; returns the library file when found, {@code null} otherwise. */
    private static Path probeBaseFolder(Path baseFolder, List<Path> probed) {
        // The candidate order (a), (b), (c) is the precedence inside one base folder; the plain
        // folder wins over both SDK layouts.
        String libName = Platform.nativeLibraryFileName();
        Path[] candidates = {
                baseFolder.resolve(libName),                                                  // (a) plain folder
                baseFolder.resolve("runtimes").resolve(Platform.runtimeId()).resolve("native").resolve(libName), // (b) SDK runtimes layout
                baseFolder.resolve("native").resolve(Platform.archFolder()).resolve(libName)  // (c) native/<arch> layout
        };

        for (Path candidate : candidates) {
            // Paths are normalized and made absolute before recording, so the report and the
            // returned libraryPath never hold relative or ".." segments.
            Path normalized = candidate.normalize().toAbsolutePath();
            probed.add(normalized);
            // A directory or a missing path is skipped silently; only a regular file counts as a
            // hit.
            if (Files.isRegularFile(normalized)) {
                return normalized;
            }
        }
        return null;
    }

    /** Binds the native function interface to the given library file. */
    private static LoadedNative bind(Path libraryFile) {
        try {
            // JNA receives the full path rather than a bare library name, so system search paths
            // are not consulted for the library itself. A failure to resolve its dependencies
            // surfaces as UnsatisfiedLinkError.
            SimpleLPRNative functions = Native.load(libraryFile.toString(), SimpleLPRNative.class);
            return new LoadedNative(functions, libraryFile);
        } catch (UnsatisfiedLinkError ule) {
            throw new IllegalStateException(couldNotLoadMessage(libraryFile), ule);
        }
    }

    private static String notFoundMessage(List<NativeLibraryLocator> locators, List<Path> probed) {
        StringBuilder sb = new StringBuilder();
        sb.append(Platform.nativeLibraryFileName()).append(" not found. ")
                .append("Check that the contents of the SDK's 'runtimes' folder are accessible, or point the wrapper ")
                .append("at them explicitly with SimpleLPR.setup(params, nativeFolderPath), ")
                .append("the '").append(NativeLibraryLocator.SystemPropertyOrEnv.SYSTEM_PROPERTY).append("' system property, ")
                .append("or the '").append(NativeLibraryLocator.SystemPropertyOrEnv.ENV_VARIABLE).append("' environment variable. ")
                .append("When resolving from Maven Central without an SDK installation, add the natives artifact ")
                .append("for this platform to the classpath: ")
                .append("com.evlarel:simplelpr:<version>:natives-").append(Platform.runtimeId()).append(".\n");

        sb.append("Location strategies tried:\n");
        for (NativeLibraryLocator locator : locators) {
            sb.append("  - ").append(locator.describe()).append('\n');
        }

        sb.append("Locations probed:\n");
        for (Path path : probed) {
            sb.append("  - ").append(path).append('\n');
        }
        return sb.toString();
    }

    private static String couldNotLoadMessage(Path libraryFile) {
        // The hint depends only on the detected OS, not on the reason the link failed.
        if (Platform.os() == Platform.OS.WINDOWS) {
            return "Unable to load " + libraryFile + ". "
                    + "Verify that the Visual C++ 2022 redistributable runtime for x64 is installed on your system.";
        }
        return "Unable to load " + libraryFile + ". "
                + "Verify that its dependencies are present next to it (the full contents of the SDK's "
                + "'runtimes/" + Platform.runtimeId() + "/native' folder, including the 'dependencies' subfolder).";
    }
}
