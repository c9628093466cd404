// Build helper: packages the app's res/ and the res/ of the AARs (build/deps/target/aar-res) with
// Debian's aapt into target/resources.apk, writes the libraries' R classes, and tells Robolectric
// where the apk is. The app's own R.java is the hand-written one in src/main/java.
// Usage: java Aapt.java <project dir> <target dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;

public class Aapt {
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        Path gen = target.resolve("generated-sources/aapt"), apk = target.resolve("resources.apk");
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", project.resolve("src/main/res").toString()));
        StringJoiner packages = new StringJoiner(":");
        for (String line : Files.readAllLines(project.resolve("build/deps/target/aar-res/aars.txt"))) {
            if (line.isBlank()) continue;
            String[] parts = line.split(" ", 2);
            cmd.add("-S");
            cmd.add(parts[1]);
            if (!parts[0].equals("androidx.viewpager")) packages.add(parts[0]);
        }
        cmd.addAll(List.of("--extra-packages", packages.toString(), "-J", gen.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.deleteIfExists(gen.resolve("com/lorsario/cobrosnative1/R.java"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + manifest
                + "\nandroid_custom_package=com.lorsario.cobrosnative1\n");
    }
}
