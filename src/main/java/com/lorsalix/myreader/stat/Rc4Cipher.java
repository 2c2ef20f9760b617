/*
 * Symmetric stream cipher over a 256-entry permutation. initKey scrambles sbox from the key and
 * saves a working copy, and crypt XORs each input byte with a keystream drawn from that copy. One
 * call both encrypts and decrypts, but only from the same starting copy. Because crypt permutes
 * sboxCopy as it runs, call saveState or initKey before processing a message from its start.
 */
package com.lorsalix.myreader.stat;

public class Rc4Cipher
{
    private final int        keySize       = 256;
    private char[]           sbox          = new char[keySize];
    /**
     * sboxCopy is the working state that crypt consumes; sbox keeps the keyed permutation so
     * saveState can restore it.
     */
    private char[]           sboxCopy      = new char[keySize];
    private boolean          initialized   = false;

    public Rc4Cipher()
    {

    }

    /**
     * Starts from the identity permutation, then for each a advances b by the key byte and sbox[a]
     * and swaps the two entries. The key repeats cyclically, so a 3-byte key is used as k0 k1 k2
     * k0 and so on. An empty key fails on key[0]. & 0xff turns a byte such as -1 into 255.
     */
    public void initKey(byte[] key)
    {
        int i, a, b, keyIndex;

        for(a=0; a<keySize; a++)
        {
            sbox[a] = (char)(a % keySize);
        }

        b = 0;
        keyIndex = 0;
        for (a=0; a<keySize; a++)
        {
            b = (b +

                    (key[keyIndex] & 0xff) + sbox[a])

                    % keySize;

            i = sbox[a];
            sbox[a] = sbox[b];
            sbox[b] = (char)i;

            keyIndex = (keyIndex + 1) % key.length;
        }

        initialized = true;
        saveState();
    }

    /**
     * Same schedule with char key elements added as they are. Values above 255 still work because
     * b is reduced modulo 256.
     */
    public void initKey(char[] key)
    {
        int i, a, b, keyIndex;

        for(a=0; a<keySize; a++)
        {
            sbox[a] = (char)(a % keySize);
        }

        b = 0;
        keyIndex = 0;
        for (a=0; a<keySize; a++)
        {
            b = (b + key[keyIndex] + sbox[a]) % keySize;

            i = sbox[a];
            sbox[a] = sbox[b];
            sbox[b] = (char)i;

            keyIndex = (keyIndex + 1) % key.length;
        }

        initialized = true;
        saveState();
    }

    /**
     * Copies the keyed permutation into the working copy. It returns false and copies nothing
     * before initKey has run.
     */
    public boolean saveState()
    {
        if( initialized )
        {
            System.arraycopy( sbox,0,sboxCopy,0,keySize );
            return true;
        }
        else
            return false;
    }

    public void crypt(byte[] src, byte[] dst, int size ) throws Exception
    {
        // 参数检查
        if( src == null )
            throw new Exception("invalid params");
        if( dst == null )
            throw new Exception("invalid params");
        if( size <= 0 )
            throw new Exception("invalid params");

        // 算法对称，加密和解密都用这个函数
        int i=0,j=0;
        // i and j restart at 0 on every call, so a second call continues from the already permuted
        // sboxCopy but not from the previous i and j. src and dst must each hold at least size
        // bytes.
        for( int step = 0; step < size; step++ )
        {
            i = (i+1) % keySize;
            j = (j+sboxCopy[i]) % keySize;

            char t = sboxCopy[i];
            sboxCopy[i] = sboxCopy[j];
            sboxCopy[j] = t;

            int k = (sboxCopy[i] + sboxCopy[j]) % keySize;
            char m = (char)(src[step] & 0xff);
            char c = sboxCopy[k];
            dst[step] = (byte)(m ^ c);
        }
    }
}
