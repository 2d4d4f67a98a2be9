/*
 * Tests native library discovery. `NativeLibraryLoader.load` is checked to find the library built
 * at `simplelpr.native.path` under three folder layouts of a given root, and to list every probed
 * path when none holds it. `NativeLibraryLocator.ResourceExtraction` is checked to copy the
 * platform's classpath natives into `<cache>/dev/<runtimeId>` and keep an extraction that has
 * already completed. The cache folder is set through a JVM-wide system property, so that test
 * restores the property's previous value when it ends.
 */
package com.evlarel.simplelpr.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

class NativeLibraryLocatorTest {

    private static final String LIB = Platform.nativeLibraryFileName();
    /**
     * Each test copies this built library, so the property must point to a folder that holds it.
     */
    private static final Path BUILT = Path.of(System.getProperty("simplelpr.native.path"), LIB);

    @Test
    void loadsFromEachFolderLayout(@TempDir Path base) throws Exception {
        // Each layout pairs by index with the root in `roots` that is handed to the loader.
        Path[] layouts = {
                base.resolve("plain"),
                base.resolve("sdk").resolve("runtimes").resolve(Platform.runtimeId()).resolve("native"),
                base.resolve("arch").resolve("native").resolve(Platform.archFolder())
        };
        Path[] roots = {base.resolve("plain"), base.resolve("sdk"), base.resolve("arch")};
        for (int i = 0; i < layouts.length; i++) {
            Files.createDirectories(layouts[i]);
            // Each layout is a separate folder, so the copy never meets an existing file.
            Path library = Files.copy(BUILT, layouts[i].resolve(LIB));
            NativeLibraryLoader.LoadedNative loaded = NativeLibraryLoader.load(roots[i]);
            // The absolute path of the copy shows the library was resolved from that root's
            // layout.
            assertEquals(library.toAbsolutePath(), loaded.libraryPath);
            // A call into the loaded library returning 6 shows its functions are bound.
            assertEquals(6, loaded.functions.SIMPLELPR_numSupportedCountries_get(null));
        }
    }

    @Test
    void notFoundReportListsEveryProbedPath(@TempDir Path empty) {
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> NativeLibraryLoader.load(empty));
        assertTrue(e.getMessage().contains("explicit native folder path (" + empty + ")"), e.getMessage());
        for (Path probed : List.of(empty.resolve(LIB),
                empty.resolve("runtimes/" + Platform.runtimeId() + "/native/" + LIB),
                empty.resolve("native/" + Platform.archFolder() + "/" + LIB))) {
            // Each probed path stands on its own line, after two spaces.
            assertTrue(e.getMessage().contains("  - " + probed + "\n"), e.getMessage());
        }
    }

    @Test
    void classpathNativesAreExtractedIntoTheCacheFolder(@TempDir Path work) throws Exception {
        String prefix = NativeLibraryLocator.ResourceExtraction.resourcePrefix();
        Path jar = work.resolve("natives.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Each entry holds its own name as content, so later reads show which source was
            // copied. The entry under another runtime's folder must not be extracted.
            for (String name : List.of(prefix + LIB, prefix + "dependencies/dep.so", "natives/other-rid/" + LIB)) {
                out.putNextEntry(new JarEntry(name));
                out.write(name.getBytes());
            }
        }
        // An exploded classes folder gives a second source, whose library holds "exploded".
        Path exploded = Files.createDirectories(work.resolve("classes").resolve(prefix));
        Files.writeString(exploded.resolve(LIB), "exploded");

        // Saved so the `finally` block can restore the JVM-wide property for other tests.
        String previous = System.getProperty(NativeLibraryLocator.ResourceExtraction.CACHE_DIR_PROPERTY);
        // A null parent makes each loader see only its own URL, not the test classpath.
        try (URLClassLoader fromJar = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null);
             URLClassLoader fromFolder = new URLClassLoader(new URL[] {work.resolve("classes").toUri().toURL()}, null)) {
            System.setProperty(NativeLibraryLocator.ResourceExtraction.CACHE_DIR_PROPERTY, work.resolve("jar-cache").toString());
            Path target = work.resolve("jar-cache").resolve("dev").resolve(Platform.runtimeId());
            // Calling candidateFolders does the extraction and returns the single target folder.
            assertEquals(List.of(target), new NativeLibraryLocator.ResourceExtraction(fromJar).candidateFolders());
            assertEquals(prefix + LIB, Files.readString(target.resolve(LIB)));
            assertEquals(prefix + "dependencies/dep.so", Files.readString(target.resolve("dependencies/dep.so")));
            assertFalse(Files.exists(target.resolve("other-rid")));
            // A completed extraction is kept: another classpath's natives are not copied over it.
            assertEquals(List.of(target), new NativeLibraryLocator.ResourceExtraction(fromFolder).candidateFolders());
            assertEquals(prefix + LIB, Files.readString(target.resolve(LIB)));

            // A fresh cache folder, so the folder classpath is extracted instead of reusing the
            // jar's copy.
            System.setProperty(NativeLibraryLocator.ResourceExtraction.CACHE_DIR_PROPERTY, work.resolve("folder-cache").toString());
            Path folderTarget = work.resolve("folder-cache").resolve("dev").resolve(Platform.runtimeId());
            assertEquals(List.of(folderTarget), new NativeLibraryLocator.ResourceExtraction(fromFolder).candidateFolders());
            assertEquals("exploded", Files.readString(folderTarget.resolve(LIB)));

            // A cache folder given with a redundant "." is extracted into all the same.
            System.setProperty(NativeLibraryLocator.ResourceExtraction.CACHE_DIR_PROPERTY, work.resolve(".").resolve("dot-cache").toString());
            // Only the count and the extracted content are checked, not the returned path itself.
            List<Path> dotted = new NativeLibraryLocator.ResourceExtraction(fromJar).candidateFolders();
            assertEquals(1, dotted.size());
            assertEquals(prefix + LIB, Files.readString(dotted.get(0).resolve(LIB)));
        } finally {
            if (previous == null) {
                System.clearProperty(NativeLibraryLocator.ResourceExtraction.CACHE_DIR_PROPERTY);
            } else {
                System.setProperty(NativeLibraryLocator.ResourceExtraction.CACHE_DIR_PROPERTY, previous);
            }
        }
    }
}
