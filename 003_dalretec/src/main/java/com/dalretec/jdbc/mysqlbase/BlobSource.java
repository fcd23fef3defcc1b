package com.dalretec.jdbc.mysqlbase;

/**
 * A blob's own storage, as opposed to a wrapper that passes calls on to another blob. A Blob handed
 * to the application is built over one.
 */
public abstract class BlobSource extends BlobBase
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * The holder is passed to BlobBase unchanged.
     */
    public BlobSource(MessageHolder messageholder)
    {
        super(messageholder);
    }
}
