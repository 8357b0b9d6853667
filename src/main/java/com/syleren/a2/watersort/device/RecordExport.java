/*
 * Writes an export as numbered text segments into one file under a caller-chosen token, hashing
 * the UTF-8 bytes as they are written. The calls run in order: begin opens the file, append takes
 * segments 0, 1, 2 and so on, and finish checks the count and byte total and returns the size and
 * SHA-256. copyTo then streams the file out and re-verifies it, and discard closes everything and
 * deletes the file. All public instance methods synchronize on shared state, and only one token
 * can be open at a time.
 */
package com.syleren.a2.watersort.device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class RecordExport {
  public record Prepared(File file, long bytes, String sha256) {}
  private final File directory; private File file; private FileOutputStream disk; private BufferedOutputStream out;
  /**
   * next is the sequence number the next append must carry, and bytes is the running total of
   * encoded bytes.
   */
  private MessageDigest digest; private String token; private int next; private long bytes; private Prepared prepared;
  public RecordExport(File directory) { this.directory = directory; }
  private static MessageDigest sha() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); } }
  /**
   * Each byte becomes two lowercase hex digits, so a SHA-256 value becomes 64 characters.
   */
  private static String hex(byte[] bytes) { StringBuilder b = new StringBuilder(); for (byte x : bytes) b.append(String.format("%02x", x & 0xff)); return b.toString(); }
  public synchronized void begin(String exportToken) throws IOException { begin(exportToken, null); }

  /** Writes to the given file, or to a new temporary file in the export directory when it is null. */
  synchronized void begin(String exportToken, File destination) throws IOException {
    // begin is rejected while another token is open; a token must be 1 to 80 ASCII letters, digits
    // or hyphens.
    if (token != null || exportToken == null || !exportToken.matches("[A-Za-z0-9-]{1,80}"))
      throw new IOException("EXPORT_BUSY_OR_INVALID");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("EXPORT_STORAGE");
    file = destination == null ? File.createTempFile("a2-record-", ".json.tmp", directory) : destination;
    try {
      disk = new FileOutputStream(file); out = new BufferedOutputStream(disk, 64 * 1024);
    } catch (IOException e) { file.delete(); file = null; throw e; }
    token = exportToken; next = 0; bytes = 0; prepared = null; digest = sha();
  }
  private void check(String value) throws IOException { if (token == null || !token.equals(value)) throw new IOException("EXPORT_TOKEN"); }
  public synchronized void append(String value, int sequence, String segment) throws IOException {
    // Because the sequence must equal next, a duplicate or skipped segment fails. After finish,
    // out is null, so any further append fails.
    check(value); if (out == null || sequence != next || segment == null || segment.isEmpty() || segment.length() > 32768) throw new IOException("EXPORT_SEQUENCE");
    // The strict encoder throws a CharacterCodingException, which is an IOException, on an
    // unpaired surrogate. This happens before anything is written, so next does not advance.
    ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(segment));
    byte[] raw = new byte[encoded.remaining()]; encoded.get(raw); out.write(raw); digest.update(raw); bytes += raw.length; next++;
  }
  public synchronized Prepared finish(String value, int count, long expectedBytes) throws IOException {
    // The caller's count and byte total must both match what was written, and an empty export is
    // rejected.
    check(value); if (out == null || next != count || bytes != expectedBytes || bytes == 0) throw new IOException("EXPORT_INCOMPLETE");
    // The data is synced to storage before the hash is handed out. The token stays open, so copyTo
    // and discard still work.
    out.flush(); disk.getFD().sync(); out.close(); out = null; disk = null;
    return prepared = new Prepared(file, bytes, hex(digest.digest()));
  }
  /**
   * No token is needed here. A missing file or a wrong size returns false without hashing.
   */
  public static boolean matches(File file, long expectedBytes, String expectedSha) throws IOException {
    if (!file.isFile() || file.length() != expectedBytes) return false;
    byte[] buffer = new byte[65536]; MessageDigest replay = sha();
    try (java.io.InputStream input = new FileInputStream(file)) { int read; while ((read = input.read(buffer)) != -1) replay.update(buffer, 0, read); }
    return hex(replay.digest()).equals(expectedSha);
  }
  /** Copies the prepared file and verifies the copied size and hash against the prepared record. */
  public synchronized void copyTo(String value, java.io.OutputStream destination) throws IOException {
    // copyTo can only run after finish has produced a Prepared record.
    check(value); if (prepared == null || destination == null) throw new IOException("EXPORT_NOT_READY");
    MessageDigest replay = sha(); byte[] buffer = new byte[65536]; long copied = 0;
    try (java.io.InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      int read; while ((read = input.read(buffer)) != -1) {
        destination.write(buffer, 0, read); replay.update(buffer, 0, read); copied += read;
      }
    }
    destination.flush();
    // A size or hash that differs from the one finish recorded means the bytes read back are not
    // the bytes that were written.
    if (copied != prepared.bytes || !hex(replay.digest()).equals(prepared.sha256))
      throw new IOException("EXPORT_COPY_MISMATCH");
  }

  public synchronized void discard(String value) {
    // A wrong or stale token is ignored silently.
    if (token == null || !token.equals(value)) return;
    try { if (out != null) out.close(); } catch (IOException ignored) {}
    // The file is deleted whether it was a temporary file or the destination the caller supplied.
    if (file != null) file.delete(); token = null; file = null; disk = null; out = null; prepared = null; digest = null;
  }
}
