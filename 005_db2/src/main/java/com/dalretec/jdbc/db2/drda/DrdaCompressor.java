package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the compressed chunks of a reply (deflate data, java.util.zip): a segment that stands
 * alone, or the pieces of one that runs over several chunks, the last of them ending it.
 */
public class DrdaCompressor
{
    private static String footprint = "$Revision: #1 $";

    final DrdaContext session;
    public int algorithm;
    public int level;
    /**
     * A single Inflater carries state between the pieces of a continued segment. Pieces of one
     * segment must therefore arrive in order, with nothing else in between.
     */
    private final Inflater inflater = new Inflater();

    public DrdaCompressor(DrdaContext session, int algorithm)
    {
        this.session = session;
        this.algorithm = algorithm;
    }

    /**
     * Takes one setting of the compression in use (its algorithm or its level). Inflating needs
     * neither: deflate data carry what is needed to read them.
     */
    public void configure(int setting)
    {
    }

    /** A segment in one chunk: returns the bytes inflated into out from outOffset on. */
    public int decompressSegment(byte[] in, int offset, int length, byte[] out, int outOffset) throws DRDAProtocolException
    {
        int n = inflate(in, offset, length, out, outOffset);
        // The reset makes the next segment start a fresh deflate stream.
        inflater.reset();
        return n;
    }

    /** A piece of a segment that goes on in the next chunk. */
    public int decompressContinuedSegment(byte[] in, int offset, int length, byte[] out, int outOffset) throws DRDAProtocolException
    {
        // There is no reset here, because the inflater must keep the partial stream for the next
        // piece.
        return inflate(in, offset, length, out, outOffset);
    }

    /** The last piece of a segment. */
    public int decompressFinalSegment(byte[] in, int offset, int length, byte[] out, int outOffset) throws DRDAProtocolException
    {
        int n = inflate(in, offset, length, out, outOffset);
        inflater.reset();
        return n;
    }

    private int inflate(byte[] in, int offset, int length, byte[] out, int outOffset) throws DRDAProtocolException
    {
        inflater.setInput(in, offset, length);
        try {
            // Output can fill out up to its end. Inflated bytes beyond that room stay in the
            // inflater and are not returned by this call.
            return inflater.inflate(out, outOffset, out.length - outOffset);
        }
        catch (DataFormatException e) {
            // The reset keeps a corrupt segment from affecting the next one. The failure is
            // reported with code 1009.
            inflater.reset();
            throw new DRDAProtocolException(1009, e.getMessage());
        }
    }
}
