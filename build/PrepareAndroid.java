/*
 * Turns the AARs and jars in target/aar into classes, a merged manifest, compiled R classes and a
 * test config. main walks the main and test library folders. Each AAR adds its classes to that
 * scope's output folder and feeds shared lists: its manifest, its resource folder and possibly its
 * package name. These lists then drive, in this order, the manifest merge, one aapt run that reads
 * the merged manifest and every resource folder, and a javac run over the R sources aapt wrote.
 * fixResources must rewrite values files before aapt reads them, and addLStar must patch each
 * R.java before javac compiles it. APP_PACKAGE is substituted into merged library nodes, kept out
 * of the extra packages and written into the test config.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build step run by exec-maven-plugin at generate-sources (JDK only): unpacks the AARs that
 * maven-dependency-plugin copied to target/aar/{main,test} into target/classes and
 * target/test-classes, merges their manifests into the app's, runs Debian's aapt for R and the
 * resource apk, compiles R, and writes Robolectric's test config.
 */
public class PrepareAndroid {
    /**
     * Namespace of android: attributes; the android:name lookups in mergeManifests and find depend
     * on it and on read being namespace-aware.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Framework resource apk passed to aapt with -I; aapt fails and stops the build if nothing is
     * at this absolute path.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.elsazo.nvrtv";

    /**
     * args[0] must be the project directory; src/main and target are resolved from it.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = base.resolve("target");
        // These collect across both scopes, so test-only AARs also send their manifests and
        // resources into the single merge and aapt run; the TreeSet keeps package names sorted and
        // without duplicates.
        List<Path> manifests = new ArrayList<>(), resDirs = new ArrayList<>();
        TreeSet<String> packages = new TreeSet<>();
        for (String scope : List.of("main", "test")) {
            Path out = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            List<Path> files;
            try (Stream<Path> s = Files.list(target.resolve("aar").resolve(scope))) {
                // Sorting fixes the order across runs: later files overwrite earlier ones'
                // same-named classes, and resource folders reach aapt in this order.
                files = s.sorted().toList();
            }
            for (Path f : files) {
                // For example "core-1.2.aar" gives "core-1.2", used both as the unpack folder and
                // as the kotlin_module name.
                String name = f.getFileName().toString().replaceAll("\\.(aar|jar)$", "");
                if (f.toString().endsWith(".jar")) {
                    // A plain jar carries no manifest or resources, so only its classes are
                    // copied.
                    unzipClasses(Files.newInputStream(f), out, name);
                    continue;
                }
                Path dir = target.resolve("aar-unpacked").resolve(name);
                unzip(f, dir);
                // Every AAR must contain classes.jar; without it Files.newInputStream throws and
                // the build stops.
                unzipClasses(Files.newInputStream(dir.resolve("classes.jar")), out, name);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        // Inner jars are named after the AAR plus the jar's file name, e.g.
                        // "core-1.2-extra.jar", so their kotlin_module files don't overwrite the
                        // AAR's own.
                        for (Path jar : s.sorted().toList()) unzipClasses(Files.newInputStream(jar), out, name + "-" + jar.getFileName());
                    }
                }
                manifests.add(dir.resolve("AndroidManifest.xml"));
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) {
                    fixResources(res);
                    resDirs.add(res);
                }
                Path rtxt = dir.resolve("R.txt");
                // Only an AAR with a non-empty R.txt adds its manifest's package, which later
                // becomes an --extra-packages entry so aapt also writes an R class in that
                // package.
                if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(packageOf(dir.resolve("AndroidManifest.xml")));
            }
        }
        Path merged = target.resolve("merged/AndroidManifest.xml");
        // The merged manifest must exist before aapt reads it through -M.
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), manifests, merged);

        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        // -m writes R.java under package folders in -J, --non-constant-id makes the ids non-final
        // fields, and --auto-add-overlay lets library folders add resources the app's folder
        // lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", merged.toString(), "-I", FRAMEWORK, "-J", gen.toString(),
                "-F", apk.toString(), "--min-sdk-version", "21", "--target-sdk-version", "34"));
        Path appRes = base.resolve("src/main/res");
        // The app's folder goes first; aapt gives earlier -S folders precedence when two define
        // the same resource.
        if (Files.isDirectory(appRes)) aapt.addAll(List.of("-S", appRes.toString()));
        for (Path r : resDirs) aapt.addAll(List.of("-S", r.toString()));
        packages.remove(APP_PACKAGE);
        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(gen);
        // run throws on a non-zero exit, so javac never runs on missing or stale R sources.
        run(aapt);

        // R classes compile into the main output, where both app and test code find them.
        List<String> javac = new ArrayList<>(List.of("javac", "-nowarn", "-d", target.resolve("classes").toString()));
        try (Stream<Path> s = Files.walk(gen)) {
            // aapt writes one R.java per package: the manifest's and each extra one.
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).toList()) {
                addLStar(r);
                javac.add(r.toString());
            }
        }
        run(javac);

        // Robolectric reads this file from the test classpath to find the merged manifest, the
        // resource apk and the package for R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths keep the config valid whatever the test's working directory.
        Files.writeString(config, "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends the tool's output to the build log; a failure reports only the command
        // name.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0));
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // normalize folds "..", so an entry such as "../x" resolves outside dir and the
                // next check skips it; directory entries are skipped because parents are created
                // for each file.
                Path to = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !to.startsWith(dir)) continue;
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Each library's kotlin_module is renamed, so that kotlinc keeps every library's top-level functions. */
    static void unzipClasses(InputStream jar, Path out, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Every jar has a MANIFEST.MF, and copies in the shared folder would only
                // overwrite one another.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
                if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) n = "META-INF/" + name + ".kotlin_module";
                Path to = out.resolve(n).normalize();
                if (!to.startsWith(out)) continue;
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Debian's aapt reads neither {@code <id name=…/>} nor android:lStar (API 31). */
    static void fixResources(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML directly inside values folders (values, values-v21, values-night and so on)
            // is rewritten.
            for (Path x : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).toList()) {
                String text = Files.readString(x);
                // <id name="a"/> becomes <item type="id" name="a"/>; only the self-closing lStar
                // attribute declaration is removed.
                String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                if (!fixed.equals(text)) Files.writeString(x, fixed);
            }
        }
    }

    /** androidx.core reads ColorStateListItem_android_lStar at run time; it takes lStar's index. */
    static void addLStar(Path r) throws IOException {
        String text = Files.readString(r);
        // Group 1 keeps the modifiers, with or without final since --non-constant-id drops it, and
        // group 2 keeps the index.
        Matcher m = Pattern.compile("(public static (?:final )?int) ColorStateListItem_lStar=(\\d+);").matcher(text);
        // E.g. after ColorStateListItem_lStar=3; a line ColorStateListItem_android_lStar=3 with
        // the same modifiers is inserted; the contains check keeps a second build from adding it
        // twice.
        if (m.find() && !text.contains("ColorStateListItem_android_lStar")) {
            Files.writeString(r, text.substring(0, m.end()) + "\n        " + m.group(1)
                    + " ColorStateListItem_android_lStar=" + m.group(2) + ";" + text.substring(m.end()));
        }
    }

    static Document read(Path xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getAttributeNS and getNamespaceURI would not see android:
        // and tools: attributes.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(xml.toFile());
    }

    static String packageOf(Path manifest) throws Exception {
        return read(manifest).getDocumentElement().getAttribute("package");
    }

    /** The libraries' application components join the app's; one of the same name gets their meta-data. */
    static void mergeManifests(Path appManifest, List<Path> libraries, Path out) throws Exception {
        Document app = read(appManifest);
        // Merged children go under the app manifest's first application element.
        Element application = (Element) app.getElementsByTagName("application").item(0);
        for (Path lib : libraries) {
            NodeList apps = read(lib).getElementsByTagName("application");
            // A library contributes only children of its first application element; its other
            // top-level elements are not copied.
            if (apps.getLength() == 0) continue;
            for (Node n = apps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element e)) continue;
                // Components match on tag plus android:name; a missing name reads as an empty
                // string, so two unnamed elements with the same tag match.
                Element same = find(application, e.getTagName(), e.getAttributeNS(ANDROID, "name"));
                if (same == null) {
                    application.appendChild(clean(app.importNode(e, true)));
                    continue;
                }
                // For a component the app already declares, only children not already present by
                // tag and name are added, so the app's entries win.
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element ce && find(same, ce.getTagName(), ce.getAttributeNS(ANDROID, "name")) == null) {
                        same.appendChild(clean(app.importNode(ce, true)));
                    }
                }
            }
        }
        Files.createDirectories(out.getParent());
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(out.toFile()));
    }

    /**
     * Searches direct children only and returns the first match, or null.
     */
    static Element find(Element parent, String tag, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(tag) && e.getAttributeNS(ANDROID, "name").equals(name)) return e;
        }
        return null;
    }

    /** Drops tools: attributes and fills ${applicationId}. */
    static Node clean(Node node) {
        if (node instanceof Element e) {
            // Walking backwards keeps indices valid when an attribute is removed; a forward loop
            // would skip the attribute after each removal.
            for (int i = e.getAttributes().getLength() - 1; i >= 0; i--) {
                Attr a = (Attr) e.getAttributes().item(i);
                if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())) e.removeAttributeNode(a);
                else a.setValue(a.getValue().replace("${applicationId}", APP_PACKAGE));
            }
            // Recurses so that nested elements such as meta-data are cleaned too.
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) clean(c);
        }
        return node;
    }
}
