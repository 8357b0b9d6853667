package com.syleren.a2.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update server at https://updates.example: GET /download answers a page with
 * one link /downloads/{versionCode}/{sha256}.apk per published APK, both read from the file itself
 * (versionCode through aapt, SHA-256 of its bytes), and each link serves the file's current bytes
 * with their Content-Length. With nothing published, /download answers 404.
 */
public final class UpdateServer {
    private static final Map<String, File> links = new LinkedHashMap<>();

    private UpdateServer() {}

    public static synchronized void publish(File... apks) throws Exception {
        links.clear();
        for (File apk : apks) {
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
            links.put("/downloads/" + versionCode(apk) + "/" + sha + ".apk", apk);
        }
        HttpsOrigins.route("/download", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File apk;
            StringBuilder page = new StringBuilder("<html><body><h1>A2 训练</h1>");
            synchronized (UpdateServer.class) {
                apk = links.get(path);
                for (String link : links.keySet()) page.append("<p><a href=\"").append(link).append("\">下载</a></p>");
            }
            if (path.equals("/download") && !links.isEmpty())
                HttpsOrigins.answer(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            else if (apk != null)
                HttpsOrigins.answer(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            else HttpsOrigins.answer(exchange, 404, "text/plain", new byte[0]);
        });
    }

    /** An APK of the app itself with another versionCode, packaged by aapt from the project's manifest and res/. */
    public static File apk(int versionCode) throws Exception {
        File apk = File.createTempFile("update-" + versionCode + "-", ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-I", "target/android/framework-attrs.apk",
                "--version-code", String.valueOf(versionCode), "--replace-version", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        aapt.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        if (aapt.waitFor() != 0) throw new java.io.IOException("aapt failed");
        return apk;
    }

    static int versionCode(File apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        aapt.waitFor();
        Matcher code = Pattern.compile("versionCode='([0-9]+)'").matcher(badging);
        if (!code.find()) throw new IllegalArgumentException("not an APK: " + apk);
        return Integer.parseInt(code.group(1));
    }
}
