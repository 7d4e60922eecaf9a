// Build step run by pom.xml (exec-maven-plugin) before compiling: makes the Android libraries
// usable from Maven and compiles the app's resources with Debian's aapt (v1).
//   1. Each AAR copied to target/aar/ gives its classes.jar to target/classes (so they are on the
//      compile and test class paths) and its res/ to target/aar-res/<name>/, rewritten where aapt v1
//      refuses aapt2-era content (see ../shared/BUILD-NOTES.md).
//      Test-only AARs (target/aar-test/) give their classes.jar to target/test-classes.
//   2. aapt compiles src/main/res with the libraries' res/ against framework-res.apk, writing R for
//      the app and for every library (--extra-packages) into the compiled sources, and the resource
//      package that Robolectric loads (target/resources.ap_).
// Usage: java tools/PrepareAndroid.java <basedir> <target dir> <generated sources dir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * All work happens in one pass of main; the static helpers share no state, and each regex field is
 * reused on many files.
 */
public class PrepareAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Also takes the whitespace after a definition, so removing it leaves no blank gap; group 2
     * stops at the first '<', so only plain-text values count.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
    /**
     * Matches either a self-closing attr or one with a body (enum or flag children) up to its
     * first closing tag; group 1 is the attr's name.
     */
    static final Pattern ATTR_NAME = Pattern.compile("<attr[^>]*name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
    /**
     * "values-v31" gives 31 and "layout-v26-land" gives 26; a folder without "-v<digits>" followed
     * by '-' or the end does not match.
     */
    static final Pattern QUALIFIER_VERSION = Pattern.compile("-v(\\d+)(-|$)");
    static final Pattern MANIFEST_PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]), generated = Paths.get(args[2]);
        Path classes = target.resolve("classes"), aarRes = target.resolve("aar-res");
        // Only aar-res is cleared, so res/ folders from earlier runs never reach aapt; unzipped
        // classes simply overwrite what is already in target/classes.
        deleteTree(aarRes);
        Files.createDirectories(classes);
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        // A TreeSet sorts and deduplicates the packages, so the --extra-packages argument is the
        // same from run to run.
        Set<String> packages = new TreeSet<>();
        // Macros from every AAR are gathered before any rewriting, because a reference in one
        // library may name a macro defined in another; a name defined twice keeps the value from
        // the AAR that sorts later.
        Map<String, String> macros = new HashMap<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    if (n.equals("classes.jar")) {
                        unzip(zip.getInputStream(e), classes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = MANIFEST_PACKAGE.matcher(read(zip.getInputStream(e)));
                        // R classes are generated only for libraries that declare symbols.
                        if (m.find() && hasSymbols(zip)) packages.add(m.group(1));
                    } else if (n.startsWith("res/") && keepFolder(n.split("/")[1])) {
                        // substring(4) drops the "res/" prefix, so "res/values/values.xml" lands
                        // in aar-res/<name>/values/values.xml.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        if (n.endsWith(".xml") && n.startsWith("res/values")) {
                            Matcher m = MACRO.matcher(Files.readString(out));
                            while (m.find()) macros.put(m.group(1), m.group(2).trim());
                        }
                    }
                }
            }
            // An AAR with no kept resources adds no -S directory.
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        for (Path dir : resDirs.subList(1, resDirs.size())) rewrite(dir, macros);
        // Test-only AARs (androidx.test:monitor, which Robolectric needs) give only their classes.
        try (Stream<Path> s = Files.list(target.resolve("aar-test"))) {
            for (Path aar : s.collect(Collectors.toList())) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    // These go to test-classes only, so they are on the test class path but not
                    // the compile one.
                    unzip(zip.getInputStream(zip.getEntry("classes.jar")), target.resolve("test-classes"));
                }
            }
        }
        packages.remove("top.aldavo.app");

        Files.createDirectories(generated);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", generated.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        // Each -S directory is passed in the order of resDirs: the app's res/ first, then the
        // libraries in sorted AAR order.
        for (Path dir : resDirs) { cmd.add("-S"); cmd.add(dir.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit from aapt aborts this step with an exception; inheritIO lets its
        // messages show in the build output.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static boolean hasSymbols(ZipFile zip) throws IOException {
        ZipEntry r = zip.getEntry("R.txt");
        // getSize() is -1 when the size is unknown, which still counts as having symbols; only an
        // absent or empty R.txt returns false.
        return r != null && r.getSize() != 0;
    }

    /** Resource folders qualified -v30 and above are left out: framework-res.apk is API 29. */
    static boolean keepFolder(String folder) {
        Matcher m = QUALIFIER_VERSION.matcher(folder);
        // "values-v31" is dropped, "values-v29" and "drawable-night" are kept.
        return !m.find() || Integer.parseInt(m.group(1)) < 30;
    }

    static void rewrite(Path dir, Map<String, String> macros) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            // The original text is kept so that only files that changed are written back.
            String text = Files.readString(f), was = text;
            String folder = f.getParent().getFileName().toString();
            text = MACRO.matcher(text).replaceAll("");
            // Up to five passes resolve a macro whose value names another macro; an unknown name
            // is left as it stands, so its text keeps "@macro/" and the loop ends after the fifth
            // pass.
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                Matcher m = MACRO_REF.matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
                m.appendTail(sb);
                text = sb.toString();
            }
            // lStar attributes are stripped from files of every folder, not only from values.
            text = text.replaceAll("\\s(android|app):lStar=\"[^\"]*\"", "");
            if (folder.startsWith("values")) {
                // The shorthand <id name="x"/> becomes the equivalent <item type="id" name="x"/>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<item name=\"(android:|)lStar\">[^<]*</item>", "");
                // A percent dimen such as <dimen name="w">50%</dimen> becomes a fraction item with
                // the same name and value.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                Matcher m = STYLEABLE.matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(styleable(m.group())));
                m.appendTail(sb);
                text = sb.toString();
            } else if (folder.startsWith("layout")) {
                // References to @id/ become @+id/, so aapt creates any id that no values file
                // declares.
                text = text.replace("\"@id/", "\"@+id/");
            }
            if (!text.equals(was)) Files.writeString(f, text);
        }
    }

    /** android:lStar becomes a local attr; android: attrs lose their format; each attr stays once. */
    static String styleable(String block) {
        // The framework attr is replaced by a local attr of its own, android_lStar, of format
        // float.
        block = block.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        Set<String> seen = new HashSet<>();
        Matcher m = ATTR_NAME.matcher(block);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String attr = m.group();
            // Only the first attr of each name in the block is kept; later ones are replaced by
            // nothing.
            if (!seen.add(m.group(1))) attr = "";
            else if (m.group(1).startsWith("android:")) attr = attr.replaceAll("\\sformat=\"[^\"]*\"", "");
            m.appendReplacement(sb, Matcher.quoteReplacement(attr));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void unzip(InputStream jar, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Every jar's manifest is skipped; other entries with the same name as one from an
            // earlier jar replace it.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dest.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(InputStream in) throws IOException {
        // try (in) closes the stream the caller passed in.
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path's children before it, so every directory is empty by
            // the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
