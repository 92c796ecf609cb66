/*
 * Rewrites an aapt-built resource zip so that two type ids of package 0x7f trade places wherever
 * an id is encoded. main copies every entry to a temp file and patches the bytes on the way.
 * resources.arsc goes through table, tablePackage, swapPoolStrings and tableType, and binary XML
 * goes through xmlTree. Each id passes through id and swapType, which read the static fields a and
 * b, so main must set those before any entry is walked.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Swaps two resource type ids of package 0x7f in an aapt-built resources.ap_ (resources.arsc and every compiled XML).
 * aapt v1 insists on attr = type 1; the shipped androidx/cardview/R.java has attr = type 3.
 * Usage: java build/ResTypeSwap.java resources.ap_ 1 3
 */
public class ResTypeSwap {

    /**
     * The two type numbers to exchange, taken from the arguments before any entry is patched.
     */
    static int a;
    static int b;

    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        a = Integer.parseInt(args[1]);
        b = Integer.parseInt(args[2]);
        // Output goes to a sibling file, so the input stays intact until the final move.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        int arsc = 0;
        int xml = 0;
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry ze = e.nextElement();
                byte[] data;
                try (InputStream is = in.getInputStream(ze)) {
                    data = is.readAllBytes();
                }
                // The resource formats are little-endian, and all reads and writes use absolute
                // offsets, so data is patched in place without moving the buffer position.
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // XML entries are patched only if they start with a binary XML chunk (type 0x0003)
                // at least 8 bytes long, so plain-text XML is copied unchanged.
                if (ze.getName().equals("resources.arsc")) {
                    table(buf);
                    arsc++;
                } else if (ze.getName().endsWith(".xml") && data.length >= 8 && buf.getShort(0) == 0x0003) {
                    xmlTree(buf);
                    xml++;
                }
                // A fresh entry is built because ze's recorded sizes and CRC describe the
                // unpatched bytes.
                ZipEntry ne = new ZipEntry(ze.getName());
                ne.setMethod(ze.getMethod());
                // Stored entries need size, compressed size and CRC set before putNextEntry.
                // Deflated entries get these while being written.
                if (ze.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    ne.setSize(data.length);
                    ne.setCompressedSize(data.length);
                    ne.setCrc(crc.getValue());
                }
                out.putNextEntry(ne);
                out.write(data);
                out.closeEntry();
            }
        }
        // Checked before the move, so a zip without a table leaves the input file as it was.
        if (arsc != 1) {
            throw new IllegalStateException("no resources.arsc in " + apk);
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("ResTypeSwap: types " + a + "<->" + b + " in resources.arsc and " + xml + " XML files");
    }

    /**
     * With a=1 and b=3, 1 gives 3, 3 gives 1, and 2 gives 2.
     */
    static int swapType(int t) {
        return t == a ? b : t == b ? a : t;
    }

    /** Swaps the type of a 0x7fTTEEEE id. */
    static int id(int v) {
        if ((v >>> 24) != 0x7f) {
            return v;
        }
        // Only bits 16-23 change. With a=1 and b=3, 0x7f010005 becomes 0x7f030005, while ids of
        // other packages return unchanged above.
        return (v & 0xff00ffff) | (swapType((v >>> 16) & 0xff) << 16);
    }

    static void fixId(ByteBuffer buf, int pos) {
        buf.putInt(pos, id(buf.getInt(pos)));
    }

    /** Res_value at pos: size(2) res0(1) dataType(1) data(4). */
    static void value(ByteBuffer buf, int pos) {
        // Only reference and attribute kinds carry an id in data. Strings, colours, dimensions and
        // other kinds are left alone.
        int type = buf.get(pos + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) {
            fixId(buf, pos + 4);
        }
    }

    static void table(ByteBuffer buf) {
        // Chunks follow the header back to back, each stepped over by the size stored at its
        // offset 4.
        int headerSize = buf.getShort(2) & 0xffff;
        int size = buf.getInt(4);
        for (int p = headerSize; p < size; p += buf.getInt(p + 4)) {
            // Only package chunks are visited. The global value string pool and any other chunk
            // are skipped.
            if (buf.getShort(p) == 0x0200) {
                tablePackage(buf, p);
            }
        }
    }

    static void tablePackage(ByteBuffer buf, int pkg) {
        if (buf.getInt(pkg + 8) != 0x7f) {
            return;
        }
        int headerSize = buf.getShort(pkg + 2) & 0xffff;
        int size = buf.getInt(pkg + 4);
        // The offset follows the 4-byte id and the 256-byte UTF-16 name, and is relative to the
        // package start.
        int typeStrings = pkg + buf.getInt(pkg + 8 + 4 + 256);
        // Type id n is named by pool entry n-1, so swapping entries a-1 and b-1 keeps names paired
        // with the swapped ids.
        swapPoolStrings(buf, typeStrings, a - 1, b - 1);
        for (int p = pkg + headerSize; p < pkg + size; p += buf.getInt(p + 4)) {
            // In both type spec and type chunks, the type id byte sits at offset 8, right after
            // the chunk header.
            int type = buf.getShort(p) & 0xffff;
            if (type == 0x0202) { // RES_TABLE_TYPE_SPEC_TYPE
                buf.put(p + 8, (byte) swapType(buf.get(p + 8) & 0xff));
            } else if (type == 0x0201) { // RES_TABLE_TYPE_TYPE
                tableType(buf, p);
            }
        }
    }

    /** Swaps two strings of a string pool by swapping their offsets. */
    static void swapPoolStrings(ByteBuffer buf, int pool, int i, int j) {
        int count = buf.getInt(pool + 8);
        if (i >= count || j >= count) {
            throw new IllegalStateException("type string pool has " + count + " entries");
        }
        // The offset array starts right after the pool header, whose size is at offset 2. The
        // string count is at offset 8.
        int offsets = pool + (buf.getShort(pool + 2) & 0xffff);
        // Only two offsets trade places; the string bytes stay put. With i=0 and j=2, index 0 then
        // reads the former index-2 string.
        int oi = buf.getInt(offsets + 4 * i);
        buf.putInt(offsets + 4 * i, buf.getInt(offsets + 4 * j));
        buf.putInt(offsets + 4 * j, oi);
    }

    static void tableType(ByteBuffer buf, int p) {
        buf.put(p + 8, (byte) swapType(buf.get(p + 8) & 0xff));
        // Sparse chunks hold index/offset pairs instead of one offset per entry, which the loop
        // below cannot read.
        if ((buf.get(p + 9) & 0x01) != 0) {
            throw new IllegalStateException("sparse type chunks are not handled");
        }
        int headerSize = buf.getShort(p + 2) & 0xffff;
        int entryCount = buf.getInt(p + 12);
        int entriesStart = p + buf.getInt(p + 16);
        for (int i = 0; i < entryCount; i++) {
            int off = buf.getInt(p + headerSize + 4 * i);
            // -1 marks an entry that has no value in this configuration.
            if (off == -1) {
                continue;
            }
            int e = entriesStart + off;
            int entrySize = buf.getShort(e) & 0xffff;
            int flags = buf.getShort(e + 2) & 0xffff;
            if ((flags & 0x0001) != 0) { // FLAG_COMPLEX: ResTable_map_entry
                fixId(buf, e + 8); // parent
                // Map items start entrySize bytes after e. Each is 12 bytes: an attribute id, then
                // an 8-byte Res_value.
                int count = buf.getInt(e + 12);
                int m = e + entrySize;
                for (int k = 0; k < count; k++, m += 12) {
                    fixId(buf, m); // name (attr id)
                    value(buf, m + 4);
                }
            } else {
                value(buf, e + entrySize);
            }
        }
    }

    static void xmlTree(ByteBuffer buf) {
        int headerSize = buf.getShort(2) & 0xffff;
        int size = buf.getInt(4);
        for (int p = headerSize; p < size; p += buf.getInt(p + 4)) {
            int type = buf.getShort(p) & 0xffff;
            int h = buf.getShort(p + 2) & 0xffff;
            int chunkSize = buf.getInt(p + 4);
            if (type == 0x0180) { // RES_XML_RESOURCE_MAP_TYPE
                // The map is an array of 4-byte attribute ids, so every word is remapped.
                for (int q = p + h; q < p + chunkSize; q += 4) {
                    fixId(buf, q);
                }
            } else if (type == 0x0102) { // RES_XML_START_ELEMENT_TYPE
                // attributeStart, attributeSize and attributeCount sit at offsets 8, 10 and 12 of
                // the element extension.
                int ext = p + h;
                int attrStart = buf.getShort(ext + 8) & 0xffff;
                int attrSize = buf.getShort(ext + 10) & 0xffff;
                int attrCount = buf.getShort(ext + 12) & 0xffff;
                for (int k = 0; k < attrCount; k++) {
                    // The typed value follows the namespace, name and raw value fields, 4 bytes
                    // each.
                    value(buf, ext + attrStart + k * attrSize + 12);
                }
            } else if (type == 0x0104) { // RES_XML_CDATA_TYPE
                // The typed value follows a 4-byte string index.
                value(buf, p + h + 4);
            }
        }
    }
}
