/*
 * Computes a 16-byte digest with the MD5 round structure over data supplied in one or more byte
 * arrays. A caller runs md5_init, then any number of md5_append calls, then md5_finish, which
 * writes the result into a caller's array. md5_append cuts the input into 64-byte blocks, keeps
 * any tail of under 64 bytes in state.buf, and adds to a 64-bit bit count. transform mixes each
 * block into four chaining words through 64 steps built from funcF to funcI and rotateLeft. All of
 * this state lives in the single md5_state object, so one instance carries one running digest at a
 * time.
 */
package com.tibco.security;

/**
  * Calculates an MD5-style message digest.
  *
  */

public class md5 {

    /**
     * Only allocates zeroed state; md5_init must still run before any append, because digest_buf
     * does not yet hold the starting words.
     */
    md5() {
        state = new md5_state();
    }

    private md5_state state;

    /**
     * Running digest state: count[0] and count[1] are the low and high words of the number of
     * message bits seen so far, digest_buf holds the four chaining words, and buf keeps the bytes
     * of a block that is not yet full.
     */
    class md5_state {
        int count[] = new int [2];
        int digest_buf[] = new int[4];
        byte buf [] = new byte[64];
    };

    // additive constants for the 64 MD5 steps
    private final int sineConst1 = -680876936;
    private final int sineConst2 = -389564586;
    private final int sineConst3 = 606105819;
    private final int sineConst4 = -1044525330;
    private final int sineConst5 = -176418897;
    private final int sineConst6 = 1200080426;
    private final int sineConst7 = -1473231341;
    private final int sineConst8 = -45705983;
    private final int sineConst9 = 1770035416;
    private final int sineConst10 = -1958414417;
    private final int sineConst11 = -42063;
    private final int sineConst12 = -1990404162;
    private final int sineConst13 = 1804603682;
    private final int sineConst14 = -40341101;
    private final int sineConst15 = -1502002290;
    private final int sineConst16 = 1236535329;
    private final int sineConst17 = -165796510;
    private final int sineConst18 = -1069501632;
    private final int sineConst19 = 643717713;
    private final int sineConst20 = -373897302;
    private final int sineConst21 = -701558691;
    private final int sineConst22 = 38016083;
    private final int sineConst23 = -660478335;
    private final int sineConst24 = -405537848;
    private final int sineConst25 = 568446438;
    private final int sineConst26 = -1019803690;
    private final int sineConst27 = -187363961;
    private final int sineConst28 = 1163531501;
    private final int sineConst29 = -1444681467;
    private final int sineConst30 = -51403784;
    private final int sineConst31 = 1735328473;
    private final int sineConst32 = -1926607734;
    private final int sineConst33 = -378558;
    private final int sineConst34 = -2022574463;
    private final int sineConst35 = 1839030562;
    private final int sineConst36 = -35309556;
    private final int sineConst37 = -1530992060;
    private final int sineConst38 = 1272893353;
    private final int sineConst39 = -155497632;
    private final int sineConst40 = -1094730640;
    private final int sineConst41 = 681279174;
    private final int sineConst42 = -358537222;
    private final int sineConst43 = -722521979;
    private final int sineConst44 = 76029189;
    private final int sineConst45 = -640364487;
    private final int sineConst46 = -421815835;
    private final int sineConst47 = 530742520;
    private final int sineConst48 = -995338651;
    private final int sineConst49 = -198630844;
    private final int sineConst50 = 1126891415;
    private final int sineConst51 = -1416354905;
    private final int sineConst52 = -57434055;
    private final int sineConst53 = 1700485571;
    private final int sineConst54 = -1894986606;
    private final int sineConst55 = -1051523;
    private final int sineConst56 = -2054922799;
    private final int sineConst57 = 1873313359;
    private final int sineConst58 = -30611744;
    private final int sineConst59 = -1560198380;
    private final int sineConst60 = 1309151649;
    private final int sineConst61 = -145523070;
    private final int sineConst62 = -1120210379;
    private final int sineConst63 = 718787259;
    private final int sineConst64 = -343485551;

    // PADDING used to finalize md5 checksum
    private static final byte[] PADDING = {
        121, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0
    };


    // adds two ints bit by bit, carrying explicitly
    final int slowadd (int pos1, int pos2){
        // Adds the two values the way the + operator does, one bit per pass, and returns early
        // when either is zero. Example with 3 and 1: bit 0 gives sum 0 and a carry into bit 1; bit
        // 1 gives sum 0 and a carry into bit 2; bit 2 sets sum to 4. A carry out of bit 31 is
        // shifted away, so results wrap modulo 2^32.
        if(0 == pos1) {
          return pos2;
        } else if(0 == pos2) {
          return pos1;
        } else {
          int carry=0;
          int sum=0;

          for( int i = 0 ; i < 32 ; i++ ) {
            sum |= ( ( pos1 ^ pos2 ^ carry ) & (1<<i) ) ;
            carry = ( ( ( pos1 & pos2 ) | ( pos1 & carry ) | ( pos2 & carry ) ) & (1<<i) ) << 1 ;
          }
          return sum;
        }
    }
    // ROTATE_LEFT rotates x left n bits
    private int rotateLeft(int x, int n) {
        // The >> here is an arithmetic shift, so the mask keeps only the low n bits that came from
        // the top of x. Example: x = 0x80000000 and n = 4 give 0 from the left shift, and
        // 0xFFFFFFF8 masked to 8 from the right shift, so the result is 8. transform only passes n
        // from 4 to 23.
        return (x << n) | (x >> (32 - n) & ~(0xffffFFFF<<n));
    }

   // FF is basic MD5 function
    private int funcF(int x, int y, int z) {
        // Bitwise select: each result bit comes from y where x has a 1, and from z where x has a
        // 0.
        return (((x) & (y)) | (( ~x) & (z)));
    }
    // MD5 round step using F
    private int md5StepF(int addInt, int s, int w, int x, int y, int z, int m) {
        return slowadd(rotateLeft(slowadd(slowadd(w,funcF(x,y,z)),slowadd(m,addInt)),s),x);
    }

    // GG is basic MD5 function
    private int funcG(int x, int y, int z) {
        // Bitwise select keyed on z: each bit comes from x where z has a 1, and from y where z has
        // a 0.
        return (((x) & (z)) | (( ~z) & (y)));
    }
    private int md5StepG(int addInt, int s, int w, int x, int y, int z, int m) {
        return slowadd(rotateLeft(slowadd(slowadd(w,funcG(x,y,z)),slowadd(m,addInt)),s),x);
    }

    // HH is basic MD5 function
    private int funcH(int x, int y, int z) {
        // Bitwise parity of the three inputs.
        return (((x)) ^ (y) ^ (z));
    }
    private int md5StepH(int addInt, int s, int w, int x, int y, int z, int m) {
        return slowadd(rotateLeft(slowadd(slowadd(w,funcH(x,y,z)),slowadd(m,addInt)),s),x);
    }

    // II is basic MD5 function
    private int funcI(int x, int y, int z) {
        // XORs y with the OR of x and the complement of z.
        return ((y) ^ (((x) | ( ~z))));
    }
    private int md5StepI(int addInt, int s, int w, int x, int y, int z, int m) {
        return slowadd(rotateLeft(slowadd(slowadd(w,funcI(x,y,z)),slowadd(m,addInt)),s),x);
    }

    // transform md5 digest
    private void transform(byte[] data) {
        // The chaining words are copied into locals, so digest_buf stays unchanged until the sums
        // at the end of the method. data must hold at least 64 bytes; only the first 64 are read.
        int a = state.digest_buf[0];
        int b = state.digest_buf[1];
        int c = state.digest_buf[2];
        int d = state.digest_buf[3];

        int[] x = new int[16];
        int src = 0;
        for (int i = 0; i < 16; i++) {
            // Words are read little-endian: the bytes 01 02 03 04 become 0x04030201.
            x[i] = ((data[src ] & 0xff)) |
                   ((data[src+1] & 0xff)<<8) |
                   ((data[src+2] & 0xff)<<16) |
                   ((data[src+3] & 0xff)<<24);
            src += 4;
        }

        /* Round 1 */
        a = md5StepF(sineConst1,   7, a, b, c, d, x[ 0]);
        d = md5StepF(sineConst2,  12, d, a, b, c, x[ 1]);
        c = md5StepF(sineConst3,  17, c, d, a, b, x[ 2]);
        b = md5StepF(sineConst4,  22, b, c, d, a, x[ 3]);
        a = md5StepF(sineConst5,   7, a, b, c, d, x[ 4]);
        d = md5StepF(sineConst6,  12, d, a, b, c, x[ 5]);
        c = md5StepF(sineConst7,  17, c, d, a, b, x[ 6]);
        b = md5StepF(sineConst8,  22, b, c, d, a, x[ 7]);
        a = md5StepF(sineConst9,   7, a, b, c, d, x[ 8]);
        d = md5StepF(sineConst10, 12, d, a, b, c, x[ 9]);
        c = md5StepF(sineConst11, 17, c, d, a, b, x[10]);
        b = md5StepF(sineConst12, 22, b, c, d, a, x[11]);
        a = md5StepF(sineConst13,  7, a, b, c, d, x[12]);
        d = md5StepF(sineConst14, 12, d, a, b, c, x[13]);
        c = md5StepF(sineConst15, 17, c, d, a, b, x[14]);
        b = md5StepF(sineConst16, 22, b, c, d, a, x[15]);

        /* Round 2 */
        a = md5StepG(sineConst17,  5, a, b, c, d, x[ 1]);
        d = md5StepG(sineConst18,  9, d, a, b, c, x[ 6]);
        c = md5StepG(sineConst19, 14, c, d, a, b, x[11]);
        b = md5StepG(sineConst20, 20, b, c, d, a, x[ 0]);
        a = md5StepG(sineConst21,  5, a, b, c, d, x[ 5]);
        d = md5StepG(sineConst22,  9, d, a, b, c, x[10]);
        c = md5StepG(sineConst23, 14, c, d, a, b, x[15]);
        b = md5StepG(sineConst24, 20, b, c, d, a, x[ 4]);
        a = md5StepG(sineConst25,  5, a, b, c, d, x[ 9]);
        d = md5StepG(sineConst26,  9, d, a, b, c, x[14]);
        c = md5StepG(sineConst27, 14, c, d, a, b, x[ 3]);
        b = md5StepG(sineConst28, 20, b, c, d, a, x[ 8]);
        a = md5StepG(sineConst29,  5, a, b, c, d, x[13]);
        d = md5StepG(sineConst30,  9, d, a, b, c, x[ 2]);
        c = md5StepG(sineConst31, 14, c, d, a, b, x[ 7]);
        b = md5StepG(sineConst32, 20, b, c, d, a, x[12]);

        /* Round 3 */
        a = md5StepH(sineConst33,  4, a, b, c, d, x[ 5]);
        d = md5StepH(sineConst34, 11, d, a, b, c, x[ 8]);
        c = md5StepH(sineConst35, 16, c, d, a, b, x[11]);
        b = md5StepH(sineConst36, 23, b, c, d, a, x[14]);
        a = md5StepH(sineConst37,  4, a, b, c, d, x[ 1]);
        d = md5StepH(sineConst38, 11, d, a, b, c, x[ 4]);
        c = md5StepH(sineConst39, 16, c, d, a, b, x[ 7]);
        b = md5StepH(sineConst40, 23, b, c, d, a, x[10]);
        a = md5StepH(sineConst41,  4, a, b, c, d, x[13]);
        d = md5StepH(sineConst42, 11, d, a, b, c, x[ 0]);
        c = md5StepH(sineConst43, 16, c, d, a, b, x[ 3]);
        b = md5StepH(sineConst44, 23, b, c, d, a, x[ 6]);
        a = md5StepH(sineConst45,  4, a, b, c, d, x[ 9]);
        d = md5StepH(sineConst46, 11, d, a, b, c, x[12]);
        c = md5StepH(sineConst47, 16, c, d, a, b, x[15]);
        b = md5StepH(sineConst48, 23, b, c, d, a, x[ 2]);

        /* Round 4 */
        a = md5StepI(sineConst49,  6, a, b, c, d, x[ 0]);
        d = md5StepI(sineConst50, 10, d, a, b, c, x[ 7]);
        c = md5StepI(sineConst51, 15, c, d, a, b, x[14]);
        b = md5StepI(sineConst52, 21, b, c, d, a, x[ 5]);
        a = md5StepI(sineConst53,  6, a, b, c, d, x[12]);
        d = md5StepI(sineConst54, 10, d, a, b, c, x[ 3]);
        c = md5StepI(sineConst55, 15, c, d, a, b, x[10]);
        b = md5StepI(sineConst56, 21, b, c, d, a, x[ 1]);
        a = md5StepI(sineConst57,  6, a, b, c, d, x[ 8]);
        d = md5StepI(sineConst58, 10, d, a, b, c, x[15]);
        c = md5StepI(sineConst59, 15, c, d, a, b, x[ 6]);
        b = md5StepI(sineConst60, 21, b, c, d, a, x[13]);
        a = md5StepI(sineConst61,  6, a, b, c, d, x[ 4]);
        d = md5StepI(sineConst62, 10, d, a, b, c, x[11]);
        c = md5StepI(sineConst63, 15, c, d, a, b, x[ 2]);
        b = md5StepI(sineConst64, 21, b, c, d, a, x[ 9]);

        // Plain + wraps the same way slowadd does, so the block's result is added to the chaining
        // words modulo 2^32.
        state.digest_buf[0] += a;
        state.digest_buf[1] += b;
        state.digest_buf[2] += c;
        state.digest_buf[3] += d;
    }

    /**
     * md5_init - initialize md5 digest
     *
      */
    void md5_init( ) {
        // Also serves as a reset: the count goes back to zero and the four words are reloaded, so
        // an instance can start a new digest after md5_finish. buf is not cleared, but a zero
        // count means the old bytes are overwritten before they are read.
        state.count[1] = state.count[0] = 0;

        state.digest_buf[0] =   1732584193; /* = 0x67452301 */
        state.digest_buf[1] =  -271733879 ; /* =  0xEFCDAB89 */
        state.digest_buf[2] =  -1732584194; /* = 0x98BADCFE */
        state.digest_buf[3] =    271733878; /* =  0x10325476 */
    }

    /**
     * md5_append(input, nLen) - append nLen bytes of array to md5 digest
     *
      */
    void md5_append(byte input[], int nLen)
    {
        int i;
        // Copies only the first nLen bytes, so md5_finish can append a prefix of PADDING. Java
        // throws if nLen is negative or larger than input.length.
        byte[] new_input = new byte[nLen];

        for (i = 0; i < nLen; i++) {
            new_input[i] = input[i];
        }

        this.md5_append(new_input);
    }


    /**
     * md5_append(input) - append array to md5 digest
     *
      */
    void md5_append(byte input[])
    {
        int nLen = input.length;
        int p = 0;
        int o = 0;
        int left = nLen;
        // Bytes already waiting in buf equal the byte count modulo 64. This must be read before
        // count is updated below.
        int offset = (state.count[0] >> 3) & 0x3f;
        // nLen << 3 loses the top three bits of nLen, and the line after the empty-input check
        // adds those bits to count[1].
        int nBits = (nLen << 3);

        if (nLen <= 0) {
            return;
        }

        /* update number of bits */
        state.count[1] += nLen >> 29;
        state.count[0] += nBits;
        if ((state.count[0]) < (nBits))
            state.count[1]++;

        /* process an initial partial block */
        if (offset > 0) {
            // Example: offset 60 and nLen 10 copy 4 bytes, fill buf and transform it, which leaves
            // 6 bytes. Offset 10 and nLen 5 copy all 5 bytes and return early, since the block is
            // still short.
            int copy = (offset + nLen > 64 ?
                  64 - offset : nLen);

            for (int i = 0; i < copy ; i++) {
                state.buf[offset + i] = input[p++];
            }

            if ((offset + copy) < 64) {
                // not enough data to process in a full block
                return;
            }

            left -= copy;
            o += copy;
            this.transform(state.buf);
        }

        /* process full blocks of data */
        for (; left >= 64 ; o += 64 , left -= 64) {
            // A fresh 64-byte block is filled from input at p for each transform, so buf is left
            // untouched while full blocks are processed.
            byte[] block = new byte[64];
            for (int i = 0; i < block.length; i++) {
                block[i] = input[p++];
            }
            this.transform(block);
        }

        /* process final partial block */
        for (int i=0; i < left; i++) {
            // The leftover bytes, fewer than 64, go to the start of buf, where the next append or
            // md5_finish continues filling from the offset.
            state.buf[i] = input[p + i];
        }
    }

    /**
     * md5_finish - append padding and size to md5 digest
     *
      */
    void md5_finish(byte[] input)
    {
        int i;
        // The length is captured before padding, because the padding append itself raises count.
        byte[] cnt = new byte[8];

        for (i = 0; i < 8; i++) {
            // Writes the 64-bit bit count little-endian: i >> 2 picks the word and (i & 3) << 3
            // picks the byte within it.
            cnt[i] = (byte)(state.count[i >> 2] >> ((i & 3) << 3));
        }

        /* generate padding and append it to the digest */
        this.md5_append(PADDING, ((55 - (state.count[0] >> 3)) & 0x3f) + 1);

        /* append length (before padding) */
        this.md5_append(cnt);

        /* store the 16-byte digest into input */
        for (i = 0; i < 16; i++) {
            // input must hold at least 16 bytes. Each chaining word is written low byte first.
            // Since count and digest_buf are now spent, call md5_init again before another digest.
            input[i] = (byte)(state.digest_buf[i >>2] >> ((i & 3) << 3));
        }
    }
}
