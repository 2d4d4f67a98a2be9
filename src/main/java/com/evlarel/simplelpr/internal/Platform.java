package com.evlarel.simplelpr.internal;

/**
 * Internal. Operating system and architecture detection for the native library name and folder layout.
 * The runtime identifier ({@code win-x64}, {@code linux-x64}, {@code linux-arm64}) names the per-platform folders of the SDK
 * (and of the wrapper's natives resources / cache).
 */
public final class Platform {

    public enum OS { WINDOWS, LINUX }

    private static final OS OS_;
    private static final boolean ARM64_;

    static {
        // Detection runs once when the class initializes. An unsupported OS or architecture throws
        // there, so every use of Platform fails on such a system.
        String osName = System.getProperty("os.name", "");
        osName = osName.toLowerCase();
        if (osName.contains("windows")) {
            OS_ = OS.WINDOWS;
        } else if (osName.contains("linux")) {
            OS_ = OS.LINUX;
        } else {
            throw new UnsupportedOperationException(
                    "SimpleLPR for Java supports Windows and Linux only. Detected OS: " + osName);
        }

        String arch = System.getProperty("os.arch", "");
        arch = arch.toLowerCase();
        // Both "amd64" and "x86_64" are accepted because JVMs report the x64 architecture under
        // either name; arm64 is reported as "aarch64". Any other value, including 32-bit, is rejected.
        ARM64_ = arch.equals("aarch64");
        if (!ARM64_ && !arch.equals("amd64") && !arch.equals("x86_64")) {
            throw new UnsupportedOperationException(
                    "SimpleLPR for Java supports the x64 and arm64 architectures only. Detected architecture: "
                            + arch + ". Make sure you are running a 64-bit JVM.");
        }
    }
    
    private Platform() {}

    public static OS os() {
        return OS_;
    }

    /** Native library file name: {@code libSimpleLPR3.dll} on Windows, {@code libSimpleLPR3.so} on Linux. */
    public static String nativeLibraryFileName() {
        // This returns only the two forms below, since any OS other than Windows is Linux by the
        // time code reaches here.
        return (OS_ == OS.WINDOWS) ? "libSimpleLPR3.dll" : "libSimpleLPR3.so";
    }

    /** Runtime identifier of this platform: {@code win-x64}, {@code linux-x64}, {@code win-arm64} or {@code linux-arm64}. */
    public static String runtimeId() {
        return ((OS_ == OS.WINDOWS) ? "win" : "linux") + "-" + archFolder();
    }

    /** Architecture folder of the {@code native/<arch>} layout: {@code x64} or {@code arm64}. */
    public static String archFolder() {
        return ARM64_ ? "arm64" : "x64";
    }
}
