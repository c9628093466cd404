// Build helper: expands the AARs that dependency:copy-dependencies put in a folder.
// Classes (classes.jar and libs/*.jar) go into a class folder; each AAR's res/ goes into
// <resOut>/<aar>/res (mended for Debian's aapt 1), and <resOut>/aars.txt lists "package res-folder"
// for each AAR whose R.txt is not empty.
// Usage: java AarExpand.java <aar folder> <classes out> <res out>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarExpand {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), resOut = Paths.get(args[2]);
        Files.createDirectories(classes);
        Files.createDirectories(resOut);
        StringBuilder list = new StringBuilder();
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order of aars.txt and which AAR's copy of a same-named class lands
        // last in the shared folder; listFiles gives no set order.
        Arrays.sort(files);
        File done = resOut.resolve("aars.txt").toFile();
        // With aars.txt present and every AAR modified no later than it, the earlier output is
        // kept; an empty AAR folder also passes, since allMatch is true over no files.
        if (done.exists() && Arrays.stream(files).allMatch(f -> f.lastModified() <= done.lastModified())) return;
        for (File aar : files) {
            // Only a trailing .aar is cut, so "core-1.0.aar" gives "core-1.0", the folder name
            // under resOut.
            String name = aar.getName().replaceAll("\\.aar$", "");
            String pkg = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        expandJar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        Path out = resOut.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML under values folders (res/values, res/values-v21 and so on) is
                        // rewritten; layouts, drawables and binary files are copied byte for byte.
                        if (n.endsWith(".xml") && n.startsWith("res/values")) data = mend(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute found in the manifest text is taken; a
                        // manifest without one leaves pkg null, which keeps this AAR out of
                        // aars.txt.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // A zero-byte R.txt leaves hasR false, and so does an AAR with no R.txt
                        // entry at all.
                        hasR = zip.getInputStream(e).readAllBytes().length > 0;
                    }
                }
            }
            // All three must hold: resources listed, package known and a res folder written;
            // otherwise the res files stay on disk, but aars.txt does not name them.
            if (hasR && pkg != null && Files.isDirectory(resOut.resolve(name).resolve("res")))
                list.append(pkg).append(' ').append(resOut.resolve(name).resolve("res").toAbsolutePath()).append('\n');
        }
        // Written only after every AAR is processed, so its timestamp marks a completed pass for
        // the check at the top.
        Files.writeString(resOut.resolve("aars.txt"), list.toString());
    }

    // aapt 1 knows neither android:lStar (API 31) nor the <id name="x"/> shorthand.
    static String mend(String xml) {
        // (?m) makes ^ match at each line start, so every whole line holding android:lStar is
        // removed with its line break, along with anything else on that line.
        xml = xml.replaceAll("(?m)^.*android:lStar.*\\R", "");
        // For example, <id name="x"/> becomes <item type="id" name="x"/>; id elements with a body
        // or any other attribute don't match and stay as they are.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    }

    static void expandJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Each jar carries its own module-info and manifest, and in the shared folder these
            // would only overwrite one another.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            byte[] data = jar.readAllBytes();
            // Service files list implementations one per line, so when a later jar brings a
            // same-named file it is appended after a newline rather than replacing the first.
            if (n.startsWith("META-INF/services/") && Files.exists(out)) {
                Files.write(out, ("\n" + new String(data, "UTF-8")).getBytes("UTF-8"), StandardOpenOption.APPEND);
            } else {
                Files.write(out, data);
            }
        }
    }
}
