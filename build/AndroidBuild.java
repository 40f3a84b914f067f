/*
 * Turns the AARs copied under target/aars and the app's res into what the compiler and Robolectric
 * need. main runs every step in a fixed order: a timestamp check against all inputs, then
 * unpacking each AAR and patching its res, one aapt package run, library R classes, BuildConfig,
 * the test config, and last the stamp. writeLibraryRs must follow aapt, because it reads the R.txt
 * that aapt writes to target as well as each unpacked AAR's own R.txt. Every path is relative, so
 * the script must run from the project root.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by antrun in generate-sources, with the JDK's source
 * launcher): unpacks the AARs that maven-dependency-plugin copied to target/aars, patches their
 * res for Debian's aapt, compiles the app's res with them into target/resources.ap_, writes R for
 * the app and for each library package, BuildConfig, the libraries' classes into target/classes
 * (test-only ones into target/test-classes) and Robolectric's test_config.properties.
 * Argument: the framework-res.apk that aapt links against.
 */
public class AndroidBuild {
    /**
     * Relative to the working directory, like every other path built here.
     */
    static final Path TARGET = Paths.get("target");
    static final String PACKAGE = "com.zenlenor.mostaza";

    public static void main(String[] args) throws Exception {
        // The framework-res.apk path is required; with no argument this line throws before any
        // check runs.
        Path framework = Paths.get(args[0]);
        if (!Files.exists(framework) || !onPath("aapt")) {
            System.err.println("aapt or " + framework + " is missing: apt-get install aapt android-framework-res");
            System.exit(1);
        }
        List<Path> mainAars = list(TARGET.resolve("aars/main"), ".aar");
        List<Path> testAars = list(TARGET.resolve("aars/test"), ".aar");
        Path stamp = TARGET.resolve("android.stamp");
        // The script itself counts as an input, so editing it makes the next build redo
        // everything.
        List<Path> inputs = new ArrayList<>(List.of(Paths.get("pom.xml"), Paths.get("src/main/AndroidManifest.xml"),
                Paths.get("build/AndroidBuild.java")));
        inputs.addAll(mainAars);
        inputs.addAll(testAars);
        // Files.walk also yields the folders themselves, and it throws if a folder is missing, so
        // both folders must exist.
        for (String dir : new String[]{"src/main/res", "src/main/assets"}) {
            try (Stream<Path> files = Files.walk(Paths.get(dir))) { files.forEach(inputs::add); }
        }
        // A fresh stamp is not enough on its own: if target/classes lost the unpacked library
        // classes, the whole step runs again.
        if (Files.exists(stamp) && upToDate(stamp, inputs) && Files.exists(TARGET.resolve("classes/androidx"))) {
            return;
        }

        Path unpacked = TARGET.resolve("aar");
        List<Path> resDirs = new ArrayList<>();
        Map<Path, String> packages = new TreeMap<>();
        for (Path aar : mainAars) {
            // Each AAR gets its own folder named after the file, e.g. aars/main/foo-1.0.aar
            // unpacks to target/aar/foo-1.0.
            Path dir = unpacked.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(aar, dir, name -> true);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                // Whether the enum/flag collapsing applies is decided only by the AAR's file name
                // prefix.
                patchRes(res, dir.getFileName().toString().startsWith("com.android.support."));
                resDirs.add(res);
            }
            // Only the first package attribute in the manifest counts; an AAR with no manifest
            // makes readString throw.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.put(dir, m.group(1));
            // All main AARs share one classes folder, so a class present in two jars keeps the
            // copy from the later AAR in sorted order.
            copyClasses(dir, TARGET.resolve("classes"));
        }
        for (Path aar : testAars) {
            // Test AARs only contribute classes; their res and R symbols are not used.
            Path dir = TARGET.resolve("aar-test").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(aar, dir, name -> true);
            copyClasses(dir, TARGET.resolve("test-classes"));
        }
        // Sorting keeps the order of the -S folders, and so aapt's result, the same on every run.
        Collections.sort(resDirs);

        Path gen = TARGET.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m with -J makes aapt write R.java under package folders; --auto-add-overlay lets the
        // library folders add resources the app's res lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", framework.toString(), "-A", "src/main/assets", "-S", "src/main/res"));
        for (Path res : resDirs) { aapt.add("-S"); aapt.add(res.toString()); }
        // --output-text-symbols writes target/R.txt, the app's final ids that writeLibraryRs
        // copies.
        aapt.addAll(List.of("-J", gen.toString(), "--output-text-symbols", TARGET.toString(),
                "-F", TARGET.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // Exiting here leaves the stamp unwritten, so the next build tries again.
        if (p.waitFor() != 0) { System.err.println("aapt failed"); System.exit(1); }

        writeLibraryRs(gen, packages);
        // No createDirectories is needed here, since aapt's -m already created this package folder
        // for the app's R.java.
        Path pkgDir = gen.resolve(PACKAGE.replace('.', '/'));
        Files.writeString(pkgDir.resolve("BuildConfig.java"), "package " + PACKAGE + ";\n\n"
                + "public final class BuildConfig {\n"
                + "    public static final boolean DEBUG = Boolean.parseBoolean(\"true\");\n"
                + "    public static final String APPLICATION_ID = \"" + PACKAGE + "\";\n"
                + "    public static final String BUILD_TYPE = \"debug\";\n"
                + "}\n");

        // Robolectric loads this file from the test classpath; every path in it is absolute, so
        // the tests do not depend on their working directory.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + abs("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + abs("target/resources.ap_") + "\n"
                + "android_merged_assets=" + abs("src/main/assets") + "\n"
                + "android_custom_package=" + PACKAGE + "\n");
        // Written last, so a failure at any earlier step leaves the stamp missing or older than
        // its inputs.
        Files.writeString(stamp, "");
    }

    static String abs(String path) { return Paths.get(path).toAbsolutePath().toString(); }

    static boolean onPath(String tool) {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            // Only an executable named exactly as given counts; no file extensions are tried.
            if (Files.isExecutable(Paths.get(dir, tool))) return true;
        }
        return false;
    }

    /** The files of a folder with the given ending, sorted; none when the folder is missing. */
    static List<Path> list(Path dir, String ending) throws IOException {
        // Returns an empty, mutable list, so callers can add to it.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(ending)).sorted().collect(Collectors.toList()); }
    }

    static boolean upToDate(Path stamp, List<Path> inputs) throws IOException {
        long made = Files.getLastModifiedTime(stamp).toMillis();
        for (Path in : inputs) {
            // An input strictly newer than the stamp forces a rebuild; an equal time counts as up
            // to date, and missing inputs are skipped.
            if (Files.exists(in) && Files.getLastModifiedTime(in).toMillis() > made) return false;
        }
        return true;
    }

    static void unzip(Path zip, Path dir, Predicate<String> filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file's parent folders are created
                // just before it is written.
                if (e.isDirectory() || !filter.test(e.getName())) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // After normalizing, an entry whose name climbs out of dir, such as ../x, is
                // dropped.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes from the stream, overwriting any file of
                // the same name.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** classes.jar and libs/*.jar of an unpacked AAR, without their manifests. */
    static void copyClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        // classes.jar is unpacked before the libs jars, so on a duplicate entry the libs copy
        // wins.
        jars.addAll(list(aarDir.resolve("libs"), ".jar"));
        for (Path jar : jars) unzip(jar, classes, name -> !name.equals("META-INF/MANIFEST.MF"));
    }

    /** What aapt v1 can't read in newer library res: BUILD.md, "Res patches". */
    static void patchRes(Path res, boolean supportLibrary) throws IOException {
        List<Path> values;
        try (Stream<Path> s = Files.walk(res)) {
            // Picks XML files in any values folder, e.g. res/values-v21/styles.xml, but not layout
            // or drawable files.
            values = s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        for (Path file : values) {
            String xml = Files.readString(file);
            // <id name="foo"/> becomes <item type="id" name="foo"/>.
            String patched = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            Matcher androidAttr = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]+\"[^>]*>").matcher(patched);
            StringBuffer noFormat = new StringBuffer();
            while (androidAttr.find()) {
                // Removes only the format attribute from android: attr tags, e.g. <attr
                // name="android:textSize" format="dimension"/> becomes <attr
                // name="android:textSize"/>; quoteReplacement keeps any $ or \ in the tag literal.
                androidAttr.appendReplacement(noFormat, Matcher.quoteReplacement(androidAttr.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            }
            patched = androidAttr.appendTail(noFormat).toString();
            if (supportLibrary) {
                // Collapses a support-library attr that contains enum or flag values into a bare
                // declaration. (?<!/)> skips self-closing tags, the (?!</attr>) guard keeps the
                // match inside one attr, and DOTALL lets it span lines.
                patched = Pattern.compile("<attr\\b[^>]*\\bname=\"([^\"]+)\"[^>]*(?<!/)>(?:(?!</attr>).)*?<(?:enum|flag)\\b.*?</attr>", Pattern.DOTALL)
                        .matcher(patched).replaceAll("<attr name=\"$1\"/>");
            }
            // Unchanged files are not rewritten, which keeps their modification times.
            if (!patched.equals(xml)) Files.writeString(file, patched);
        }
    }

    /** Each library package gets an R with its own symbols and the app's final ids, as Android's Gradle plugin writes it. */
    static void writeLibraryRs(Path gen, Map<Path, String> packages) throws IOException {
        Map<String, String> app = new HashMap<>();
        for (String line : Files.readAllLines(TARGET.resolve("R.txt"))) {
            // A line such as "int string app_name 0x7f0b0001" splits into type, kind, name and
            // value; the limit of 4 keeps an int[] value like "{ 0x1, 0x2 }" whole.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) app.put(parts[1] + " " + parts[2], line);
        }
        Map<String, Set<String>> symbolsByPackage = new TreeMap<>();
        for (Map.Entry<Path, String> e : packages.entrySet()) {
            Path rTxt = e.getKey().resolve("R.txt");
            // The app's own package is skipped because aapt already wrote its R, and so is an AAR
            // that has no R.txt.
            if (e.getValue().equals(PACKAGE) || !Files.exists(rTxt)) continue;
            for (String line : Files.readAllLines(rTxt)) {
                String[] parts = line.split(" ", 4);
                // Only symbols that also appear in the app's R.txt are kept, so each library R
                // holds just ids that exist in the final package.
                if (parts.length == 4 && app.containsKey(parts[1] + " " + parts[2])) {
                    symbolsByPackage.computeIfAbsent(e.getValue(), k -> new TreeSet<>()).add(parts[1] + " " + parts[2]);
                }
            }
        }
        for (Map.Entry<String, Set<String>> e : symbolsByPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : e.getValue()) {
                String[] parts = app.get(key).split(" ", 4);
                // For example "int[] styleable Foo { 0x1, 0x2 }" becomes public static int[] Foo =
                // new int[] { 0x1, 0x2 };. These fields are not final, so javac does not inline
                // them.
                String field = parts[0].equals("int[]")
                        ? "        public static int[] " + parts[2] + " = new int[] " + parts[3] + ";\n"
                        : "        public static int " + parts[2] + " = " + parts[3] + ";\n";
                types.computeIfAbsent(parts[1], k -> new StringBuilder()).append(field);
            }
            // The TreeSet and TreeMap give sorted classes and fields, so the output is the same on
            // every run.
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                java.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
            }
            java.append("}\n");
            // For example the package androidx.appcompat goes to
            // generated-sources/r/androidx/appcompat/R.java.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, java.toString());
        }
    }
}
