/*
 * main runs top to bottom. It clears the previous outputs and regenerates the assets and icons.
 * Then it walks the classpath, unpacking each AAR's jars into classes and its resources into a
 * numbered folder that becomes one more -S input. aapt runs only once every AAR is unpacked,
 * because only then are the -S list and the package list complete. Afterwards the generated R
 * sources are patched and the Robolectric properties are written. Every source path is relative,
 * so the tool must run from the project root.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

import javax.imageio.ImageIO;

/**
 * Build step run by Maven (java tools/AndroidBuild.java TARGET): unpacks the classes of every AAR
 * listed in TARGET/classpath.txt into TARGET/classes, rewrites each AAR's res/ so that Debian's
 * aapt 1 accepts it, links everything into TARGET/resources.ap_ with R.java sources, and writes
 * Robolectric's test_config.properties. The assets are src/main/assets together with what git
 * holds no binary of: the placeholder pictures, one solid colour each, made here, and the fonts,
 * copied from Debian's fonts-dejavu-core. The editor's worded button icons are made here too.
 */
public class AndroidBuild {
   /**
    * The framework resources that aapt links against with -I; this file and the fonts folder below
    * must exist on the build machine.
    */
   static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
   static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

   public static void main(String[] args) throws Exception {
      // TARGET is the only argument; it is made absolute because aapt and the properties file
      // receive these paths.
      Path target = Paths.get(args[0]).toAbsolutePath();
      Path classes = target.resolve("classes");
      Path aarRes = target.resolve("aar-res");
      Path rDir = target.resolve("generated-sources/r");
      // Old AAR resources and R sources are deleted, so nothing of an AAR that has left the
      // classpath survives; classes is not cleared, and unpacked entries overwrite files of the
      // same name.
      deleteTree(aarRes);
      deleteTree(rDir);
      Files.createDirectories(rDir);
      Path assets = target.resolve("assets");
      makeAssets(assets);
      Path icons = target.resolve("res");
      makeIcons(icons);
      // -f overwrites the output and -m puts R.java under package folders in -J.
      // --auto-add-overlay lets resources that exist only in later -S folders be added instead of
      // rejected.
      List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
         "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res", "-S", icons.toString()));
      Set<String> packages = new TreeSet<>();
      // A single line of paths joined by the platform's path separator; only the .aar entries
      // matter here.
      String classpath = Files.readString(target.resolve("classpath.txt")).trim();
      int index = 0;
      for (String entry : classpath.split(File.pathSeparator)) {
         if (!entry.endsWith(".aar")) {
            continue;
         }
         // Each AAR gets its own numbered folder, so files with the same name from different AARs
         // never meet; index counts AARs only.
         Path res = aarRes.resolve(String.valueOf(index++)).resolve("res");
         // Only AARs that kept resources become -S folders, but one with just an R.txt still adds
         // its package inside unpackAar.
         if (unpackAar(Paths.get(entry), classes, res, packages)) {
            command.add("-S");
            command.add(res.toString());
         }
      }
      // --extra-packages makes aapt write an R class for each AAR's package too. Packages a and b,
      // for example, give "a:b", and the TreeSet keeps them sorted and free of duplicates.
      command.addAll(List.of("-A", assets.toString(), "-J", rDir.toString(),
         "-F", target.resolve("resources.ap_").toString(), "--extra-packages", String.join(":", packages)));
      // inheritIO sends aapt's messages to the build's console; a nonzero exit stops the build
      // before R is patched.
      Process aapt = new ProcessBuilder(command).inheritIO().start();
      if (aapt.waitFor() != 0) {
         throw new IllegalStateException("aapt failed");
      }
      // This must follow aapt, since it edits the R sources that aapt has just written.
      addLStar(rDir);
      // Robolectric reads this file from the test classpath at this path; it names the linked
      // package, the manifest and the package used to find R.
      Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
      Files.createDirectories(config.getParent());
      Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_")
         + "\nandroid_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
         + "\nandroid_custom_package=app.quateza\n");
   }

   static void makeAssets(Path assets) throws IOException {
      // Assets are rebuilt from nothing on each run.
      deleteTree(assets);
      Path source = Paths.get("src/main/assets");
      try (Stream<Path> files = Files.walk(source)) {
         for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
            // Each source file keeps its relative path under the output folder.
            Path out = assets.resolve(source.relativize(file).toString());
            Files.createDirectories(out.getParent());
            Files.copy(file, out);
         }
      }
      // TYPE_INT_RGB pictures are opaque, so the editor test sees these colours with alpha FF. The
      // watermark is 64 by 16.
      picture(assets.resolve("background/blue.png"), 360, 360, 0x1E3A5F);
      picture(assets.resolve("background/green.png"), 360, 360, 0x2E5E3A);
      picture(assets.resolve("background/maroon.png"), 360, 360, 0x5E2E3A);
      picture(assets.resolve("watermark/watermark.png"), 64, 16, 0xFFC107);
      Files.createDirectories(assets.resolve("fonts"));
      for (String font : List.of("DejaVuSans.ttf", "DejaVuSerif.ttf")) {
         // Files.copy without options fails if the target exists; the deleteTree at the top leaves
         // the folder empty, so these copies go through.
         Files.copy(Paths.get(FONTS + font), assets.resolve("fonts/" + font));
      }
   }

   static void picture(Path file, int width, int height, int rgb) throws IOException {
      // TYPE_INT_RGB has no alpha channel, so every pixel is the one colour.
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < width; x++) {
         for (int y = 0; y < height; y++) {
            image.setRGB(x, y, rgb);
         }
      }
      Files.createDirectories(file.getParent());
      ImageIO.write(image, "png", file.toFile());
   }

   /**
    * The icons of the editor's toggle buttons, at the default density and a phone's: one solid
    * rounded box each, with its word cut out, so that it stays readable when the editor tints the
    * box (SRC_IN) in the accent colour or in grey.
    */
   static void makeIcons(Path res) throws IOException, FontFormatException {
      deleteTree(res);
      // The bold face comes from the same system fonts folder and is used only for the icons.
      Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSans-Bold.ttf"));
      // Each row gives the drawable name, the word to cut out and the box colour as hex RGB.
      String[][] icons = {{"ic_bold", "B", "212121"}, {"ic_italic", "I", "37474F"},
         {"ic_align_left", "Left", "1565C0"}, {"ic_align_center", "Centre", "1976D2"},
         {"ic_align_right", "Right", "1E88E5"}, {"ic_effect_none", "None", "424242"},
         {"ic_effect_shadow", "Shadow", "4E342E"}, {"ic_effect_glow", "Glow", "F9A825"}};
      for (String[] icon : icons) {
         // A scale of 1 for mdpi and 3 for xxhdpi gives boxes of 56 × 28 and 168 × 84 pixels.
         icon(res.resolve("drawable-mdpi/" + icon[0] + ".png"), icon[1], Integer.parseInt(icon[2], 16), font, 1);
         icon(res.resolve("drawable-xxhdpi/" + icon[0] + ".png"), icon[1], Integer.parseInt(icon[2], 16), font, 3);
      }
   }

   /** A box of 56 x 28 dp at the scale of its density, the word as large as fits, cut out in its middle. */
   static void icon(Path file, String word, int rgb, Font font, int scale) throws IOException {
      int width = 56 * scale;
      int height = 28 * scale;
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = image.createGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      graphics.setColor(new Color(rgb));
      // The corner arc is 8 dp at this scale.
      graphics.fillRoundRect(0, 0, width, height, 8 * scale, 8 * scale);
      Font sized = font.deriveFont(18.0F * scale);
      // The room for the word is the width less 4 dp on each side, 48 dp. If a word measures 60
      // pixels at scale 1, fit = 48 / 60 = 0.8 and the font shrinks to 14.4. Because of the min
      // below, fit only ever shrinks the font, never enlarges it.
      double fit = (width - 8.0 * scale) / sized.createGlyphVector(graphics.getFontRenderContext(), word).getVisualBounds().getWidth();
      GlyphVector glyphs = sized.deriveFont(sized.getSize2D() * (float)Math.min(1.0, fit)).createGlyphVector(graphics.getFontRenderContext(), word);
      Rectangle2D bounds = glyphs.getVisualBounds();
      // The Clear composite erases, so the filled glyph outlines become transparent holes in the
      // box.
      graphics.setComposite(AlphaComposite.Clear);
      // Subtracting the bounds' x and y, which lie above and to the side of the baseline, centres
      // the visible ink itself, not the glyphs' advance box.
      graphics.fill(glyphs.getOutline((float)((width - bounds.getWidth()) / 2 - bounds.getX()),
         (float)((height - bounds.getHeight()) / 2 - bounds.getY())));
      graphics.dispose();
      Files.createDirectories(file.getParent());
      ImageIO.write(image, "png", file.toFile());
   }

   /** Returns true when the AAR has resources, which then stand rewritten under res. */
   static boolean unpackAar(Path aar, Path classes, Path res, Set<String> packages) throws IOException {
      // Resources decide whether a -S folder is returned; symbols alone only affect the package
      // list.
      boolean hasRes = false;
      boolean hasSymbols = false;
      Map<String, String> files = new LinkedHashMap<>();
      // Stays empty when the AAR has no manifest; then no package matches and none is added.
      String manifest = "";
      try (ZipFile zip = new ZipFile(aar.toFile())) {
         for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            if (entry.isDirectory()) {
               continue;
            }
            byte[] data = zip.getInputStream(entry).readAllBytes();
            // classes.jar and every jar under libs/ go into the shared classes folder; && binds
            // tighter than ||.
            if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
               unzip(data, classes);
            } else if (name.equals("AndroidManifest.xml")) {
               manifest = new String(data, StandardCharsets.UTF_8);
            } else if (name.equals("R.txt")) {
               // An R.txt with content means the AAR declares resource ids, even when all of its
               // res folders are filtered out below.
               hasSymbols = data.length > 0;
            } else if (name.startsWith("res/") && !tooNew(name.split("/")[1])) {
               hasRes = true;
               if (name.endsWith(".xml")) {
                  // XML is held back until every entry is read, because a macro defined in one
                  // file may be used in another; other files, such as PNGs, are written at once.
                  // The key drops the leading res/.
                  files.put(name.substring(4), new String(data, StandardCharsets.UTF_8));
               } else {
                  Path out = res.resolve(name.substring(4));
                  Files.createDirectories(out.getParent());
                  Files.write(out, data);
               }
            }
         }
      }
      Map<String, String> macros = new HashMap<>();
      // Collects the macro definitions from all of this AAR's XML files; <macro name="m"> x
      // </macro> maps m to "x", since values are trimmed.
      Matcher macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(String.join("\n", files.values()));
      while (macro.find()) {
         macros.put(macro.group(1), macro.group(2).trim());
      }
      for (Map.Entry<String, String> file : files.entrySet()) {
         String text = rewrite(file.getKey(), file.getValue(), macros);
         Path out = res.resolve(file.getKey());
         Files.createDirectories(out.getParent());
         Files.writeString(out, text);
      }
      Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
      // A package counts only when the AAR has resources or symbols; find takes the first package
      // attribute in the manifest text.
      if ((hasRes || hasSymbols) && pkg.find()) {
         packages.add(pkg.group(1));
      }
      return hasRes;
   }

   static boolean tooNew(String folder) {
      Matcher version = Pattern.compile("-v(\\d+)").matcher(folder);
      // Only the first -v number in the name is read: tooNew("values-v30") is true and
      // tooNew("values-night") is false.
      return version.find() && Integer.parseInt(version.group(1)) > 29;
   }

   static String rewrite(String name, String text, Map<String, String> macros) {
      Matcher use = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
      StringBuilder inlined = new StringBuilder();
      while (use.find()) {
         // An unknown macro stays as written, because getOrDefault returns the match itself;
         // quoteReplacement keeps a $ or \ in the value from being read as a group reference.
         use.appendReplacement(inlined, Matcher.quoteReplacement(macros.getOrDefault(use.group(1), use.group())));
      }
      use.appendTail(inlined);
      text = inlined.toString();
      if (name.startsWith("values")) {
         // In order, these steps remove macro definitions, turn <id> into an id item, drop format
         // from android: attrs in either attribute order, and remove the lStar attr. Finally,
         // percent dimens become fraction items: <dimen name="d">50%</dimen> becomes <item
         // name="d" type="dimen" format="fraction">50%</item>.
         text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
            .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      } else if (name.startsWith("layout")) {
         // With @+id/, an id referenced in a layout is created there when no values file declares
         // it.
         text = text.replace("\"@id/", "\"@+id/");
      }
      return text;
   }

   static void unzip(byte[] jar, Path classes) throws IOException {
      try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
         for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            String name = entry.getName();
            // META-INF entries and module-info classes are skipped; parent folders are made as
            // needed.
            if (entry.isDirectory() || name.startsWith("META-INF") || name.endsWith("module-info.class")) {
               continue;
            }
            Path out = classes.resolve(name);
            Files.createDirectories(out.getParent());
            // readAllBytes on a ZipInputStream reads only to the end of the current entry.
            Files.write(out, in.readAllBytes());
         }
      }
   }

   /** aapt 1 cannot make R.styleable.ColorStateListItem_android_lStar, which androidx.core reads. */
   static void addLStar(Path rDir) throws IOException {
      // Captures the number aapt gave ColorStateListItem_lStar, so the new field can reuse it.
      Pattern lStar = Pattern.compile("public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);");
      try (Stream<Path> sources = Files.walk(rDir)) {
         for (Path source : sources.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList())) {
            String text = Files.readString(source);
            Matcher field = lStar.matcher(text);
            // The patch is skipped when the field already exists, so reruns never duplicate it.
            // Only the first match in each file is used: "ColorStateListItem_lStar = 5;" is kept
            // by $0 and followed by a field ColorStateListItem_android_lStar equal to 5.
            if (field.find() && !text.contains("ColorStateListItem_android_lStar")) {
               Files.writeString(source, field.replaceFirst(
                  "$0 public static final int ColorStateListItem_android_lStar=$1;"));
            }
         }
      }
   }

   static void deleteTree(Path dir) throws IOException {
      if (Files.exists(dir)) {
         try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts every child before its folder, so each directory is empty when it
            // is deleted.
            for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
               Files.delete(p);
            }
         }
      }
   }
}
