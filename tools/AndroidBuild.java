/*
 * Stands in for the Android Gradle plugin's resource and classpath work, running as one pass in a
 * fixed order. Sources are copied into target/main-src first, because that step empties the
 * directory that the generated R files are later written into. Each aar is unpacked once: its jars
 * go into the shared target/classes directory, and its resources are rewritten in place. The
 * resource directories collected from the aars then feed both the framework stub apk and the final
 * aapt run. The generated app R text is saved as the app's R and also used to build each library
 * R, which reuses the app R's fields.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The build step Gradle's Android plugin would do, with the JDK and Debian's aapt alone (run by
 * exec-maven-plugin in generate-sources):
 * - copies src/main/java and stubs/java into target/main-src, less the left-out sources;
 * - unpacks each aar's classes.jar and libs/*.jar into target/classes (the compile and test classpath);
 * - copies each aar's res/ with the rewrites aapt 1 needs;
 * - builds an include apk (package android) with the framework resources newer than framework-res.apk;
 * - runs aapt for R (com.altero.pugpigbolt) and target/resources.ap_, then writes each library's R.
 *
 * Usage: java tools/AndroidBuild.java ANDROID_ALL_JAR [left-out source path ...]
 */
public class AndroidBuild {

    /**
     * All paths are relative to the working directory, so the tool must run from the project root.
     */
    static final Path TARGET = Paths.get("target");
    static final Path AARS = TARGET.resolve("aars");
    static final Path AAR_RES = TARGET.resolve("aar-res");
    static final Path SRC = TARGET.resolve("main-src");
    static final Path CLASSES = TARGET.resolve("classes");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.altero.pugpigbolt";

    public static void main(String[] args) throws Exception {
        // A first argument is required. Each left-out path is matched against a path relative to
        // src/main/java or stubs/java with forward slashes, such as com/x/Foo.java.
        String androidAll = args[0];
        Set<String> leftOut = new HashSet<>(Arrays.asList(args).subList(1, args.length));
        // This step must come before any R is written, because copySources deletes
        // target/main-src.
        copySources(leftOut);

        List<String> resDirs = new ArrayList<>();
        // A TreeMap makes library R files come out in package order. If two aars declare the same
        // package, the later aar in sorted order wins.
        Map<String, Path> libraries = new TreeMap<>(); // package -> R.txt
        // target/aars must exist: listFiles returns null otherwise, and the sort then throws.
        File[] aars = AARS.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order of the -S resource directories passed to aapt, since the
        // directory listing order is unspecified.
        Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path out = AAR_RES.resolve(name);
            // The .done marker is written only after unpackAar returns, so an unpack that failed
            // partway is redone on the next run.
            if (!Files.exists(out.resolve(".done"))) {
                unpackAar(aar, out);
                Files.write(out.resolve(".done"), new byte[0]);
            }
            if (Files.isDirectory(out.resolve("res"))) {
                resDirs.add(out.resolve("res").toString());
            }
            Path rtxt = out.resolve("R.txt");
            // A missing or empty R.txt means the library has no resources, so it gets no R class.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String pkg = Files.readString(out.resolve("package")).trim();
                // The app's own package is skipped because its R is generated by aapt directly.
                if (!pkg.equals(APP_PACKAGE)) {
                    libraries.put(pkg, rtxt);
                }
            }
        }

        // The stub is built from the resource directories after the aapt 1 rewrites, so it sees
        // the same references that aapt will see.
        Path stub = frameworkStub(androidAll, resDirs);
        Path gen = TARGET.resolve("gen-r");
        // Emptying gen-r first stops a stale R.java from an earlier run being read below.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m makes package directories under -J. --auto-add-overlay lets a later -S directory add
        // resources that no earlier one declares. Both -I apks are used only to resolve android
        // references.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--custom-package", APP_PACKAGE, "-M", "src/main/AndroidManifest.xml",
                "-I", FRAMEWORK, "-I", stub.toString(), "-J", gen.toString(), "-F", "target/resources.ap_", "-A", "src/main/assets"));
        // The app's resources come first, followed by the library resource directories in sorted
        // aar order.
        cmd.addAll(Arrays.asList("-S", appResources().toString()));
        for (String dir : resDirs) {
            cmd.addAll(Arrays.asList("-S", dir));
        }
        run(cmd);

        // The app R's nested classes are made non-final so that each library R can extend them.
        Path appR = SRC.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Files.createDirectories(appR.getParent());
        // The unmodified text is kept in r because writeLibraryR looks for "public static final
        // class X {" in it.
        String r = Files.readString(gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"));
        // This plain text replace affects every nested class declaration in the R file.
        Files.writeString(appR, r.replace("public static final class", "public static class"));
        for (Map.Entry<String, Path> lib : libraries.entrySet()) {
            writeLibraryR(lib.getKey(), lib.getValue(), r);
        }
    }

    static void copySources(Set<String> leftOut) throws IOException {
        // Files.copy does not overwrite, so a relative path present under both roots makes the
        // copy throw.
        deleteTree(SRC);
        for (String root : new String[]{"src/main/java", "stubs/java"}) {
            Path base = Paths.get(root);
            if (!Files.isDirectory(base)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(base)) {
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Separators are normalised so left-out arguments match on any platform.
                    String rel = base.relativize(p).toString().replace('\\', '/');
                    if (leftOut.contains(rel)) {
                        continue;
                    }
                    Path dest = SRC.resolve(rel);
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest);
                }
            }
        }
    }

    /**
     * src/main/res, with each data-bound layout in the form the data-binding compiler gives it:
     * the <layout> wrapper and its <data> dropped, the single view inside becoming the root.
     */
    static Path appResources() throws Exception {
        Path out = TARGET.resolve("app-res");
        // The output is rebuilt from scratch on every run.
        deleteTree(out);
        Path res = Paths.get("src/main/res");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path dest = out.resolve(res.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                String s = p.toString().endsWith(".xml") ? Files.readString(p) : null;
                // Only XML files in a layout directory (layout, layout-land, layout-v21 and so on)
                // that contain "<layout" are unwrapped. Every other file is copied byte for byte.
                if (s != null && p.getParent().getFileName().toString().startsWith("layout")
                        && s.contains("<layout")) {
                    Files.writeString(dest, unwrapLayout(s));
                } else {
                    Files.copy(p, dest);
                }
            }
        }
        return out;
    }

    static String unwrapLayout(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element layout = doc.getDocumentElement();
        Element view = null;
        // The last element child that is not <data> becomes the new root. The layout must have at
        // least one such child.
        for (Node n = layout.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !((Element) n).getTagName().equals("data")) {
                view = (Element) n;
            }
        }
        Document out = f.newDocumentBuilder().newDocument();
        Element root = (Element) out.importNode(view, true);
        // The xmlns: declarations usually sit on <layout>, so they are copied onto the new root to
        // keep prefixes such as android: and app: bound.
        for (int i = 0; i < layout.getAttributes().getLength(); i++) {
            Node a = layout.getAttributes().item(i);
            if (a.getNodeName().startsWith("xmlns:")) {
                root.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getNodeName(), a.getNodeValue());
            }
        }
        out.appendChild(root);
        // Binding expressions are the generated binding's job, as the data-binding compiler leaves them.
        NodeList all = out.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // Attributes are walked backwards because removing one shifts the later indices. For
            // example, android:text="@{user.name}" is removed, while "@string/x" is kept.
            for (int j = e.getAttributes().getLength() - 1; j >= 0; j--) {
                Node a = e.getAttributes().item(j);
                if (a.getNodeValue().startsWith("@{") || a.getNodeValue().startsWith("@={")) {
                    e.removeAttributeNode((org.w3c.dom.Attr) a);
                }
            }
        }
        return toXml(out);
    }

    static void unpackAar(File aar, Path out) throws Exception {
        deleteTree(out);
        Files.createDirectories(out);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(aar))) {
            ZipEntry e;
            // Entries that are not read are skipped by getNextEntry, so only jars, res/, R.txt and
            // the manifest are extracted.
            while ((e = zip.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The jar is buffered in memory. Its tag becomes, for example,
                    // lib.aar-libs-extra.jar.
                    unpackJar(new ByteArrayInputStream(zip.readAllBytes()), aar.getName() + "-" + n.replace('/', '-'));
                } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    Path dest = out.resolve(n);
                    Files.createDirectories(dest.getParent());
                    Files.write(dest, zip.readAllBytes());
                }
            }
        }
        Path manifest = out.resolve("AndroidManifest.xml");
        if (Files.exists(manifest)) {
            // The first package attribute in the manifest is used. An empty string is written when
            // there is none.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            Files.writeString(out.resolve("package"), m.find() ? m.group(1) : "");
        }
        if (Files.isDirectory(out.resolve("res"))) {
            // Rewriting here means it runs once per aar, since later runs skip unpacking because
            // of .done.
            rewriteRes(out.resolve("res"));
        }
    }

    static void unpackJar(InputStream in, String name) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = jar.getNextEntry()) != null) {
                String n = e.getName();
                // "META-INF/" is nine characters long, so with the tag lib.aar-classes.jar,
                // META-INF/main.kotlin_module becomes
                // META-INF/lib.aar-classes.jar-main.kotlin_module.
                if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) {
                    // Kotlin finds top-level functions through these; each jar's gets a unique name.
                    n = "META-INF/" + name + "-" + n.substring(9).replace('/', '-');
                } else if (e.isDirectory() || n.startsWith("META-INF/") || n.endsWith("module-info.class")) {
                    continue;
                }
                // Every jar writes into the same target/classes tree, so a class path present in
                // two jars keeps the one written last.
                Path dest = CLASSES.resolve(n);
                Files.createDirectories(dest.getParent());
                Files.write(dest, jar.readAllBytes());
            }
        }
    }

    /** The rewrites that aapt 1 needs in resources written for aapt2. */
    static void rewriteRes(Path res) throws Exception {
        List<Path> xmls;
        try (Stream<Path> files = Files.walk(res)) {
            // Sorting makes the scan order stable. If a macro name is defined in two files, the
            // later file's value wins.
            xmls = files.filter(p -> p.toString().endsWith(".xml")).sorted().toList();
        }
        // <macro name="m">value</macro> entries, expanded where @macro/m is used
        Map<String, String> macros = new HashMap<>();
        // The leading \s* lets the removal below also take away the indentation before each
        // <macro>.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : xmls) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) {
                macros.put(m.group(1), m.group(2));
            }
        }
        Pattern styleable = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL);
        for (Path p : xmls) {
            String s = Files.readString(p);
            String t = macro.matcher(s).replaceAll("");
            for (Map.Entry<String, String> m : macros.entrySet()) {
                // Two forms are expanded. Element text like >@macro/m< becomes >value<, and an
                // attribute value "@macro/m" becomes "value".
                t = t.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                        .replace("\"@macro/" + m.getKey() + "\"", "\"" + m.getValue() + "\"");
            }
            // For example, <id name="x"/> becomes <item type="id" name="x"/>.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // A percentage dimen such as 50% becomes a fraction item.
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // Using @+id/ makes aapt create the id when no file declares it.
            t = t.replace("\"@id/", "\"@+id/");
            // Only android: attrs inside a declare-styleable lose their format attribute.
            // Everything outside styleables is left as it is.
            Matcher m = styleable.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                Matcher a = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(m.group());
                StringBuilder sa = new StringBuilder();
                while (a.find()) {
                    a.appendReplacement(sa, Matcher.quoteReplacement(a.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                }
                a.appendTail(sa);
                m.appendReplacement(sb, Matcher.quoteReplacement(sa.toString()));
            }
            m.appendTail(sb);
            t = sb.toString();
            if (t.contains("<aapt:attr")) {
                t = extractInlineResources(p, t);
            }
            // A file is rewritten only when something changed.
            if (!t.equals(s)) {
                Files.writeString(p, t);
            }
        }
    }

    /** Inline <aapt:attr> resources become sibling files that the attribute references. */
    static String extractInlineResources(Path file, String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        String base = file.getFileName().toString().replaceAll("\\.xml$", "");
        // The resource type comes from the directory name, so drawable-v21 gives drawable.
        String type = file.getParent().getFileName().toString().split("-")[0];
        int count = 0;
        NodeList inline;
        // The list is queried again on every loop. Taking the last match in document order handles
        // a nested inline resource before the one that encloses it, so the outer copy already
        // holds the reference.
        while ((inline = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr")).getLength() > 0) {
            Element attr = (Element) inline.item(inline.getLength() - 1);
            Element child = null;
            for (Node n = attr.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    child = (Element) n;
                }
            }
            // The counter starts at 0 for each file. dropping the leading $ and turning any other
            // $ into _ makes avd.xml give avd__0, avd__1 and so on.
            String name = "$" + base + "__" + count++;
            name = name.substring(1).replace('$', '_');
            Document inner = f.newDocumentBuilder().newDocument();
            Element root = (Element) inner.importNode(child, true);
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", "http://schemas.android.com/apk/res/android");
            inner.appendChild(root);
            Files.writeString(file.resolveSibling(name + ".xml"), toXml(inner));
            String attrName = attr.getAttribute("name");
            Element parent = (Element) attr.getParentNode();
            String local = attrName.contains(":") ? attrName.substring(attrName.indexOf(':') + 1) : attrName;
            // The attribute is set with the android namespace so it serialises with the android
            // prefix. Any other prefix is set as a plain attribute name.
            if (attrName.startsWith("android:")) {
                parent.setAttributeNS("http://schemas.android.com/apk/res/android", "android:" + local, "@" + type + "/" + name);
            } else {
                parent.setAttribute(attrName, "@" + type + "/" + name);
            }
            parent.removeChild(attr);
        }
        return toXml(doc);
    }

    static String toXml(Document doc) throws Exception {
        // The default transformer copies the DOM as it stands, writing UTF-8 with an XML
        // declaration.
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    /**
     * framework-res.apk is Android 10's; the libraries use some newer framework attrs and colours.
     * They get their real public ids (from the android-all jar's android.R) in an include apk.
     */
    static Path frameworkStub(String androidAll, List<String> resDirs) throws Exception {
        Path apk = TARGET.resolve("framework-stub.apk");
        // The stub is cached: only deleting target/framework-stub.apk forces it to be rebuilt.
        if (Files.exists(apk)) {
            return apk;
        }
        Set<String> known = new HashSet<>();
        Process dump = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        // Each "spec resource 0x... android:type/name" line of the dump records a resource that
        // framework-res.apk already has.
        Matcher km = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\w+)").matcher(new String(dump.getInputStream().readAllBytes()));
        while (km.find()) {
            known.add(km.group(1) + "/" + km.group(2));
        }
        // The whole output is read before waitFor, so a full pipe cannot block aapt.
        dump.waitFor();
        Set<String> used = new TreeSet<>();
        Pattern ref = Pattern.compile("@android:(\\w+)/(\\w+)");
        // This pattern catches both uses like android:foo=" and declarations like
        // name="android:foo", and either kind adds attr/foo.
        Pattern attr = Pattern.compile("(?:android:(\\w+)=\"|name=\"android:(\\w+)\")");
        for (String dir : resDirs) {
            try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                for (Path p : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                    String s = Files.readString(p);
                    Matcher m = ref.matcher(s);
                    while (m.find()) {
                        used.add(m.group(1) + "/" + m.group(2));
                    }
                    m = attr.matcher(s);
                    while (m.find()) {
                        used.add("attr/" + (m.group(1) != null ? m.group(1) : m.group(2)));
                    }
                }
            }
        }
        // A null parent limits lookups to the android-all jar, so android.R comes only from it.
        ClassLoader loader = new URLClassLoader(new URL[]{new File(androidAll).toURI().toURL()}, null);
        StringBuilder values = new StringBuilder("<resources>\n");
        StringBuilder pub = new StringBuilder("<resources>\n");
        for (String res : used) {
            if (known.contains(res)) {
                continue;
            }
            String[] tn = res.split("/");
            Integer id = publicId(loader, tn[0], tn[1]);
            if (id == null) {
                continue;
            }
            switch (tn[0]) {
                case "attr":
                    // lStar is declared as a float. Other attrs get a broad format, since only
                    // their ids matter.
                    values.append("<attr name=\"").append(tn[1]).append("\" format=\"")
                            .append(tn[1].equals("lStar") ? "float" : "reference|string|integer|boolean|color|float|dimension|fraction")
                            .append("\"/>\n");
                    break;
                case "color":
                    values.append("<color name=\"").append(tn[1]).append("\">#ff000000</color>\n");
                    break;
                case "dimen":
                    values.append("<dimen name=\"").append(tn[1]).append("\">0dp</dimen>\n");
                    break;
                case "string":
                    values.append("<string name=\"").append(tn[1]).append("\">").append(tn[1]).append("</string>\n");
                    break;
                default:
                    // Types other than these four get no entry in values.xml and no public id.
                    continue;
            }
            // The id is printed as eight hex digits, so 16842753 becomes 0x01010001.
            pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", tn[0], tn[1], id));
        }
        Path dir = TARGET.resolve("framework-stub");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x asks aapt for non-application resource ids, which the android package needs to keep
        // its public ids.
        run(Arrays.asList("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static Integer publicId(ClassLoader loader, String type, String name) {
        try {
            // The class is loaded without being initialised. A missing nested type or public field
            // gives null instead of an exception.
            Field f = Class.forName("android.R$" + type, false, loader).getField(name);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A library's R: thin classes that inherit the app R's fields, the names its R.txt lists. */
    static void writeLibraryR(String pkg, Path rtxt, String appR) throws IOException {
        Set<String> types = new TreeSet<>();
        // An R.txt line such as "int string app_name 0x7f0f0001" has its type at index 1.
        for (String line : Files.readAllLines(rtxt)) {
            String[] parts = line.split(" ");
            // Only types that the app R also declares are listed, because each nested class must
            // extend one of the app R's classes.
            if (parts.length > 1 && appR.contains("public static final class " + parts[1] + " {")) {
                types.add(parts[1]);
            }
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (String type : types) {
            // The fields are inherited, so the library's R.string.x resolves to the app R's static
            // field. This relies on the final being removed from the app R's nested classes.
            sb.append("    public static final class ").append(type).append(" extends ")
                    .append(APP_PACKAGE).append(".R.").append(type).append(" {}\n");
        }
        sb.append("}\n");
        Path dest = SRC.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(dest.getParent());
        Files.writeString(dest, sb.toString());
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // aapt's warnings about the framework stub's ids (entry counts beyond Android 10's) are expected.
        for (String line : new String(p.getInputStream().readAllBytes()).split("\n")) {
            if (!line.isBlank() && !line.contains("ResourceType") && !line.contains("Package not found for resource")) {
                System.out.println(line);
            }
        }
        if (p.waitFor() != 0) {
            // The message names only the first two words of the command, such as "failed: aapt
            // package".
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts a/b/c before a/b and a, so each directory is already empty when
            // it is deleted.
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
