/*
 * Build step run after aapt: Debian's aapt (v1) always gives an app an "attr" type as type 1, even
 * empty, so drawable and xml come out as types 2 and 3 while R.java pins them at 1 and 2. This drops
 * the empty attr type from resources.arsc, moves every later type one id down and rewrites each
 * reference to those types in resources.arsc and the compiled XML files of the apk.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ResourceTypes {
    /**
     * Takes the apk path as args[0] and rewrites that same file in place. Every entry is read
     * fully into memory first, resources.arsc through table and compiled XML through references,
     * and only then is the archive reopened for writing.
     */
    public static void main(String[] args) throws Exception {
        // LinkedHashMap keeps the entries in their archive order for the rewrite.
        Map<ZipEntry, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile apk = new ZipFile(args[0])) {
            for (var entries0 = apk.entries(); entries0.hasMoreElements();) {
                ZipEntry entry = entries0.nextElement();
                byte[] data = apk.getInputStream(entry).readAllBytes();
                // A .xml entry is patched only when its first u16 is 3, the chunk type of Android
                // binary XML, so plain-text XML is copied unchanged.
                if (entry.getName().equals("resources.arsc")) data = table(data);
                else if (entry.getName().endsWith(".xml") && u16(data, 0) == 3) references(data, 0, data.length);
                entries.put(entry, data);
            }
        }
        // The ZipFile above is already closed when this stream truncates the same path, so all
        // data must sit in the map by now.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[0]))) {
            for (var item : entries.entrySet()) {
                // A fresh entry carries only the name, so deflated entries get their compressed
                // size and CRC recomputed on write.
                ZipEntry entry = new ZipEntry(item.getKey().getName());
                byte[] data = item.getValue();
                // ZipOutputStream rejects a STORED entry without size and CRC, so both are
                // computed from the possibly rewritten bytes.
                if (item.getKey().getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(data);
                    entry.setMethod(ZipEntry.STORED); entry.setSize(data.length); entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry); out.write(data); out.closeEntry();
            }
        }
    }

    /**
     * Unsigned little-endian 16-bit read, as chunk headers use; bytes 0x00 0x02 give 0x200.
     */
    static int u16(byte[] b, int at) { return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8; }
    static int u32(byte[] b, int at) { return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); }
    static void put32(byte[] b, int at, int value) { ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value); }

    /** Moves each app reference (a Res_value of type reference, 0x7fTTEEEE with TT > 1) one type down. */
    static void references(byte[] b, int from, int to) {
        // Scans every byte offset instead of walking chunks and patches any 8-byte run shaped like
        // a Res_value: size 8, zero res0, data type 1 or 2, top data byte 0x7f and type byte above
        // 1. For example, data 0x7f030001 becomes 0x7f020001.
        for (int at = from; at + 8 <= to; at++) {
            if (b[at] == 8 && b[at + 1] == 0 && b[at + 2] == 0 && (b[at + 3] == 1 || b[at + 3] == 2)
                    && (b[at + 7] & 0xff) == 0x7f && (b[at + 6] & 0xff) > 1) b[at + 6]--;
        }
    }

    static byte[] table(byte[] b) {
        // The global string pool starts right after the table header, and its size field at +4
        // leads to the package chunk.
        int headerSize = u16(b, 2);
        int pool = headerSize, packageAt = pool + u32(b, pool + 4);
        if (u16(b, packageAt) != 0x200) throw new IllegalStateException("no package chunk");
        // The package is cut out by its own size field and rebuilt smaller by pack.
        byte[] pkg = pack(Arrays.copyOfRange(b, packageAt, packageAt + u32(b, packageAt + 4)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Table header and global pool are kept verbatim, followed only by the rebuilt package.
        out.write(b, 0, packageAt); out.write(pkg, 0, pkg.length);
        byte[] result = out.toByteArray();
        // The total size at offset 4 must match the shrunken table.
        put32(result, 4, result.length);
        return result;
    }

    static byte[] pack(byte[] p) {
        // In the ResTable_package layout the 256-byte name puts typeStrings at 268, lastPublicType
        // at 272 and keyStrings at 276, relative to the package start.
        int header = u16(p, 2), typesAt = u32(p, 268), keysAt = u32(p, 276);
        byte[] types = strings(Arrays.copyOfRange(p, typesAt, typesAt + u32(p, typesAt + 4)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = Arrays.copyOf(p, header);
        // The type pool is placed straight after the header and the key pool straight after it, so
        // both offsets come from the new lengths.
        put32(head, 268, header);
        put32(head, 276, header + types.length);
        // lastPublicType drops by one; zero stays zero.
        if (u32(head, 272) > 0) put32(head, 272, u32(head, 272) - 1);
        out.write(head, 0, header); out.write(types, 0, types.length);
        // The key pool is copied unchanged, and chunks are taken to start right after it.
        int keysEnd = keysAt + u32(p, keysAt + 4);
        out.write(p, keysAt, keysEnd - keysAt);
        for (int at = keysEnd; at < p.length; at += u32(p, at + 4)) {
            int kind = u16(p, at), size = u32(p, at + 4);
            byte[] chunk = Arrays.copyOfRange(p, at, at + size);
            // 0x202 is a type spec and 0x201 a type chunk; both hold the type id in byte 8.
            if (kind == 0x201 || kind == 0x202) {
                // Type id 1 is dropped, spec and configurations alike, but only after its spec
                // proves to list no entries.
                if (chunk[8] == 1) {
                    if (kind == 0x202 && u32(chunk, 12) != 0) throw new IllegalStateException("attr type is not empty");
                    continue;
                }
                // Later types shift down one id, e.g. 3 becomes 2.
                chunk[8]--;
                // Values in the chunk body, past its header, get the same renumbering as compiled
                // XML.
                references(chunk, u16(chunk, 2), size);
            }
            out.write(chunk, 0, size);
        }
        byte[] result = out.toByteArray();
        put32(result, 4, result.length);
        return result;
    }

    /** The type string pool without its first string, which must be "attr". */
    static byte[] strings(byte[] s) {
        // ResStringPool_header fields: header size at 2, string count at 8, style count at 12,
        // string data start at 20.
        int header = u16(s, 2), count = u32(s, 8), dataAt = u32(s, 20);
        // A pool with styles is refused, so only the offset table and string data need rebuilding.
        if (u32(s, 12) != 0) throw new IllegalStateException("styled type names");
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) offsets[i] = u32(s, header + 4 * i);
        // Offsets are byte offsets into the data for UTF-8 and UTF-16 alike, so dropping string 0
        // means starting at string 1.
        int first = dataAt + offsets[1];
        // The offset table loses one 4-byte slot, so the data starts 4 bytes earlier.
        int newDataAt = header + 4 * (count - 1);
        int dataLength = s.length - first;
        // Chunk length is rounded up to a multiple of 4, e.g. 49 becomes 52.
        byte[] out = new byte[(newDataAt + dataLength + 3) & ~3];
        System.arraycopy(s, 0, out, 0, header);
        // Example: offsets 0, 10, 24 become 0, 14.
        for (int i = 1; i < count; i++) put32(out, header + 4 * (i - 1), offsets[i] - offsets[1]);
        System.arraycopy(s, first, out, newDataAt, dataLength);
        // Size, count and data start are patched; flags from the copied header are kept.
        put32(out, 4, out.length); put32(out, 8, count - 1); put32(out, 20, newDataAt);
        return out;
    }
}
