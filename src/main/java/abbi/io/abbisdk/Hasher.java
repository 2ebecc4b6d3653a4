package abbi.io.abbisdk;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Short stable hash (CRC-32, hex) of view names and labels, used in the path fields and as
 * artifact ids.
 */
public class Hasher {

    public static String hash(String text) {
        CRC32 crc = new CRC32();
        crc.update((text == null ? "" : text).getBytes(Charset.forName("UTF-8")));
        return Long.toHexString(crc.getValue());
    }
}
