/*
 * Encrypts or decrypts one 8-byte block at a time with single DES. setKey must run first. It
 * permutes the key with permutedChoice1, rotates the two 28-bit halves by the shifts schedule, and
 * stores 16 round keys in subKeys. crypt reads the block as a big-endian long and applies the
 * initial permutation. It then runs 16 Feistel rounds through feistel (expansion, round-key XOR,
 * S-boxes, permutation) and ends with the final permutation. Decryption runs the same rounds with
 * the round keys taken in reverse. Every bit shuffle goes through permute, and subKeys is the only
 * per-instance state, so one instance holds one key.
 */
package unnamed;

/**
 * The DES block cipher of FIPS 46-3 on single 8-byte blocks. ResourceUtil.desCrypt runs it three
 * times per block (encrypt-decrypt-encrypt) to keep stored passwords.
 */
public final class DesBlockCipher {

    /**
     * Bit positions count from 1 at the most significant bit of the 64-bit block; permute reads
     * them with width 64.
     */
    private static final byte[] initialPermutation = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    private static final byte[] finalPermutation = {
        40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
        38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
        36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };

    /**
     * Widens a 32-bit half to 48 bits; some positions repeat, and positions 32 and 1 wrap around
     * the ends.
     */
    private static final byte[] expansion = {
        32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13,
        12, 13, 14, 15, 16, 17, 16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
        24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };

    /**
     * Reorders the 32 bits coming out of the S-boxes.
     */
    private static final byte[] permutation = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    /**
     * Has only 56 entries, and positions 8, 16, ..., 64 never appear, so the low bit of each key
     * byte is dropped here.
     */
    private static final byte[] permutedChoice1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    /**
     * Picks 48 of the 56 bits of the rotated halves; it is read with width 56.
     */
    private static final byte[] permutedChoice2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    /**
     * Left rotations per round; they sum to 28, so the halves return to their start after round
     * 16.
     */
    private static final byte[] shifts = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    // S1 to S8, each 4 rows of 16
    private static final byte[][] sBoxes = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    /**
     * Filled by setKey and indexed by encryption round.
     */
    private final long[] subKeys = new long[16];

    /**
     * The flag is kept for the caller's signature; DES itself ignores the key's parity bits.
     */
    public DesBlockCipher(boolean checkParity) {
    }

    // Bit n (1 = most significant of width bits) of value goes to output position i of the table.
    private static long permute(long value, byte[] table, int width) {
        long result = 0L;
        for (int i = 0; i < table.length; i++) {
            // Entries count from the top bit, hence the shift width - table[i]; for example, width
            // 64 and entry 58 give value >>> 6. The output width equals table.length.
            result = (result << 1) | ((value >>> (width - table[i])) & 1L);
        }
        return result;
    }

    private static long readBlock(byte[] data, int offset) {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            // Big-endian: data[offset] ends up in the top byte. The 0xFF mask stops sign extension
            // of bytes of 0x80 and up.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static void writeBlock(long value, byte[] data, int offset) {
        for (int i = 7; i >= 0; i--) {
            // Stores the low byte last, mirroring readBlock; the cast keeps only 8 bits.
            data[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * Takes the 8 key bytes at offset and prepares the 16 round keys.
     */
    public final void setKey(byte[] key, int offset) {
        long permuted = permute(readBlock(key, offset), permutedChoice1, 64);
        // The top 28 of the 56 permuted bits form the C half, and the bottom 28 form D.
        int c = (int) (permuted >>> 28) & 0x0FFFFFFF;
        int d = (int) permuted & 0x0FFFFFFF;
        for (int round = 0; round < 16; round++) {
            for (int s = 0; s < shifts[round]; s++) {
                // Rotates within 28 bits: bit 27 wraps to bit 0, and the mask drops the bit
                // shifted past bit 27.
                c = ((c << 1) | (c >>> 27)) & 0x0FFFFFFF;
                d = ((d << 1) | (d >>> 27)) & 0x0FFFFFFF;
            }
            // c and d keep their rotation from round to round, so the shifts add up over the
            // rounds.
            subKeys[round] = permute(((long) c << 28) | d, permutedChoice2, 56);
        }
    }

    private static int feistel(int half, long subKey) {
        // The mask keeps a negative half from filling the upper bits of the long.
        long mixed = permute(half & 0xFFFFFFFFL, expansion, 32) ^ subKey;
        long substituted = 0L;
        for (int box = 0; box < 8; box++) {
            // Box 0 takes bits 47..42 and box 7 takes bits 5..0.
            int six = (int) (mixed >>> (42 - 6 * box)) & 0x3F;
            // The outer bits give the row and the middle four the column; six = 35 (100011) gives
            // row 3, column 1.
            int row = ((six & 0x20) >> 4) | (six & 1);
            int column = (six >> 1) & 0x0F;
            substituted = (substituted << 4) | sBoxes[box][row * 16 + column];
        }
        return (int) permute(substituted, permutation, 32);
    }

    private void crypt(byte[] in, int inOffset, byte[] out, int outOffset, boolean decrypt) {
        long block = permute(readBlock(in, inOffset), initialPermutation, 64);
        int left = (int) (block >>> 32);
        int right = (int) block;
        for (int round = 0; round < 16; round++) {
            // Decryption takes subKeys 15 down to 0.
            int next = left ^ feistel(right, subKeys[decrypt ? 15 - round : round]);
            left = right;
            right = next;
        }
        // the halves are swapped after the last round
        long preOutput = ((long) right << 32) | (left & 0xFFFFFFFFL);
        writeBlock(permute(preOutput, finalPermutation, 64), out, outOffset);
    }

    public final void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        // setKey must have run first. The whole block is read before any output is written, so in
        // and out may be the same bytes.
        crypt(in, inOffset, out, outOffset, false);
    }

    public final void decrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        crypt(in, inOffset, out, outOffset, true);
    }
}
