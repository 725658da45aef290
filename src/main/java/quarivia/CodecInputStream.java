package quarivia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Expands a byte stream through a lookup table. Each input byte becomes one 16-bit value written
 * high byte first, so output is always twice the bytes consumed.
 */
public class CodecInputStream extends FilterInputStream {

    /**
     * A-law and mu-law tables, indexed by the code with its bits reversed. Each value is the 16-bit
     * sample with its two bytes swapped.
     */
    private static int[] alawTable = {33002, 32789, 43262, 22529, 170, 86, 41210, 24581, 16629, 49162, 43263, 22528, 213, 43,
            20733, 45058, 32994, 32797, 10494, 55297, 138, 118, 41208, 24583, 16625, 49166, 10495, 55296, 197, 59,
            20732, 45059, 33006, 32785, 59646, 6145, 186, 70, 41211, 24580, 16631, 49160, 59647, 6144, 221, 35, 53501,
            12290, 32998, 32793, 26878, 38913, 154, 102, 41209, 24582, 16627, 49164, 26879, 38912, 205, 51, 53500,
            12291, 33000, 32791, 35070, 30721, 162, 94, 8442, 57349, 16628, 49163, 35071, 30720, 209, 47, 4349, 61442,
            32992, 32799, 2302, 63489, 130, 126, 8440, 57351, 16624, 49167, 2303, 63488, 193, 63, 4348, 61443, 33004,
            32787, 51454, 14337, 178, 78, 8443, 57348, 16630, 49161, 51455, 14336, 217, 39, 37117, 28674, 32996, 32795,
            18686, 47105, 146, 110, 8441, 57350, 16626, 49165, 18687, 47104, 201, 55, 37116, 28675, 33003, 32788, 47358,
            18433, 174, 82, 57594, 8197, 49397, 16394, 47359, 18432, 215, 41, 28925, 36866, 32995, 32796, 14590, 51201,
            142, 114, 57592, 8199, 49393, 16398, 14591, 51200, 199, 57, 28924, 36867, 33007, 32784, 63742, 2049, 190,
            66, 57595, 8196, 49399, 16392, 63743, 2048, 223, 33, 61693, 4098, 32999, 32792, 30974, 34817, 158, 98,
            57593, 8198, 49395, 16396, 30975, 34816, 207, 49, 61692, 4099, 33001, 32790, 39166, 26625, 166, 90, 24826,
            40965, 49396, 16395, 39167, 26624, 211, 45, 12541, 53250, 32993, 32798, 6398, 59393, 134, 122, 24824, 40967,
            49392, 16399, 6399, 59392, 195, 61, 12540, 53251, 33005, 32786, 55550, 10241, 182, 74, 24827, 40964, 49398,
            16393, 55551, 10240, 219, 37, 45309, 20482, 32997, 32794, 22782, 43009, 150, 106, 24825, 40966, 49394,
            16397, 22783, 43008, 203, 53, 45308, 20483};
    private static int[] ulawTable = {33922, 31869, 42232, 23559, 1249, 64542, 36094, 29697, 33985, 31806, 38140, 27651, 50416,
            15375, 35071, 30720, 33954, 31837, 42234, 23557, 1257, 64534, 3327, 62464, 34001, 31790, 38141, 27650,
            50420, 15371, 51455, 14336, 33938, 31853, 42233, 23558, 1253, 64538, 52478, 13313, 33993, 31798, 5373,
            60418, 50418, 15373, 43263, 22528, 33970, 31821, 42235, 23556, 1261, 64530, 19711, 46080, 34009, 31782,
            5374, 60417, 50422, 15369, 59647, 6144, 33930, 31861, 9465, 56326, 1251, 64540, 44286, 21505, 33989, 31802,
            54524, 11267, 50417, 15374, 39167, 26624, 33962, 31829, 9467, 56324, 1259, 64532, 11519, 54272, 34005,
            31786, 54525, 11266, 50421, 15370, 55551, 10240, 33946, 31845, 9466, 56325, 1255, 64536, 60670, 5121, 33997,
            31794, 21757, 44034, 50419, 15372, 47359, 18432, 33978, 31813, 9468, 56323, 1263, 64528, 27903, 37888,
            34013, 31778, 21758, 44033, 50423, 15368, 63743, 2048, 33926, 31865, 58616, 7175, 1250, 64541, 40190, 25601,
            33987, 31804, 46332, 19459, 17649, 48142, 37119, 28672, 33958, 31833, 58618, 7173, 1258, 64533, 7423, 58368,
            34003, 31788, 46333, 19458, 17653, 48138, 53503, 12288, 33942, 31849, 58617, 7174, 1254, 64537, 56574, 9217,
            33995, 31796, 13565, 52226, 17651, 48140, 45311, 20480, 33974, 31817, 58619, 7172, 1262, 64529, 23807,
            41984, 34011, 31780, 13566, 52225, 17655, 48136, 61695, 4096, 33934, 31857, 25849, 39942, 1252, 64539,
            48382, 17409, 33991, 31800, 62716, 3075, 17650, 48141, 41215, 24576, 33966, 31825, 25851, 39940, 1260,
            64531, 15615, 50176, 34007, 31784, 62717, 3074, 17654, 48137, 57599, 8192, 33950, 31841, 25850, 39941, 1256,
            64535, 64766, 1025, 33999, 31792, 29949, 35842, 17652, 48139, 49407, 16384, 33982, 31809, 25852, 39939,
            1264, 64527, 31999, 33792, 34015, 31776, 29950, 35841, 17656, 48135, 0, 0};
    /**
     * Points at one of the shared static tables rather than a per-instance copy.
     */
    private int[] activeTable = null;

    /**
     * Constructor
     * @param inStream Encoded input stream
     * @param alaw A-law if true, mu-law otherwise
     */
    public CodecInputStream(InputStream inStream, boolean alaw) throws IOException {
        super(inStream);

        activeTable = alaw ? alawTable : ulawTable;
    }

    /**
     * One value read is not supported for this class, please use
     * read(byte[], int, int) instead.
     *
     * @throws IOException Always, not implemented.
     */
    @Override
    public int read() throws IOException {
        throw new IOException(getClass().getName() + ".read() :\n"
                + "\tDo not support simple read().");
    }

    /**
     * Continuous bytes array read is supported for this class.
     * 
     * @param buffer Buffer which input direct into.
     * @param offset Offset of the input data buffer.
     * @param length Length of the data buffer.
     * @return -1 at the end of the stream, otherwise the number of bytes written.
     * @throws <code>IOException</code>
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {

        // each encoded byte expands to two output bytes
        byte[] encoded = new byte[length >> 1];

        // read bytes
        int count = in.read(encoded);

        // Only half of length is requested, so an odd length leaves its last byte unused. A length
        // of 1 requests zero bytes and returns 0, not -1. The underlying read may return fewer
        // bytes than asked; only those are expanded, so callers needing a full frame must loop.
        if (count == -1) {
            return -1;
        }

        for (int i = 0; i < count; i++) {
            // The index is the unsigned byte value 0..255, so each table must hold 256 entries.
            int value = activeTable[(encoded[i] & 0xFF)];

            buffer[offset++] = (byte) ((value >> 8) & 0xFF);
            buffer[offset++] = (byte) (value & 0xFF);
        }
        // Example: a 320-byte request reads up to 160 encoded bytes and returns at most 320.
        return count << 1;
    }

    /**
     * The correct number of bytes that could be read without blocking.
     * 
     * @return Available bytes that could be read without blocking.
     * @throws IOException In case there is an error while reading data.
     */
    @Override
    public synchronized int available() throws IOException {
        // Reports twice the underlying count, matching the two output bytes per input byte.
        return super.available() << 1;
    }
}
