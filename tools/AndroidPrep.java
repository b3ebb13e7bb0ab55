// Run by Maven (exec-maven-plugin, phase generate-sources) as `java tools/AndroidPrep.java key=value...`.
// 1. classes.jar (+ libs/*.jar) of every AAR in aars/main -> target/classes, of aars/test -> target/test-classes
// 2. AAR res/ -> target/aar-res/<aar>/res, src/main/res -> target/app-res/res, rewritten for aapt (aapt2-only syntax)
// 3. a stub "android" package (shim.apk) for framework resources newer than framework-res.apk
// 4. aapt: target/resources.ap_, R.java + R.txt of the app; an R.java per AAR package from its R.txt (AGP-style subset)
// 5. test-classes/com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs as one pass from main. Every helper is static and shares two tables: opt, and MACROS.
 * fixValues fills MACROS while res files are copied, and expandMacros reads it afterwards, so all
 * values files must be rewritten before any macro is expanded.
 */
public class AndroidPrep {
  /**
   * Holds the key=value arguments. main fills it first; run's callers and buildShim later read the
   * framework and androidAll paths from it.
   */
  static Map<String, String> opt = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Splits at the first '=', so "k=a=b" stores "a=b" under "k"; the same key given twice keeps
    // the last value.
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    Path target = Paths.get(opt.get("target")), base = Paths.get(opt.get("basedir"));
    Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
    Path aarRes = target.resolve("aar-res"), rDir = target.resolve("generated-sources/r");
    // The framework APK is checked before anything is deleted, so a missing file stops the run
    // with the install hint and leaves earlier output as it was.
    if (!Files.exists(Paths.get(opt.get("framework")))) throw new IllegalStateException(NEEDS);
    // Clearing both trees keeps resources or R classes of a dependency that was since removed from
    // being compiled again.
    deleteTree(aarRes); deleteTree(rDir); Files.createDirectories(rDir);

    // The TreeMap keeps library packages sorted by name; resDirs gets only AARs that actually
    // carry a res/ folder.
    Map<String, Path> pkgs = new TreeMap<>(); List<Path> resDirs = new ArrayList<>();
    for (Path aar : list(target.resolve("aars/main"), ".aar")) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      // Main AARs are unpacked in sorted file order into one classes folder, so a class present in
      // two AARs ends up as the copy from the later one.
      String pkg = unpackAar(aar, target.resolve("classes"), aarRes.resolve(name));
      // An AAR whose manifest has no package attribute gets no R class of its own.
      if (pkg != null) pkgs.put(pkg, aarRes.resolve(name + "/R.txt"));
      if (Files.isDirectory(aarRes.resolve(name + "/res"))) resDirs.add(aarRes.resolve(name + "/res"));
    }
    // A null resOut means test AARs only contribute classes; their res/, R.txt and package are not
    // used.
    for (Path aar : list(target.resolve("aars/test"), ".aar")) unpackAar(aar, target.resolve("test-classes"), null);
    // libraries that others depend on go last (lowest overlay priority); material before appcompat before core
    resDirs.sort(Comparator.comparingInt((Path p) -> rank(p.getParent().getFileName().toString())).thenComparing(Path::toString));
    Path appResCopy = target.resolve("app-res/res"); // the app's res/ gets the same rewrite
    deleteTree(appResCopy.getParent());
    // walk with an empty suffix matches every path, so folders are filtered here and each file
    // keeps its path relative to res/.
    for (Path f : walk(appRes, "")) if (Files.isRegularFile(f)) {
      Path out = appResCopy.resolve(appRes.relativize(f).toString()); Files.createDirectories(out.getParent());
      Files.write(out, fixRes(appRes.relativize(f).toString(), Files.readAllBytes(f)));
    }
    // Runs only after every values file (AAR and app) has passed through fixValues, so a macro
    // defined in one AAR can be used by the app or by another AAR.
    expandMacros(aarRes);
    expandMacros(appResCopy);
    // The app's copy is listed first. aapt lets the leftmost -S folder win a clash, so app
    // resources override all AAR resources.
    List<String> all = new ArrayList<>(List.of(appResCopy.toString()));
    resDirs.forEach(p -> all.add(p.toString()));
    // The shim is built from the rewritten copies, so it sees the same framework references that
    // aapt will compile.
    Path shim = buildShim(target, all);

    // -m with -J writes the app's R.java into rDir. --output-text-symbols puts R.txt in target,
    // where writeLibraryRs reads it. --auto-add-overlay lets later -S folders add resources rather
    // than only override existing ones.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", opt.get("framework"), "-I", shim.toString(),
        "-J", rDir.toString(), "--output-text-symbols", target.toString(), "-F", target.resolve("resources.ap_").toString()));
    if (opt.containsKey("extraPackages")) { cmd.add("--extra-packages"); cmd.add(opt.get("extraPackages")); }
    if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
    for (String r : all) { cmd.add("-S"); cmd.add(r); }
    run(cmd, true);
    // Must follow aapt, because it reads the R.txt that aapt just wrote and gives library R fields
    // the same ids the app was compiled with.
    writeLibraryRs(target.resolve("R.txt"), pkgs, rDir);

    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Robolectric finds this file on the test classpath. A manifest without a package attribute
    // makes appPackage return null, which is written as the text "null".
    Files.writeString(cfg, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
        + "android_merged_manifest=" + manifest + "\n"
        + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
        + "android_custom_package=" + appPackage(Files.readString(manifest)) + "\n");
    // The +1 counts the app's own package alongside the AAR packages.
    System.out.println("[android-prep] " + resDirs.size() + " AAR res dirs, R for " + (pkgs.size() + 1) + " packages");
  }

  /**
   * Prefixes are tried in array order, so a name starting with "androidx.appcompat.appcompat-"
   * returns 2 before the shorter "androidx.appcompat" prefix can return 3.
   */
  static int rank(String aar) {
    String[] order = {"com.google.android.material", "androidx.appcompat.appcompat-", "androidx.appcompat", "androidx.core.core-"};
    for (int i = 0; i < order.length; i++) if (aar.startsWith(order[i])) return i + 1;
    return 0;
  }

  /** Extracts classes, returns the AAR's package; copies res/ (rewritten) below resOut if resOut != null. */
  static String unpackAar(Path aar, Path classesOut, Path resOut) throws IOException {
    // Stays null when the AAR has no AndroidManifest.xml or its manifest lacks package="...".
    String pkg = null;
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
              // Each jar carries these two files at the same path, so they are skipped rather than
              // letting one jar's copy replace another's in the shared folder.
              if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF") || c.getName().equals("module-info.class")) continue;
              Path out = classesOut.resolve(c.getName()); Files.createDirectories(out.getParent());
              // Files.copy reads the ZipInputStream only up to the end of the current entry, so
              // the loop then moves to the next one.
              Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        } else if (n.equals("R.txt") && resOut != null) {
          Files.createDirectories(resOut); Files.copy(z.getInputStream(e), resOut.resolve("R.txt"), StandardCopyOption.REPLACE_EXISTING);
        } else if (n.equals("AndroidManifest.xml")) {
          pkg = appPackage(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
        } else if (resOut != null && n.startsWith("res/")) {
          Path out = resOut.resolve(n); Files.createDirectories(out.getParent());
          // Stripping "res/" gives fixRes the path form it expects, e.g. "values/values.xml".
          Files.write(out, fixRes(n.substring(4), z.getInputStream(e).readAllBytes()));
        }
      }
    }
    return pkg;
  }

  /** An AAR's classes.jar lacks its R class: write one per AAR package with the entries of its R.txt, valued as in the app's R.txt. */
  static void writeLibraryRs(Path appRtxt, Map<String, Path> pkgs, Path rDir) throws IOException {
    // A line "int id title 0x1" is stored under key "id title" with value "int 0x1". The split
    // limit of 4 keeps an array value like "{ 0x1, 0x2 }" whole.
    Map<String, String> values = new HashMap<>(); // "type name" -> "int 0x7f.." or "int[] { .. }"
    int[] missing = {0};
    for (String l : Files.readAllLines(appRtxt)) { String[] f = l.split(" ", 4); values.put(f[1] + " " + f[2], f[0] + " " + f[3]); }
    for (Map.Entry<String, Path> e : pkgs.entrySet()) {
      Map<String, StringBuilder> types = new TreeMap<>();
      if (Files.exists(e.getValue())) for (String l : Files.readAllLines(e.getValue())) {
        String[] f = l.split(" ", 4);
        if (f.length < 4) continue;
        String v = values.get(f[1] + " " + f[2]);
        // Entries the app's R.txt lacks become int 0 or an empty array, so the library R still
        // compiles.
        if (v == null) { missing[0]++; v = f[0].equals("int") ? "int 0" : "int[] { }"; } // in R.txt via an older dependency version
        String[] tv = v.split(" ", 2);
        // Arrays get a "new int[] " prefix, giving e.g. "public static final int[] Foo = new int[]
        // { 0x1, 0x2 };". Lines are grouped per resource type, and the TreeMap sorts the types.
        types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ").append(tv[0]).append(' ').append(f[2])
            .append(" = ").append(tv[0].equals("int[]") ? "new int[] " + tv[1] : tv[1]).append(";\n");
      }
      StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
      // Each type becomes a nested class such as R.string, matching how the library's code
      // references fields.
      types.forEach((t, b) -> src.append("  public static final class ").append(t).append(" {\n").append(b).append("  }\n"));
      Path out = rDir.resolve(e.getKey().replace('.', '/') + "/R.java");
      Files.createDirectories(out.getParent()); Files.writeString(out, src.append("}\n").toString());
    }
    if (missing[0] > 0) System.out.println("[android-prep] " + missing[0] + " R.txt entries of AARs are not in the merged resources (set to 0)");
  }

  /**
   * Takes the first package="..." anywhere in the text.
   */
  static String appPackage(String manifest) {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
    return m.find() ? m.group(1) : null;
  }

  /**
   * fixValues fills it and expandMacros reads it. A later macro with the same name replaces the
   * earlier body.
   */
  static final Map<String, String> MACROS = new HashMap<>();

  /** path: relative to res/, e.g. "values/values.xml". */
  static byte[] fixRes(String path, byte[] b) {
    // Non-XML files, such as PNGs, pass through byte for byte.
    if (!path.endsWith(".xml")) return b;
    String s = new String(b, StandardCharsets.UTF_8);
    // Any folder starting with "values", qualified ones like values-night included, gets the
    // values rewrite; all other XML gets the @id rewrite.
    if (path.startsWith("values")) s = fixValues(s);
    else s = s.replace("\"@id/", "\"@+id/"); // aapt2 takes @id/x before the @+id/x that declares it, aapt does not
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** aapt2-only syntax -> aapt syntax. */
  static String fixValues(String s) {
    s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    // Only bodies that are numbers with an optional %, or %p, match (e.g. "50%p"); "4dp" does not,
    // because 'd' is outside the class.
    s = s.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
    // Drops the format of a redeclared android: attr, but only where format comes before name.
    s = s.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
    // DOTALL lets a macro body span lines; the leading \s* also removes the whitespace before the
    // element.
    Matcher m = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL).matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) { MACROS.put(m.group(1), m.group(2).trim()); m.appendReplacement(sb, ""); }
    m.appendTail(sb); s = sb.toString();
    // an <attr> listed twice in one <declare-styleable>: keep the first
    m = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL).matcher(s);
    sb = new StringBuilder();
    while (m.find()) {
      Set<String> seen = new HashSet<>();
      // Only self-closing <attr .../> elements are deduplicated. seen.add returns false on a
      // repeat name, so the repeat is replaced with "".
      Matcher a = Pattern.compile("\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*/>").matcher(m.group());
      StringBuilder ds = new StringBuilder();
      while (a.find()) a.appendReplacement(ds, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
      a.appendTail(ds);
      // quoteReplacement keeps a '$' or backslash inside the styleable from being read as a group
      // reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(ds.toString()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  static void expandMacros(Path root) throws IOException {
    // Nothing is done when no values file declared a macro.
    if (MACROS.isEmpty()) return;
    Pattern p = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path f : walk(root, ".xml")) {
      String s = Files.readString(f);
      if (!s.contains("@macro/")) continue;
      // Up to five passes let a macro body refer to another macro; e.g. @macro/a → @macro/b → text
      // resolves in two. Unknown names are kept as-is by getOrDefault, which is why the loop needs
      // its bound.
      for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
        Matcher m = p.matcher(s); StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(MACROS.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb); s = sb.toString();
      }
      Files.writeString(f, s);
    }
  }

  /** Framework resources named in res/ but missing from framework-res.apk, stubbed with their ids from android-all's android.R. */
  static Path buildShim(Path target, List<String> resDirs) throws Exception {
    // Filled with every framework resource as "type/name", parsed from aapt's resource dump.
    Set<String> have = new HashSet<>();
    Matcher dm = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\S+):").matcher(run(List.of("aapt", "dump", "resources", opt.get("framework")), false));
    while (dm.find()) have.add(dm.group(1) + "/" + dm.group(2));
    Set<String> want = new TreeSet<>();
    // Groups 1–2 catch @android:type/name and ?android:type/name. Group 3 catches ?android:name,
    // group 4 <attr/<item name="android:x">, and group 5 an android:x= attribute; the last three
    // are all attrs.
    Pattern ref = Pattern.compile("[@?]android:(\\w+)/([\\w.]+)|\\?android:([\\w.]+)|(?:<attr|<item) name=\"android:(\\w+)\"|\\sandroid:(\\w+)=");
    for (String d : resDirs) for (Path f : walk(Paths.get(d), ".xml")) {
      Matcher m = ref.matcher(Files.readString(f));
      while (m.find()) {
        // E.g. "?android:colorAccent" gives "attr/colorAccent", and
        // "@android:style/Theme.Material" gives "style/Theme.Material".
        String t = m.group(1) != null ? m.group(1) + "/" + m.group(2) : "attr/" + Stream.of(m.group(3), m.group(4), m.group(5)).filter(Objects::nonNull).findFirst().get();
        if (!have.contains(t)) want.add(t);
      }
    }
    // A null parent makes android.R load only from the androidAll jar, never from this tool's own
    // classpath.
    ClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] {Paths.get(opt.get("androidAll")).toUri().toURL()}, null);
    StringBuilder v = new StringBuilder("<resources>\n");
    for (String t : want) {
      String type = t.substring(0, t.indexOf('/')), name = t.substring(t.indexOf('/') + 1);
      int id;
      // Dots become underscores, as in R field names, so style Theme.Material is looked up as
      // field Theme_Material.
      try { id = cl.loadClass("android.R$" + type).getField(name.replace('.', '_')).getInt(null); }
      catch (ReflectiveOperationException e) { continue; } // not public in the SDK either: leave it to aapt to report
      // The <public> tag pins the stub to the same id as the real framework resource, so code
      // compiled against android.R still matches.
      v.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
      // Each public id also needs a definition; these bodies are placeholders of the right
      // resource kind.
      switch (type) {
        case "attr": v.append("  <attr name=\"" + name + "\" />\n"); break;
        case "style": v.append("  <style name=\"" + name + "\"/>\n"); break;
        case "id": v.append("  <item type=\"id\" name=\"" + name + "\"/>\n"); break;
        case "color": case "drawable": v.append("  <item type=\"" + type + "\" name=\"" + name + "\">#00000000</item>\n"); break;
        case "dimen": v.append("  <dimen name=\"" + name + "\">0dp</dimen>\n"); break;
        case "string": v.append("  <string name=\"" + name + "\">" + name + "</string>\n"); break;
        case "bool": v.append("  <bool name=\"" + name + "\">false</bool>\n"); break;
        case "integer": v.append("  <integer name=\"" + name + "\">0</integer>\n"); break;
        default: v.append("  <item type=\"" + type + "\" name=\"" + name + "\">0</item>\n");
      }
    }
    Path dir = target.resolve("shim");
    deleteTree(dir); Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("res/values/values.xml"), v.append("</resources>\n").toString());
    // The package "android" makes @android:... references resolve against the shim, alongside
    // framework-res.apk.
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path apk = dir.resolve("shim.apk");
    run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(), "-F", apk.toString()), true);
    System.out.println("[android-prep] stubbed " + want.size() + " framework resources newer than framework-res.apk, e.g. "
        + want.stream().limit(3).collect(Collectors.joining(", ")));
    return apk;
  }

  static final String NEEDS = "needs Debian's aapt and framework-res.apk: apt-get install aapt android-framework-res";

  static String run(List<String> cmd, boolean echo) throws Exception {
    Process p;
    // A failed start, such as aapt not being on the PATH, becomes the install hint.
    try { p = new ProcessBuilder(cmd).redirectErrorStream(true).start(); } catch (IOException e) { throw new IllegalStateException(NEEDS, e); }
    // All output (stderr merged) is read before waitFor, so the child cannot stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (echo || rc != 0) // aapt warns per lookup of a stubbed attr ("ResourceType W"): drop that noise
      out.lines().filter(l -> !l.contains("ResourceType W") && !l.startsWith("warning: Package not found for resource #0101")).forEach(System.out::println);
    // A nonzero exit stops the build; the message names only the tool and its subcommand.
    if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + cmd.get(0) + " " + cmd.get(1));
    return out;
  }

  /**
   * Sorting fixes the unpack order, which decides whose classes win a clash. The listing is not
   * recursive.
   */
  static List<Path> list(Path dir, String ext) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(ext)).sorted().collect(Collectors.toList()); }
  }

  /**
   * Recursive and unsorted.
   */
  static List<Path> walk(Path dir, String ext) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.walk(dir)) { return s.filter(p -> p.toString().endsWith(ext)).collect(Collectors.toList()); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order deletes files before the folders that contain them, so each folder is empty
    // when it is deleted.
    try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
  }
}
