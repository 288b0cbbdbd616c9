/*
 * Stand-in for the gateway platform's byte array pool: released arrays are handed out again.
 */
package alcatel.tess.hometop.gateways.utils;

import java.util.ArrayList;
import java.util.List;

public class ByteArrayManager {
    private static final List pool = new ArrayList();

    public static synchronized byte[] getByteArray(int size) {
        for (int i = 0; i < pool.size(); i++) {
            byte[] buffer = (byte[]) pool.get(i);
            if (buffer.length >= size) {
                return (byte[]) pool.remove(i);
            }
        }
        return new byte[size];
    }

    public static synchronized void releaseByteArray(byte[] buffer) {
        pool.add(buffer);
    }
}
