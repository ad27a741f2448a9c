// Build step run by Maven in generate-sources (java tools/AndroidRes.java BASEDIR PACKAGE AAPT FRAMEWORK_RES):
// puts each AAR's classes.jar onto the class path (test-only AARs onto the test class path), links the app's and
// the libraries' resources with Debian's aapt into target/android/app.ap_, compiles the libraries' R classes and
// writes Robolectric's test_config.properties. The app's own R is src/main/java/.../R.java (ids pinned by
// src/main/res/values/public.xml), so aapt's copy of it is dropped.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class AndroidRes {
    /**
     * Runs in a fixed order: it clears the previous output, unpacks every AAR, links resources
     * with aapt, deletes the app's own R.java from aapt's output, compiles the library R sources,
     * and finally writes the Robolectric config. The javac step depends on aapt having written
     * rDir.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String appPackage = args[1];
        Path target = base.resolve("target");
        Path android = target.resolve("android");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path libRes = android.resolve("res");
        Path rDir = android.resolve("r");
        // Wiping both trees keeps resources and R sources from an AAR that has since left the list
        // from being linked or compiled again.
        deleteTree(libRes);
        deleteTree(rDir);
        Files.createDirectories(rDir);

        // -m writes each R.java under its package path inside the -J directory, which is where the
        // delete of the app's R.java expects it. -I supplies the framework resources that android:
        // references resolve against.
        List<String> command = new ArrayList<>(List.of(args[2], "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[3],
                "-S", base.resolve("src/main/res").toString()));
        List<String> extraPackages = new ArrayList<>();
        for (String aar : aars(android.resolve("aars-main.txt"))) {
            // Each AAR gets its own resource folder named after the file without .aar, so foo.aar
            // goes to target/android/res/foo.
            Path res = libRes.resolve(Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", ""));
            String manifest = "";
            boolean hasResources = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // classes.jar is itself a zip, unpacked into target/classes so its classes
                    // join the app's on the class path.
                    if (name.equals("classes.jar")) {
                        unzip(zip.getInputStream(entry), classes);
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        // Dropping the "res/" prefix maps res/values/values.xml to
                        // res/foo/values/values.xml.
                        Path out = res.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // Only values XML passes through fixValues; every other resource is copied
                        // byte for byte.
                        if (name.startsWith("res/values") && name.endsWith(".xml")) data = fixValues(data);
                        Files.write(out, data);
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
                    } else if (name.equals("R.txt")) {
                        // A missing or empty R.txt leaves hasResources false, so no R class is
                        // generated for that library.
                        hasResources = zip.getInputStream(entry).readAllBytes().length > 0;
                    }
                }
            }
            // An AAR without res entries never gets a folder, so aapt is given no empty -S.
            if (Files.isDirectory(res)) command.addAll(List.of("-S", res.toString()));
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // Only the first package attribute counts; with no manifest the string is empty, find
            // fails and the library is skipped.
            if (hasResources && pkg.find()) extraPackages.add(pkg.group(1));
        }
        // From test-only AARs just the classes are taken; their resources and manifests are not
        // linked.
        for (String aar : aars(android.resolve("aars-test.txt"))) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry jar = zip.getEntry("classes.jar");
                if (jar != null) unzip(zip.getInputStream(jar), testClasses);
            }
        }
        // aapt writes an R.java for each listed package, with ids from this same link, so library
        // R ids match app.ap_.
        if (!extraPackages.isEmpty()) command.addAll(List.of("--extra-packages", String.join(":", extraPackages)));
        Path apk = android.resolve("app.ap_");
        command.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO sends aapt's messages to the build output; any non-zero exit stops the build
        // and shows the full command.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", command));

        // For com.branotix.ax17pro this is r/com/branotix/ax17pro/R.java; Files.delete throws if
        // aapt did not write it.
        Files.delete(rDir.resolve(appPackage.replace('.', '/')).resolve("R.java"));
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        try (var files = Files.walk(rDir)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        // The null streams use System in, out and err; a non-zero result means a compile error.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of the library R classes failed");
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n" + "android_custom_package=" + appPackage + "\n");
    }

    private static List<String> aars(Path list) throws IOException {
        if (!Files.exists(list)) return List.of();
        String text = Files.readString(list).trim();
        // The list is one line of paths joined by the platform separator (":" on Linux); trim
        // drops the trailing newline, and a missing or blank file gives no AARs.
        return text.isEmpty() ? List.of() : List.of(text.split(File.pathSeparator));
    }

    // aapt1 rejects <id name="x"/> and, with an API 29 framework, androidx.core's android:lStar attribute.
    private static byte[] fixValues(byte[] data) throws UnsupportedEncodingException {
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>.
        String xml = new String(data, "UTF-8")
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        return xml.getBytes("UTF-8");
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Skipping directories and the jar's own manifest leaves only class and resource
                // entries; REPLACE_EXISTING lets a later jar overwrite a same-named file from an
                // earlier one.
                if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var paths = Files.walk(dir)) {
            // Reverse order puts children before their parent directory, so each directory is
            // already empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
