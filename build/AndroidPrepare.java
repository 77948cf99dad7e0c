/*
 * Build step run by Maven (JDK only): puts the AARs' classes on the class paths, links the app's and the AARs'
 * resources with Debian's aapt into resources.apk (plus the R classes of the libraries), and writes the
 * test_config.properties that Robolectric reads. Args: PROJECT_DIR BUILD_DIR.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidPrepare {
    static final String APP_PACKAGE = "app.evdatix.weather";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** AARs whose resources the app does not need (material is there for its colour utilities only). */
    static final Set<String> SKIP_RES = Set.of("material-1.12.0.aar");

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory and args[1] the build directory; everything written
        // lands under the build directory.
        Path project = Paths.get(args[0]), build = Paths.get(args[1]);
        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        Path resRoot = build.resolve("aar-res");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        Set<String> mainAars = new HashSet<>();
        // list returns the AARs sorted by name, so they unpack in that order: a class file present
        // in two AARs ends up as the later one's copy, and resDirs gets its -S folders in the same
        // order.
        for (Path aar : list(build.resolve("aars"))) {
            mainAars.add(aar.getFileName().toString());
            unpack(aar, classes, resRoot, resDirs, packages);
        }
        // A test AAR whose file name is also in aars is skipped, so a shared AAR is unpacked once,
        // into classes. Test AARs add classes only: no resources and no R packages.
        for (Path aar : list(build.resolve("aars-test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) unpack(aar, testClasses, null, null, null);
        }
        // The app's package is removed from the extra R packages; its generated R is used only for
        // checkIds below.
        packages.remove(APP_PACKAGE);
        // Each entry under src/main/java/androidx drops "androidx.<entry>", so a folder named core
        // removes androidx.core. A missing folder removes nothing.
        for (Path r : list(project.resolve("src/main/java/androidx"))) {
            packages.remove("androidx." + r.getFileName()); // packages that already have an R in src/
        }
        Path manifest = build.resolve("AndroidManifest.xml");
        Files.writeString(manifest, Files.readString(project.resolve("src/main/AndroidManifest.xml"))
                .replace("${applicationId}", APP_PACKAGE));
        // Built first because its apk is the second -I include of the main aapt call.
        Path lstar = lStarApk(build);
        Path gen = build.resolve("generated-sources/r"), apk = build.resolve("resources.apk");
        // Cleared so R files generated for packages that are no longer listed do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -f overwrites the apk, -m writes R files into package folders under -J,
        // --auto-add-overlay lets later -S folders add new resources, and --non-constant-id makes
        // the R fields non-final. The app's res is passed first, so its resources win over
        // same-named ones in the AARs.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-I", lstar.toString(), "-J", gen.toString(),
                "-F", apk.toString(), "-S", project.resolve("src/main/res").toString()));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        // The sorted set is joined with colons, e.g. androidx.activity and androidx.appcompat give
        // "androidx.activity:androidx.appcompat", and aapt writes an R for each with the same ids.
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        run(cmd);
        // Dots become slashes, giving app/evdatix/weather/R.java under gen.
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java");
        checkIds(appR, project.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java"));
        Files.delete(appR); // the app keeps its own R.java; public.xml pins the same ids
        // Written under test-classes so the file is on the test class path as
        // com/android/tools/test_config.properties.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * classes.jar and every jar under libs/ go to classesOut. Resource files are copied and the
     * manifest package is collected only when resRoot and packages are non-null and the AAR is not
     * in SKIP_RES; test AARs pass nulls for both.
     */
    static void unpack(Path aar, Path classesOut, Path resRoot, List<String> resDirs, Set<String> packages) throws IOException {
        String name = aar.getFileName().toString();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipJar(in, classesOut); }
                } else if (resRoot != null && n.startsWith("res/") && !e.isDirectory() && !SKIP_RES.contains(name)) {
                    // Files are kept under the AAR's file name, so
                    // aar-res/x.aar/res/values/values.xml cannot collide with the same path from
                    // another AAR.
                    Path out = resRoot.resolve(name).resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Every values folder counts, e.g. res/values-de/strings.xml. A self-closing
                    // <id name="foo"/> becomes <item type="id" name="foo"/>; other forms are left
                    // unchanged.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        // aapt v1 does not take the <id name="x"/> shorthand.
                        data = new String(data, "UTF-8").replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>").getBytes("UTF-8");
                    }
                    Files.write(out, data);
                } else if (packages != null && n.equals("AndroidManifest.xml")) {
                    // The first package="..." in the manifest text is taken, without parsing the
                    // XML.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                    // A package is added only when the AAR holds at least one resource file, so
                    // aapt is not asked for an R of a library with no resources.
                    if (m.find() && !SKIP_RES.contains(name) && zip.stream().anyMatch(x -> x.getName().startsWith("res/") && !x.isDirectory())) {
                        packages.add(m.group(1));
                    }
                }
            }
        }
        // Only folders that received files are passed to aapt, so skipped AARs and AARs without
        // resources add no -S.
        if (resDirs != null && Files.isDirectory(resRoot.resolve(name).resolve("res"))) resDirs.add(resRoot.resolve(name).resolve("res").toString());
    }

    static void unzipJar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Every jar carries a META-INF/MANIFEST.MF, and copying them would leave only the last
            // one.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // REPLACE_EXISTING lets a later jar overwrite a class an earlier one already wrote.
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * androidx.core uses android:lStar and the manifest android:dataExtractionRules, which framework-res of API 29
     * lacks: a tiny framework apk declares them with their platform ids.
     */
    static Path lStarApk(Path build) throws Exception {
        Path dir = build.resolve("lstar"), values = dir.resolve("res/values");
        Files.createDirectories(values);
        // The package is "android", so the attributes resolve as android:lStar and
        // android:dataExtractionRules.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(values.resolve("public.xml"), "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n"
                + "  <attr name=\"dataExtractionRules\" format=\"reference\"/>\n"
                + "  <public type=\"attr\" name=\"dataExtractionRules\" id=\"0x0101063e\"/>\n</resources>\n");
        Path apk = build.resolve("lstar.apk");
        // -x makes aapt assign non-application resource ids, which the pinned ids in public.xml
        // require.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Every id the app's R.java names must be the one aapt gave. */
    static void checkIds(Path generated, Path given) throws IOException {
        // Matches either a class header or an int field with a lowercase hex value; int[]
        // styleable arrays do not match. Fields are keyed by the nearest class seen before them,
        // so app_name = 0x7f0b0001 inside class string is stored as "string.app_name".
        Pattern p = Pattern.compile("class (\\w+)|int (\\w+) ?= ?(0x[0-9a-f]+)");
        Map<String, String> ids = new HashMap<>();
        String type = "";
        for (Matcher m = p.matcher(Files.readString(generated)); m.find(); ) {
            if (m.group(1) != null) type = m.group(1); else ids.put(type + "." + m.group(2), m.group(3));
        }
        // Reset so keys in the second file are built the same way as in the first.
        type = "";
        for (Matcher m = p.matcher(Files.readString(given)); m.find(); ) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            String want = m.group(3), got = ids.get(type + "." + m.group(2));
            // A field missing from aapt's R also fails here, with got null.
            if (!want.equals(got)) throw new IllegalStateException("R." + type + "." + m.group(2) + " is " + want + " in R.java, aapt gave " + got);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorted so AARs are handled in a stable name order; the stream is closed after listing.
        try (var s = Files.list(dir)) { return s.sorted().toList(); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        // Reverse order deletes children before their folders; an absent folder is left alone.
        try (var s = Files.walk(dir)) { for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p); }
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build with the
        // full command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
