// Stand-in for net.minecraft.server.packs.resources.ResourceManager (Minecraft): lists and opens the files of the loaded packs; here the data/ (or assets/) folders of the class path.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Set<String> getNamespaces();

    /** The file from the top pack that has it. */
    Optional<Resource> getResource(ResourceLocation location);

    /** The file from every pack that has it, bottom pack first. */
    List<Resource> getResourceStack(ResourceLocation location);

    /**
     * Files under {@code <type>/<namespace>/<path>/} (any depth) whose id passes the filter, by id
     * ({@code namespace:path/rest.ext}), each from the top pack that has it.
     */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream open(ResourceLocation location) throws IOException {
        return getResourceOrThrow(location).open();
    }

    /**
     * A manager over the class path roots (directories and jars) that hold a {@code <type>}
     * folder, as the class loader lists them; the first one it finds is on top.
     */
    static ResourceManager ofClassPath(String type) {
        // Minecraft has nothing like this; its packs come from the pack repository. Each root is
        // inserted at index 0, so the root the class loader lists first is on top.
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = ResourceManager.class.getClassLoader().getResources(type);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("file")) {
                    roots.add(0, Path.of(url.toURI()).getParent());
                } else if (url.getProtocol().equals("jar")) {
                    String file = url.getPath();
                    roots.add(0, Path.of(new URI(file.substring(0, file.indexOf("!/")))));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new Roots(type, roots);
    }

    /** A manager over the given roots (directories and jars), later roots on top. */
    static ResourceManager ofRoots(String type, List<Path> roots) {
        return new Roots(type, roots);
    }

    /**
     * Packs that are class path roots: each root's {@code <type>/} folder (type is "data" for
     * server data, "assets" for client resources). The file list is read once, when made.
     */
    final class Roots implements ResourceManager {
        /** Per root (bottom first): id → opener. */
        private final List<Map<ResourceLocation, Resource>> packs = new ArrayList<>();

        /**
         * Every file is listed once, here. Minecraft's manager asks its packs on each lookup, but
         * here files added or removed later are never seen.
         */
        Roots(String type, List<Path> roots) {
            for (Path root : roots) {
                Map<ResourceLocation, Resource> files = new TreeMap<>(ResourceLocation::compareTo);
                try {
                    if (Files.isDirectory(root)) readDirectory(root, type, files);
                    else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) readJar(root, type, files);
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not list " + root, e);
                }
                if (!files.isEmpty()) packs.add(files);
            }
        }

        private static void readDirectory(Path root, String type, Map<ResourceLocation, Resource> out)
                throws IOException {
            Path base = root.resolve(type);
            if (!Files.isDirectory(base)) return;
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(Files::isRegularFile).forEach(file -> {
                    String rel = base.relativize(file).toString().replace(File.separatorChar, '/');
                    ResourceLocation id = idOf(rel);
                    if (id != null) out.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                });
            }
        }

        private static void readJar(Path jar, String type, Map<ResourceLocation, Resource> out) throws IOException {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory() || !name.startsWith(type + "/")) continue;
                    ResourceLocation id = idOf(name.substring(type.length() + 1));
                    if (id == null) continue;
                    out.put(id, new Resource(jar.getFileName().toString(), () -> {
                        // Each open reopens the jar and closes it when the stream closes, so no
                        // jar stays open between reads.
                        ZipFile z = new ZipFile(jar.toFile());
                        InputStream in = z.getInputStream(z.getEntry(name));
                        return new java.io.FilterInputStream(in) {
                            @Override
                            public void close() throws IOException {
                                super.close();
                                z.close();
                            }
                        };
                    }));
                }
            }
        }

        /** "ns/path/to/file.json" → ns:path/to/file.json (null when not a valid id). */
        private static ResourceLocation idOf(String relative) {
            int slash = relative.indexOf('/');
            if (slash <= 0) return null;
            return ResourceLocation.tryBuild(relative.substring(0, slash), relative.substring(slash + 1));
        }

        @Override
        public Set<String> getNamespaces() {
            Set<String> out = new TreeSet<>();
            for (Map<ResourceLocation, Resource> pack : packs) {
                for (ResourceLocation id : pack.keySet()) out.add(id.getNamespace());
            }
            return out;
        }

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            for (int i = packs.size() - 1; i >= 0; i--) {
                Resource r = packs.get(i).get(location);
                if (r != null) return Optional.of(r);
            }
            return Optional.empty();
        }

        @Override
        public List<Resource> getResourceStack(ResourceLocation location) {
            List<Resource> out = new ArrayList<>();
            for (Map<ResourceLocation, Resource> pack : packs) {
                Resource r = pack.get(location);
                if (r != null) out.add(r);
            }
            return out;
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> out = new TreeMap<>(ResourceLocation::compareTo);
            String prefix = path.endsWith("/") ? path : path + "/";
            for (Map<ResourceLocation, Resource> pack : packs) {
                pack.forEach((id, r) -> {
                    if (id.getPath().startsWith(prefix) && filter.test(id)) out.put(id, r);
                });
            }
            return out;
        }

        @Override
        public Map<ResourceLocation, List<Resource>> listResourceStacks(String path,
                Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, List<Resource>> out = new TreeMap<>(ResourceLocation::compareTo);
            String prefix = path.endsWith("/") ? path : path + "/";
            for (Map<ResourceLocation, Resource> pack : packs) {
                pack.forEach((id, r) -> {
                    if (id.getPath().startsWith(prefix) && filter.test(id)) {
                        out.computeIfAbsent(id, k -> new ArrayList<>()).add(r);
                    }
                });
            }
            return out;
        }
    }
}
