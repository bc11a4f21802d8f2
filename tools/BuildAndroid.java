/*
 * Prepares the extra Android build outputs in one pass over a target directory. Each AAR in
 * target/aars is unpacked once, its jars' classes are merged into target/classes, and its res is
 * rewritten into target/libres. Those copies, the project's own res and manifest, the framework
 * apk and a generated lStar apk then feed a single aapt package call. That call's R.txt supplies
 * the ids written into each library's R.java, so writeLibraryR must run after it and uses the same
 * libs list that built the -S arguments. Existence checks and marker files let reruns skip
 * unpacking and keystore creation.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android build steps Maven lacks, run in generate-sources: unzips the AARs' classes into
 * target/classes, links the app's res with the libraries' res by Debian's aapt 1 into the resource
 * apk that Robolectric loads (test_config.properties), writes each library's R class from aapt's
 * ids, and makes the server stand-in's TLS keystore and the hosts file pointing its names here.
 * Usage: java tools/BuildAndroid.java TARGET_DIR KEYSTORE_PASSWORD
 */
public class BuildAndroid {

    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Finds an API-level qualifier ending at a dash or at the end of the folder name, e.g.
     * "values-v31" gives 31 and "values-v21-land" gives 21.
     */
    static final Pattern NEWER_QUALIFIER = Pattern.compile("-v(\\d+)(-|$)");
    /**
     * Captures the name and text of a macro element whose body contains no nested tags.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    public static void main(String[] args) throws Exception {
        // The project root is taken as the parent of the target directory. args[1] is used only
        // when the keystore has to be created.
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path project = target.getParent();
        Path classes = target.resolve("classes");
        List<Path> libs = new ArrayList<>();

        // Sorting keeps the libs order, and so the -S order and which jar's same-named class is
        // unpacked last, the same from run to run.
        try (Stream<Path> aars = Files.list(target.resolve("aars"))) {
            for (Path aar : aars.sorted().toList()) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path dir = target.resolve("aar").resolve(name);
                // An existing directory counts as unpacked, so one left half-written by a failed
                // run is not unpacked again.
                if (!Files.exists(dir)) unzip(Files.newInputStream(aar), dir);
                // Not added to libs, so its res is not linked and no R class is written for it.
                if (name.startsWith("monitor-")) {
                    // androidx.test:monitor comes with Robolectric: test class path only.
                    Files.createDirectories(target.resolve("test-libs"));
                    Files.copy(dir.resolve("classes.jar"), target.resolve("test-libs/monitor.jar"),
                            StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                unzipClasses(dir.resolve("classes.jar"), classes);
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> jars = Files.list(dir.resolve("libs"))) {
                        for (Path jar : jars.toList()) unzipClasses(jar, classes);
                    }
                }
                // Only libraries added here get their res linked and an R class generated.
                libs.add(dir);
            }
        }

        // Library res as aapt 1 accepts it, one copy each.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString()));
        if (Files.isDirectory(project.resolve("src/main/res"))) {
            command.addAll(List.of("-S", project.resolve("src/main/res").toString()));
        }
        for (Path lib : libs) {
            if (!Files.isDirectory(lib.resolve("res"))) continue;
            Path res = target.resolve("libres").resolve(lib.getFileName());
            copyRes(lib.resolve("res"), res);
            command.addAll(List.of("-S", res.toString()));
        }
        Path lStar = lStarApk(target);
        Path symbols = target.resolve("aapt");
        Files.createDirectories(symbols);
        // The lStar apk is built before this call because it is passed as an include.
        // --output-text-symbols writes the R.txt that writeLibraryR reads from the symbols
        // directory.
        command.addAll(List.of("-I", FRAMEWORK, "-I", lStar.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-J", symbols.toString(), "--output-text-symbols", symbols.toString()));
        run(command);

        writeLibraryR(symbols.resolve("R.txt"), libs, target.resolve("generated-sources/r"));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_custom_package=com.ixvono.omnipos\n");

        // The stand-in's certificate; made once, since a stand-in already running keeps its key.
        Path keystore = target.resolve("standin.p12");
        // If the keystore already exists, args[1] is ignored, and the keystore still needs the
        // password it was created with.
        if (!Files.exists(keystore)) {
            run(List.of("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "standin",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", args[1],
                    "-dname", "CN=pos-sync.example", "-validity", "3650",
                    "-ext", "SAN=dns:pos-sync.example,dns:vendor.example"));
        }
        Process hostname = new ProcessBuilder("hostname").start();
        // The process's output is read without checking its exit status.
        String host = new String(hostname.getInputStream().readAllBytes()).trim();
        // The server names resolve only to the IPv4 loopback, because the ::1 line maps localhost
        // alone.
        Files.writeString(target.resolve("hosts"),
                "127.0.0.1 localhost pos-sync.example vendor.example " + host + "\n::1 localhost\n");
    }

    static void unzipClasses(Path jar, Path classes) throws IOException {
        // The marker sits beside the jar, e.g. classes.jar.unpacked, and is created only after the
        // whole unzip, so an interrupted unzip is repeated on the next run.
        Path done = Paths.get(jar + ".unpacked");
        if (!Files.exists(jar) || Files.exists(done)) return;
        unzip(Files.newInputStream(jar), classes);
        Files.createFile(done);
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Directory entries need no handling because parents are created per file.
                // META-INF entries are dropped, so library metadata never reaches target/classes.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // A later jar overwrites same-named files from earlier ones.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies res, leaving out folders for API 30 and later and rewriting what aapt 1 rejects. */
    static void copyRes(Path from, Path to) throws IOException {
        Map<String, String> macros = new LinkedHashMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from)) {
            // Files in a folder whose qualifier is above 29 are dropped: values-v31 is left out,
            // while values-v29 and plain values are kept.
            files = walk.filter(Files::isRegularFile).filter(f -> {
                Matcher m = NEWER_QUALIFIER.matcher(f.getParent().getFileName().toString());
                return !m.find() || Integer.parseInt(m.group(1)) <= 29;
            }).toList();
        }
        // All macros are gathered before any file is written, so a macro defined in one values
        // file is expanded in every file. With a duplicate name, the last file read wins.
        for (Path f : files) {
            if (f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put("@macro/" + m.group(1), m.group(2));
            }
        }
        for (Path f : files) {
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            String folder = f.getParent().getFileName().toString();
            // Non-XML files, such as PNGs, are copied byte for byte.
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String xml = Files.readString(f);
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                xml = xml.replace(macro.getKey(), macro.getValue());
            }
            if (folder.startsWith("values")) {
                // Rewrites, in order: macro definitions are removed, <id name="x"/> becomes <item
                // type="id" name="x"/>, a percentage dimen such as 50% becomes an item of type
                // dimen, and format is stripped from android: attrs whether it comes before or
                // after the name.
                xml = MACRO.matcher(xml).replaceAll("")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                "<item type=\"dimen\" name=\"$1\">$2</item>")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            } else if (folder.startsWith("layout")) {
                // Turns each id reference into a declaration, so an id that no values file
                // declares is still created.
                xml = xml.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(out, xml);
        }
    }

    /** A package "android" declaring only attr lStar at its real id, which API 29's framework lacks. */
    static Path lStarApk(Path target) throws Exception {
        Path dir = target.resolve("lstar");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/lstar.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
                + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>\n");
        Path apk = target.resolve("lstar.apk");
        // -f overwrites the apk, so it is rebuilt on every run.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Each library's R, with the names of its own R.txt and the ids aapt gave them in the apk. */
    static void writeLibraryR(Path rTxt, List<Path> libs, Path out) throws IOException {
        Map<String, String> ids = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // An R.txt line such as "int attr foo 0x7f010001" is keyed "attr foo". An array line
            // "int[] styleable Bar { 0x7f010001, 0x7f010002 }" has its braces stripped and then
            // rewrapped, giving "{0x7f010001, 0x7f010002}".
            String[] p = line.split(" ", 4);
            ids.put(p[1] + " " + p[2], p[0].equals("int[]") ? "{" + p[3].replaceAll("[{}]", "").trim() + "}" : p[3]);
        }
        Map<String, Map<String, TreeSet<String>>> packages = new TreeMap<>();
        for (Path lib : libs) {
            Path libR = lib.resolve("R.txt");
            // Libraries with no R.txt, or an empty one, get no R class.
            if (!Files.exists(libR) || Files.size(libR) == 0) continue;
            // If the manifest has no package attribute, m.group throws IllegalStateException and
            // the build stops.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            m.find();
            // Libraries that declare the same package share one R class.
            Map<String, TreeSet<String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(libR)) {
                String[] p = line.split(" ", 4);
                if (p.length < 3) continue;
                // The TreeSet collapses duplicate fields and sorts them. The "int " or "int[] "
                // prefix records each field's Java type.
                types.computeIfAbsent(p[1], k -> new TreeSet<>()).add((p[0].equals("int[]") ? "int[] " : "int ") + p[2]);
            }
        }
        for (Map.Entry<String, Map<String, TreeSet<String>>> pkg : packages.entrySet()) {
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> type : pkg.getValue().entrySet()) {
                java.append("public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue()) {
                    String name = field.substring(field.indexOf(' ') + 1);
                    String value = ids.get(type.getKey() + " " + name);
                    boolean array = field.startsWith("int[]");
                    // Names that the library's R.txt lists but aapt did not output get 0 or an
                    // empty array, so the class still compiles.
                    if (value == null) value = array ? "{}" : "0";
                    java.append("public static final ").append(array ? "int[] " : "int ").append(name)
                            .append(" = ").append(value).append(";\n");
                }
                java.append("}\n");
            }
            Path file = out.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    static void run(List<String> command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        // Output goes to this process's console. The error message names only the first two words,
        // e.g. "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command.subList(0, 2)));
    }
}
