/*
 * Turns Maven-resolved AARs into inputs for a plain Java build: each AAR is unpacked, its jars'
 * classes are copied into the scope's class folder, and main-scope res folders and R.txt files are
 * gathered. One aapt run then links the app's and libraries' resources and writes a symbol file,
 * from which writeR builds each library's R. aapt has to finish first, since every id writeR uses
 * comes from that file.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that Maven resolved (their
 * classes into target/classes or target/test-classes, their res/ and R.txt into folders of their
 * own), runs aapt over the app's and the libraries' resources, and writes an R class for each
 * library package with just the symbols its R.txt lists and the app's final ids.
 * Arguments: the target folder, the framework-res.apk that aapt links against.
 */
public class AarPrep {
  public static void main(String[] args) throws Exception {
    Path target = Paths.get(args[0]);
    String frameworkRes = args[1];
    Path gen = target.resolve("generated-sources/r");
    Path aars = target.resolve("aar");
    List<Path> resDirs = new ArrayList<>();
    Map<String, Path> rTxts = new LinkedHashMap<>();
    int n = 0;
    for (String scope : new String[] {"main", "test"}) {
      Path out = target.resolve(scope.equals("main") ? "classes" : "test-classes");
      Files.createDirectories(out);
      for (String aar : readList(target.resolve("aar-" + scope + ".txt"))) {
        // n is shared by both scopes, so two AARs with the same file name still unpack to separate
        // folders, e.g. 0-a.aar and 1-a.aar.
        Path dir = aars.resolve((n++) + "-" + Paths.get(aar).getFileName());
        unzip(new FileInputStream(aar), dir, null);
        for (Path jar : jars(dir)) unzip(new FileInputStream(jar.toFile()), out, "META-INF/");
        // Test-scope AARs give only classes; their resources never reach aapt or writeR.
        if (!scope.equals("main")) continue;
        if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        Path rTxt = dir.resolve("R.txt");
        // An empty R.txt gets no R class, and a second AAR with the same package replaces the
        // first one's file.
        if (Files.exists(rTxt) && Files.size(rTxt) > 0) rTxts.put(packageOf(dir.resolve("AndroidManifest.xml")), rTxt);
      }
    }
    Path symbols = target.resolve("aapt");
    Files.createDirectories(gen);
    Files.createDirectories(symbols);
    // -m makes aapt place R.java under a package folder inside -J; later -S folders are overlays,
    // and --auto-add-overlay keeps resources that only they define.
    List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes, "-S", "src/main/res"));
    for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
    if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
    cmd.addAll(Arrays.asList("--extra-packages", "abbi.io.abbisdk", "-J", gen.toString(),
        "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", symbols.toString()));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    Map<String, String> ids = new HashMap<>();
    for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
      // The limit of 4 keeps a styleable value, which holds spaces, in one field: "int string
      // title 0x7f0a0010" maps "string title" to "0x7f0a0010".
      String[] f = line.split(" ", 4);
      ids.put(f[1] + " " + f[2], f[3]);
    }
    for (Map.Entry<String, Path> e : rTxts.entrySet()) {
      // aapt already writes an R for the package given to --extra-packages; neither listed package
      // gets one from writeR.
      if (e.getKey().equals("com.cyvitia.storage") || e.getKey().equals("abbi.io.abbisdk")) continue;
      writeR(e.getKey(), e.getValue(), ids, gen);
    }
  }

  static List<String> readList(Path file) throws IOException {
    if (!Files.exists(file)) return Collections.emptyList();
    String text = new String(Files.readAllBytes(file)).trim();
    if (text.isEmpty()) return Collections.emptyList();
    // Entries are joined by the platform path separator, ':' on Unix and ';' on Windows.
    return Arrays.asList(text.split(File.pathSeparator));
  }

  static List<Path> jars(Path dir) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
    if (Files.isDirectory(dir.resolve("libs"))) {
      try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
        for (Path jar : s) jars.add(jar);
      }
    }
    return jars;
  }

  static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (skipPrefix != null && entry.getName().startsWith(skipPrefix)) continue;
        Path to = dir.resolve(entry.getName()).normalize();
        // An entry that normalizes to a path outside dir, such as ../x, is not written.
        if (!to.startsWith(dir)) continue;
        if (entry.isDirectory()) { Files.createDirectories(to); continue; }
        Files.createDirectories(to.getParent());
        Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static String packageOf(Path manifest) throws IOException {
    // The first package attribute in the manifest's raw text wins; a manifest with none stops the
    // build.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest)));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    return m.group(1);
  }

  static void writeR(String pkg, Path rTxt, Map<String, String> ids, Path gen) throws IOException {
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String line : Files.readAllLines(rTxt)) {
      String[] f = line.split(" ", 4);
      if (f.length < 4) continue;
      // A field is written only for symbols aapt also produced, and it takes the app's final id
      // rather than the library's own.
      String value = ids.get(f[1] + " " + f[2]);
      if (value == null) continue;
      boolean array = f[0].equals("int[]");
      // A styleable value like { 0x7f010001, 0x7f010002 } becomes the initializer new int[] {
      // 0x7f010001, 0x7f010002 }.
      if (array) value = "new int[] " + value;
      types.computeIfAbsent(f[1], k -> new StringBuilder())
          .append("    public static ").append(array ? "int[] " : "int ").append(f[2])
          .append(" = ").append(value).append(";\n");
    }
    StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
      src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
    }
    src.append("}\n");
    Path dir = gen.resolve(pkg.replace('.', '/'));
    Files.createDirectories(dir);
    Files.write(dir.resolve("R.java"), src.toString().getBytes());
  }
}
