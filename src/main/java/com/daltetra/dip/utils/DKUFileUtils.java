/*
 * File system helpers around the server's folders: paths kept within a base folder, folder
 * creation, recursive delete and copy, numbered entries and zip extraction. getWithin is the gate
 * that unzipInputStream passes every entry through, so no entry escapes the target folder.
 */
package com.daltetra.dip.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** File helpers. */
public class DKUFileUtils {
    /**
     * The file at base/chunk1/chunk2/..., which must stay within base: a path that climbs out of
     * it with ".." or an absolute chunk throws IllegalArgumentException. Links are not followed.
     */
    public static File getWithin(File base, String... chunks) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path p = basePath;
        for (String chunk : chunks) {
            p = p.resolve(chunk);
        }
        // Normalizing removes "." and ".." as text only; links inside base are not resolved. With
        // base /h, chunks "a" and "../../etc" give /etc and fail.
        p = p.normalize();
        // Path.startsWith compares whole name elements, so /home2/x is not inside /home; an
        // absolute chunk replaces the path in resolve and is caught here.
        if (!p.startsWith(basePath)) {
            throw new IllegalArgumentException("Path " + String.join("/", chunks) + " is not within " + base);
        }
        return p.toFile();
    }

    /** Like getWithin, after following the links that lead to base. */
    public static File getWithinFollowLink(File base, String name) throws IOException {
        // toRealPath resolves links and throws an IOException when base does not exist.
        return getWithin(base.toPath().toRealPath().toFile(), name);
    }

    public static void mkdirs(File dir) throws IOException {
        // The second isDirectory covers the folder being created by someone else between the first
        // check and mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Failed to create folder " + dir.getAbsolutePath());
        }
    }

    public static void mkdirsParent(File f) throws IOException {
        mkdirs(f.getAbsoluteFile().getParentFile());
    }

    public static void createIfNotExists(File f) throws IOException {
        if (!f.exists()) {
            f.createNewFile();
        }
    }

    /** Deletes a file, or a folder with its content. Links are deleted, not followed. */
    public static void forceDelete(File f) throws IOException {
        Path p = f.toPath();
        // NOFOLLOW_LINKS makes a dangling link count as existing, so it can still be deleted.
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileNotFoundException("File does not exist: " + f.getAbsolutePath());
        }
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> walk = Files.walk(p)) {
                // Reverse order puts each child before its parent, so every folder is empty when
                // it is deleted.
                for (Path child : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(child);
                }
            }
        } else {
            Files.delete(p);
        }
    }

    /** Makes link point to target, replacing what link was. */
    public static void forceCreateSymbolicLink(Path link, Path target) throws IOException {
        // isSymbolicLink is checked too because exists follows links and is false for a dangling
        // one.
        if (Files.isSymbolicLink(link) || Files.exists(link)) {
            forceDelete(link.toFile());
        }
        Files.createSymbolicLink(link, target);
    }

    /** Copies the tree under from to to. */
    public static void copyDir(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Resolving the relative part as a string works even when from and to belong to
                // different file system providers.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Without copy options, an existing target file makes Files.copy throw
                    // FileAlreadyExistsException.
                    Files.copy(p, target);
                }
            }
        }
    }

    /** The highest N among the entries of dir named prefix + N; -1 when there is none. */
    public static long highestFileNumber(File dir, String prefix) {
        long highest = -1;
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                // Example: prefix "gen-" with entries gen-3, gen-12 and gen-x gives 12; gen-x
                // fails to parse and is skipped. A missing dir lists as null and gives -1.
                if (name.startsWith(prefix) && name.length() > prefix.length()) {
                    try {
                        highest = Math.max(highest, Long.parseLong(name.substring(prefix.length())));
                    } catch (NumberFormatException e) {
                        // not a numbered entry
                    }
                }
            }
        }
        return highest;
    }

    /** Extracts a zip stream into targetDir; entries that would land outside it are refused. */
    public static void unzipInputStream(File targetDir, InputStream is) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Each entry name goes through getWithin, so a name such as "../x" throws before
                // anything is written.
                File out = getWithin(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    mkdirs(out);
                } else {
                    mkdirsParent(out);
                    // The copy reads only up to the end of the current entry; an existing file is
                    // overwritten.
                    Files.copy(zis, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
