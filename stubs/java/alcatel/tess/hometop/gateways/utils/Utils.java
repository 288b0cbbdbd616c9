/*
 * Stand-in for the gateway platform's utilities: a hex dump of a byte range.
 */
package alcatel.tess.hometop.gateways.utils;

public class Utils {
    public static String dumpByteArray(String title, byte[] bytes, int off, int len) {
        StringBuffer buffer = new StringBuffer(title);
        for (int i = 0; i < len; i++) {
            buffer.append(i % 16 == 0 ? "\n" : " ");
            String hex = Integer.toHexString(bytes[off + i] & 0xff);
            buffer.append(hex.length() == 1 ? "0" + hex : hex);
        }
        return buffer.toString();
    }
}
