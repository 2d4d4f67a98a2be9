package com.evlarel.simplelpr.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * How the wrapper finds {@code libSimpleLPR3}.
 *
 * <p>Every locator yields candidate base folders which the orchestrator ({@link NativeLibraryLoader}, see
 * there for the probed layouts) probes for the library; the first match wins.
 */
public interface NativeLibraryLocator {

    /** Candidate base folders to probe for the native library, in order. */
    List<Path> candidateFolders();

    /** One-line, human-readable description of this strategy (used in the diagnostic report). */
    String describe();

    /** An explicit native folder path passed to {@code setup} -- the consumer's instruction. */
    final class ExplicitFolder implements NativeLibraryLocator {

        private final Path folder;

        public ExplicitFolder(Path folder) {
            this.folder = folder;
        }

        @Override
        public List<Path> candidateFolders() {
            return Collections.singletonList(folder);
        }

        @Override
        public String describe() {
            return "explicit native folder path (" + folder + ")";
        }
    }

    /** The system property {@code simplelpr.native.path} or the environment variable
     *  {@code SIMPLELPR_NATIVE_PATH} (the system property is probed before the environment variable). */
    final class SystemPropertyOrEnv implements NativeLibraryLocator {

        /** System property holding the native folder path. */
        public static final String SYSTEM_PROPERTY = "simplelpr.native.path";
        /** Environment variable holding the native folder path. */
        public static final String ENV_VARIABLE = "SIMPLELPR_NATIVE_PATH";

        @Override
        public List<Path> candidateFolders() {
            List<Path> result = new ArrayList<>();
            // The property is added before the environment variable, so it is probed first. When
            // both are set, both folders are candidates.
            String fromProperty = System.getProperty(SYSTEM_PROPERTY);
            // An unset or empty value yields no candidate, so an empty variable cannot turn into a
            // path relative to the working directory.
            if (fromProperty != null && !fromProperty.isEmpty()) {
                result.add(Paths.get(fromProperty));
            }
            String fromEnv = System.getenv(ENV_VARIABLE);
            if (fromEnv != null && !fromEnv.isEmpty()) {
                result.add(Paths.get(fromEnv));
            }
            return result;
        }

        @Override
        public String describe() {
            return "system property '" + SYSTEM_PROPERTY + "' / environment variable '" + ENV_VARIABLE + "'";
        }
    }

    /** Folders derived from the wrapper jar's location and the working directory. */
    final class RelativeProbe implements NativeLibraryLocator {

        /** Folder roots relative to the anchor; the leading {@code ./} is stripped before resolving. */
        private static final String[] TEMPLATES = {".", "./../../bin", "./../../../bin", "./../../lib",
                "./../../../lib"};

        @Override
        public List<Path> candidateFolders() {
            // The set keeps insertion order and drops duplicates, so jar-relative folders come
            // first. Folders that the working directory maps to again, for example when both
            // anchors coincide, are probed only once.
            LinkedHashSet<Path> result = new LinkedHashSet<>();
            addTemplates(result, anchorFolder());
            addTemplates(result, workingDirectory());
            return new ArrayList<>(result);
        }

        private static void addTemplates(LinkedHashSet<Path> result, Path anchor) {
            if (anchor == null) {
                return;
            }
            for (String template : TEMPLATES) {
                // Each template loses its leading "./" and "." becomes the empty string. For
                // example, "./../../bin" turns into "../../bin", which normalizes to the anchor's
                // grandparent's bin folder.
                String relative = template.equals(".") ? "" : template.substring(2);
                result.add(anchor.resolve(relative).normalize());
            }
        }

        @Override
        public String describe() {
            return "folders relative to the wrapper location (" + anchorFolder() + ")"
                    + " and to the working directory (" + workingDirectory() + ")";
        }

        /** The normalized {@code user.dir} folder, or {@code null} when it is not set. */
        static Path workingDirectory() {
            String userDir = System.getProperty("user.dir");
            return userDir != null ? Paths.get(userDir).normalize() : null;
        }

        /** The folder containing the wrapper jar, or -- when running from classes -- the classes folder;
         *  falls back to the working directory. */
        static Path anchorFolder() {
            try {
                ProtectionDomain domain = NativeLibraryLocator.class.getProtectionDomain();
                CodeSource codeSource = domain.getCodeSource();
                if (codeSource != null && codeSource.getLocation() != null) {
                    URI uri = codeSource.getLocation().toURI();
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        Path location = Paths.get(uri);
                        // When the code source is a jar file, its containing folder is used; when
                        // it is a classes directory, that directory itself is used.
                        return Files.isRegularFile(location) ? location.getParent() : location;
                    }
                }
            } catch (Exception ignored) {
                // fall back to the working directory
            }
            String userDir = System.getProperty("user.dir");
            // Unlike workingDirectory(), this fallback is not normalized; addTemplates normalizes
            // each resolved entry afterward.
            return userDir != null ? Paths.get(userDir) : null;
        }
    }

    /** Extracts the classpath {@code natives/<rid>/} resources (natives artifact on Maven Central) to a
     *  local cache folder and exposes that folder. */
    final class ResourceExtraction implements NativeLibraryLocator {

        /** System property overriding the cache base folder (default: {@code ~/.cache/simplelpr}). */
        public static final String CACHE_DIR_PROPERTY = "simplelpr.cache.dir";

        private static final String MARKER_FILE = ".complete";

        private final ClassLoader classLoader;

        /** Last extraction error (for the diagnostic report only). */
        private volatile IOException lastError;

        public ResourceExtraction() {
            this(ResourceExtraction.class.getClassLoader());
        }

        ResourceExtraction(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        /** Classpath resource folder of this platform inside a natives artifact, e.g.
         *  {@code natives/linux-x64/}. */
        static String resourcePrefix() {
            return "natives/" + Platform.runtimeId() + "/";
        }

        @Override
        public List<Path> candidateFolders() {
            URL libraryResource = classLoader.getResource(resourcePrefix() + Platform.nativeLibraryFileName());
            // A missing library resource means no natives artifact for this platform is present,
            // so the locator contributes nothing and nothing is extracted.
            if (libraryResource == null) {
                return Collections.emptyList();
            }
            try {
                Path folder = ensureExtracted(libraryResource);
                lastError = null;
                return Collections.singletonList(folder);
            } catch (IOException ioe) {
                lastError = ioe;
                return Collections.emptyList();
            }
        }

        /**
         * Extracts the platform resources next to the library into the local cache folder, unless a marker
         * file shows an earlier complete extraction; extraction goes to a temporary folder that is then
         * moved atomically into place, so concurrent processes do not see partial results.
         */
        private Path ensureExtracted(URL libraryResource) throws IOException {
            Path target = cacheFolder();
            // The marker is written last inside the temp folder, so its presence means a finished
            // extraction. A folder without it is re-extracted.
            if (Files.isRegularFile(target.resolve(MARKER_FILE))) {
                return target;
            }

            Files.createDirectories(target.getParent());
            // The temp folder is created beside the target on the same parent, which is what
            // allows the move into place to be atomic.
            Path temp = Files.createTempDirectory(target.getParent(), target.getFileName() + ".tmp-");
            try {
                extractTree(libraryResource, temp);
                Files.write(temp.resolve(MARKER_FILE), new byte[0]);
                try {
                    // If the target already exists, the move fails; it is then accepted only when
                    // another process's marker is present.
                    Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException moveFailed) {
                    // A concurrent process may have completed the extraction first: accept it if present.
                    if (!Files.isRegularFile(target.resolve(MARKER_FILE))) {
                        throw moveFailed;
                    }
                }
                return target;
            } finally {
                // This runs after a successful move too. By then temp no longer exists and the
                // cleanup returns immediately; otherwise it removes the leftover copy.
                deleteRecursively(temp);
            }
        }

        /** Copies the whole {@code natives/<rid>/} tree next to the library into the target folder. */
        private void extractTree(URL libraryResource, Path into) throws IOException {
            String prefix = resourcePrefix();
            if ("jar".equals(libraryResource.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) libraryResource.openConnection();
                // Caches are disabled so that closing this JarFile does not close a cached
                // instance still used by the class loader.
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        // Only files under this platform's prefix are copied, with their paths
                        // relative to the prefix. For example,
                        // "natives/linux-x64/dependencies/x.so" becomes "dependencies/x.so".
                        if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                            continue;
                        }
                        Path out = resolveSafely(into, entry.getName().substring(prefix.length()));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = jar.getInputStream(entry)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            } else if ("file".equals(libraryResource.getProtocol())) {
                // Exploded classpath (e.g. when run from an IDE): copy the natives folder as is.
                Path sourceDir;
                try {
                    sourceDir = Paths.get(libraryResource.toURI()).getParent();
                } catch (URISyntaxException urise) {
                    throw new IOException("unresolvable natives resource URL: " + libraryResource, urise);
                }
                try (Stream<Path> walk = Files.walk(sourceDir)) {
                    for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                        Path source = it.next();
                        if (Files.isDirectory(source)) {
                            continue;
                        }
                        // Separators are converted to '/' so that names follow the same form as
                        // jar entries.
                        Path out = resolveSafely(into, sourceDir.relativize(source).toString().replace('\\', '/'));
                        Files.createDirectories(out.getParent());
                        Files.copy(source, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } else {
                throw new IOException("unsupported natives resource URL: " + libraryResource);
            }
        }

        private static Path resolveSafely(Path root, String relativeName) throws IOException {
            Path resolved = root.resolve(relativeName).normalize();
            // The path is checked after normalization, so an entry containing ".." that climbs out
            // of root is rejected instead of being written outside it.
            if (!resolved.startsWith(root.normalize())) {
                throw new IOException("natives entry escapes the extraction folder: " + relativeName);
            }
            return resolved;
        }

        /** Cache folder: {@code ~/.cache/simplelpr/<wrapper-version>/<rid>/} (override: {@value
         *  #CACHE_DIR_PROPERTY}). */
        static Path cacheFolder() {
            String override = System.getProperty(CACHE_DIR_PROPERTY);
            Path root = (override != null && !override.isEmpty()) ? Paths.get(override)
                    : Paths.get(System.getProperty("user.home"), ".cache", "simplelpr");
            // The version and runtime id are part of the path, so different wrapper versions and
            // platforms never share an extraction.
            return root.resolve(wrapperVersion()).resolve(Platform.runtimeId());
        }

        static String wrapperVersion() {
            String version = ResourceExtraction.class.getPackage().getImplementationVersion();
            // Without a manifest Implementation-Version, for example when running from classes,
            // all builds share the "dev" folder.
            return (version != null && !version.isEmpty()) ? version : "dev";
        }

        private static void deleteRecursively(Path folder) {
            if (!Files.exists(folder)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(folder)) {
                // Reverse order puts children before their parents, so each directory is already
                // empty when it gets deleted.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException ignored) {
                        // best-effort cleanup of a temporary folder
                    }
                });
            } catch (IOException ignored) {
                // best-effort cleanup of a temporary folder
            }
        }

        @Override
        public String describe() {
            String state;
            // The resource is looked up again here, so the reported state reflects the classpath
            // at report time.
            if (classLoader.getResource(resourcePrefix() + Platform.nativeLibraryFileName()) == null) {
                state = "no '" + resourcePrefix() + "' resources on the classpath";
            } else if (lastError != null) {
                state = "extraction to '" + cacheFolder() + "' failed: " + lastError.getMessage();
            } else {
                state = "extracts to '" + cacheFolder() + "'";
            }
            return "classpath natives (" + state + ")";
        }
    }
}
