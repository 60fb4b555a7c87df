/*
 * A two-mode build helper that picks its mode from the first argument and reads AAR paths from a
 * list file. "classes" unpacks each AAR's classes.jar and libs jars into one directory, rewriting
 * android.support names to androidx in the class files of AARs whose path has no /androidx/
 * folder, and a stamp file skips the work when the AAR list is unchanged. "res" copies each AAR's
 * res folders, with their XML rewritten so aapt 1 takes it, links them all with the app's
 * resources in one aapt run, then writes an R class for each library package from that run's R.txt
 * values. It ends by writing a test config file that points at the manifest and the linked
 * resource package.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by exec-maven-plugin with the JDK's single-file launcher (nothing compiles it first).
 *   classes AARS OUT          unzips each AAR's classes.jar and libs/*.jar into OUT (support names rewritten to androidx)
 *   res AARS DIR              links src/main/res with the AARs' res by Debian's aapt, writes R classes and test config
 */
public class AarTool {
    /**
     * The same file gives the attribute names that rewriteXml keeps and is the -I include of the
     * link, so the filtering matches what aapt will accept.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // A missing first argument throws ArrayIndexOutOfBoundsException, and an unknown mode
        // throws IllegalArgumentException naming it.
        switch (args[0]) {
            case "classes": classes(aars(args[1]), Paths.get(args[2])); break;
            case "res": res(aars(args[1]), Paths.get(args[2])); break;
            default: throw new IllegalArgumentException(args[0]);
        }
    }

    static List<Path> aars(String listFile) throws IOException {
        // The list holds paths joined by the platform separator, for example "a.aar:b.aar" on
        // Unix, which gives two paths in that order; trim drops a trailing newline and empty
        // pieces are skipped.
        String text = new String(Files.readAllBytes(Paths.get(listFile)), StandardCharsets.UTF_8).trim();
        List<Path> list = new ArrayList<>();
        for (String p : text.split(File.pathSeparator)) if (!p.isEmpty()) list.add(Paths.get(p));
        return list;
    }

    // ---------------------------------------------------------------- sources
    static void deleteTree(Path dir) throws IOException {
        // A missing directory is a no-op.
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every path after its parent's position, so children are deleted
            // first and each directory is empty when its turn comes.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    // ---------------------------------------------------------------- classes
    /** android.support names met in the old AARs (sticky headers, crop, VK sdk, smooth progress bar) and their androidx names. */
    static final String[][] SUPPORT = {
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
            {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
            {"android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"},
            {"android/support/v7/widget/StaggeredGridLayoutManager", "androidx/recyclerview/widget/StaggeredGridLayoutManager"},
            {"android/support/v7/widget/OrientationHelper", "androidx/recyclerview/widget/OrientationHelper"},
            {"android/support/v7/widget/", "androidx/appcompat/widget/"},
            {"android/support/v7/app/", "androidx/appcompat/app/"},
            {"android/support/v4/app/DialogFragment", "androidx/fragment/app/DialogFragment"},
            {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
            {"android/support/v4/app/", "androidx/core/app/"},
            {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
            {"android/support/v4/content/", "androidx/core/content/"},
            {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
            {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/v4/util/LongSparseArray", "androidx/collection/LongSparseArray"},
            {"android/support/v4/util/ArrayMap", "androidx/collection/ArrayMap"},
            {"android/support/v4/util/", "androidx/core/util/"},
            {"android/support/v4/graphics/", "androidx/core/graphics/"},
            {"android/support/v4/widget/", "androidx/core/widget/"},
            {"android/support/annotation/", "androidx/annotation/"},
    };

    static void classes(List<Path> aars, Path out) throws IOException {
        Files.createDirectories(out);
        Path stamp = out.resolve(".aars-stamp");
        // The key is the list's toString, such as "[a.aar, b.aar]", so a change in paths or their
        // order forces a full unpack.
        String key = aars.toString();
        if (Files.exists(stamp) && new String(Files.readAllBytes(stamp), StandardCharsets.UTF_8).equals(key)) return;
        for (Path aar : aars) {
            // Backslashes are turned into slashes so the /androidx/ test also works on Windows
            // paths; those AARs are copied without renaming.
            boolean rewrite = !aar.toString().replace('\\', '/').contains("/androidx/");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Only classes.jar and .jar entries anywhere under libs/ are unpacked; the
                    // other entries of the AAR are ignored.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                        try (InputStream in = zip.getInputStream(e)) {
                            unjar(in, out, rewrite);
                        }
                }
            }
        }
        // The stamp is written only after every AAR is unpacked, so a failure midway leaves no
        // stamp and the next run starts over.
        Files.write(stamp, key.getBytes(StandardCharsets.UTF_8));
    }

    static void unjar(InputStream in, Path out, boolean rewrite) throws IOException {
        // The stream is not closed here; the caller's try closes the entry stream it wraps.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            Path target = out.resolve(e.getName());
            Files.createDirectories(target.getParent());
            byte[] data = jar.readAllBytes();
            // Files.write truncates by default, so a class that appears in two jars keeps the last
            // one unpacked; non-class files are copied unchanged.
            if (rewrite && e.getName().endsWith(".class")) data = rewriteClass(data);
            Files.write(target, data);
        }
    }

    static String support(String s) {
        // This fast path returns the string untouched when it has neither the slash nor the dot
        // form of the support prefix.
        if (!s.contains("android/support/") && !s.contains("android.support.")) return s;
        // Pairs apply in array order, so exact class names must come before package prefixes:
        // "android/support/v7/widget/RecyclerView" would otherwise be caught by the v7/widget
        // prefix and become androidx/appcompat/widget/RecyclerView. Each pair is applied in slash
        // form (internal names, descriptors) and in dot form.
        for (String[] m : SUPPORT) {
            s = s.replace(m[0], m[1]);
            s = s.replace(m[0].replace('/', '.'), m[1].replace('/', '.'));
        }
        return s;
    }

    /** Rewrites the CONSTANT_Utf8 entries (class names, descriptors, signatures) of a class file. */
    static byte[] rewriteClass(byte[] data) throws IOException {
        // Magic, minor version and major version are copied first, then the constant pool count;
        // pool entries are numbered from 1 to count-1.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 256);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Every entry other than a Utf8 is copied at its fixed size by tag, and an unknown tag
        // throws rather than writing a file with a misaligned pool.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                // readUTF and writeUTF use the class file's u2 length plus modified UTF-8, so a
                // renamed entry gets its new length written.
                case 1: out.writeUTF(support(in.readUTF())); break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                // Long and double entries take two pool slots, so the index skips one.
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                default: throw new IOException("constant tag " + tag);
            }
        }
        // What follows the pool refers to it only by index and those indexes are unchanged, so it
        // is copied byte for byte.
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- res
    static Set<String> frameworkAttrs() throws Exception {
        Set<String> attrs = new HashSet<>();
        // Each "android:attr/name" in aapt's dump of the framework adds name to the set;
        // rewriteXml drops android: attributes that are not in it.
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(run(false, "aapt", "dump", "resources", FRAMEWORK));
        while (m.find()) attrs.add(m.group(1));
        return attrs;
    }

    static String run(boolean inherit, String... cmd) throws Exception {
        // Stderr is merged into stdout; with inherit the output goes straight to the console and
        // "" is returned, otherwise it is captured for the caller and for the failure message.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (inherit) pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        Process p = pb.start();
        // The output is read before waitFor so a child that writes a lot does not block on a full
        // pipe.
        String text = inherit ? "" : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed\n" + text);
        return text;
    }

    static void res(List<Path> aars, Path dir) throws Exception {
        Path aarDir = dir.resolve("aars");
        // The whole output directory is rebuilt on every run, so res folders from AARs no longer
        // listed are not linked.
        deleteTree(dir);
        Files.createDirectories(aarDir);
        Set<String> attrs = frameworkAttrs();
        // -m with -J writes R sources into package folders, -f overwrites existing outputs, and
        // --auto-add-overlay lets the AAR overlays add resources the base does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK));
        if (Files.isDirectory(Paths.get("src/main/res"))) cmd.addAll(List.of("-S", "src/main/res"));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        // Keyed by package in sorted order; the set drops duplicate R.txt lines when two AARs
        // share a package.
        Map<String, Set<String>> librarySymbols = new TreeMap<>();
        int index = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // The three-digit index keeps folders apart when two AARs have the same file name, for
            // example 000-foo and 001-foo.
            Path to = aarDir.resolve(String.format("%03d-%s", index++, name));
            String pkg = null;
            List<String> symbols = new ArrayList<>();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                // Macros are collected in a first pass over all values files, so a reference is
                // expanded whatever the entry order in the zip.
                Map<String, String> macros = new HashMap<>();
                for (ZipEntry e : Collections.list(zip.entries()))
                    if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                        Matcher m = MACRO.matcher(read(zip, e));
                        while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    }
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        symbols.addAll(Arrays.asList(read(zip, e).split("\n")));
                    } else if (n.startsWith("res/") && keepFolder(n.split("/")[1])) {
                        Path target = to.resolve(n);
                        Files.createDirectories(target.getParent());
                        if (n.endsWith(".xml")) {
                            // Only folders such as "values" or "values-v21" get the values-only
                            // rewrites.
                            Files.write(target, rewriteXml(read(zip, e), n.split("/")[1].startsWith("values"), attrs, macros)
                                    .getBytes(StandardCharsets.UTF_8));
                        } else {
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, target);
                            }
                        }
                    }
                }
            }
            if (Files.isDirectory(to.resolve("res"))) cmd.addAll(List.of("-S", to.resolve("res").toString()));
            // A library R is written only when the AAR gave both a manifest package and a
            // non-empty R.txt.
            if (pkg != null && !symbols.isEmpty())
                librarySymbols.computeIfAbsent(pkg, k -> new LinkedHashSet<>()).addAll(symbols);
        }
        Path rDir = dir.resolve("r");
        Files.createDirectories(rDir);
        // --output-text-symbols writes R.txt into dir, which is read back below.
        cmd.addAll(List.of("-J", rDir.toString(), "--output-text-symbols", dir.toString(),
                "-F", dir.resolve("resources.ap_").toString()));
        run(true, cmd.toArray(new String[0]));

        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(dir.resolve("R.txt"))) {
            // A line "int drawable icon 0x7f020001" maps "drawable icon" to "0x7f020001"; the
            // limit of 4 keeps an array value like "{ 0x7f010000, 0x7f010001 }" whole.
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[3]);
        }
        // No library R is written for net.garnetix, the package the test config names as the app's
        // own.
        librarySymbols.remove("net.garnetix");
        for (Map.Entry<String, Set<String>> lib : librarySymbols.entrySet())
            writeLibraryR(lib.getKey(), lib.getValue(), values, rDir);

        Path config = dir.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The paths here and the relative src/main paths given to aapt both assume the working
        // directory is the module folder.
        String root = Paths.get("").toAbsolutePath().toString();
        Files.write(config, ("android_merged_manifest=" + root + "/src/main/AndroidManifest.xml\n"
                + "android_resource_apk=" + dir.toAbsolutePath().resolve("resources.ap_") + "\n"
                + "android_custom_package=net.garnetix\n").getBytes(StandardCharsets.UTF_8));
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** framework-res is API 29: folders for a later API are left out. */
    static boolean keepFolder(String folder) {
        // Examples: "drawable-v21" is kept, "values-night-v31" is dropped, and "layout" with no -v
        // qualifier is kept.
        Matcher m = Pattern.compile("-v(\\d+)").matcher(folder);
        return !m.find() || Integer.parseInt(m.group(1)) <= 29;
    }

    /** Rewrites aapt2-only syntax so that aapt 1 takes it (see BUILD.md). */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    static String rewriteXml(String xml, boolean values, Set<String> attrs, Map<String, String> macros) {
        // Each pass expands every known macro once, so a macro whose value names another macro
        // resolves over up to three passes. A reference is replaced only where followed by '<' or
        // '"', so "@macro/foo" never matches the start of "@macro/foobar".
        for (int i = 0; i < 3 && xml.contains("@macro/"); i++)
            for (Map.Entry<String, String> macro : macros.entrySet())
                xml = xml.replace("@macro/" + macro.getKey() + "<", macro.getValue() + "<")
                        .replace("@macro/" + macro.getKey() + "\"", macro.getValue() + "\"");
        // Example: <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
        // name="w">50%</item>, and <id name="x"/> becomes <item type="id" name="x"/>.
        if (values) {
            xml = MACRO.matcher(xml).replaceAll("");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\">[^<]*</id>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // Declared android: attrs are reduced to a bare reference when the framework has them
            // and removed otherwise; style items naming an unknown android: attribute are removed
            // whole.
            xml = replace(xml, Pattern.compile("<attr\\s[^>]*?name=\"android:(\\w+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL),
                    r -> attrs.contains(r.group(1)) ? "<attr name=\"android:" + r.group(1) + "\"/>" : "");
            xml = replace(xml, Pattern.compile("<item name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL),
                    r -> attrs.contains(r.group(1)) ? r.group() : "");
        }
        // This runs on every XML file; the space before the attribute is dropped with it, and
        // xmlns:android is untouched because "xmlns:" stands between the space and "android:".
        xml = replace(xml, Pattern.compile("\\s(android:(\\w+))=\"[^\"]*\""),
                r -> attrs.contains(r.group(2)) ? r.group() : "");
        // Every quoted value that starts with @id/ becomes @+id/, so an id that is referenced but
        // never declared is still created.
        return xml.replace("\"@id/", "\"@+id/");
    }

    static String replace(String text, Pattern p, java.util.function.Function<MatchResult, String> f) {
        Matcher m = p.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m.toMatchResult())));
        m.appendTail(sb);
        return sb.toString();
    }

    /** A library's R: its own symbols (its R.txt), with the values the app's link gave them. */
    static void writeLibraryR(String pkg, Set<String> symbols, Map<String, String> values, Path rDir) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        for (String line : symbols) {
            String[] p = line.trim().split(" ", 4);
            // Lines with fewer than three parts are skipped, and a repeated type and name keeps
            // only its first line.
            if (p.length < 3 || !seen.add(p[1] + " " + p[2])) continue;
            boolean array = p[0].equals("int[]");
            String value = values.get(p[1] + " " + p[2]);
            // When the exact name is missing, a name such as "Foo_android_text" is looked up again
            // as "Foo_text".
            if (value == null && p[2].contains("_android_"))
                value = values.get(p[1] + " " + p[2].replace("_android_", "_"));
            // Symbols the link did not produce still get a value, so the R class compiles.
            if (value == null) value = array ? "{ }" : "0";
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("        public static ").append(p[0]).append(' ').append(p[2]).append(" = ")
                    .append(value).append(";\n");
        }
        // Types come out sorted by name because of the TreeMap, each as a nested class, and the
        // file goes under rDir beside the R that aapt wrote.
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet())
            java.append("    public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("    }\n");
        java.append("}\n");
        Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.write(file, java.toString().getBytes(StandardCharsets.UTF_8));
    }
}
