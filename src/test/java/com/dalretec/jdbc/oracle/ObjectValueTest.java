/*
 * Checks that OracleLob turns pickled object and collection images into JDBC Struct and Array
 * values, and that UdtEncoder writes such values back byte for byte. The read helper frames an
 * image in a packet written through one NetSession into a byte buffer, then replays that buffer
 * through a second NetSession so readValue takes it from a PacketReader. readStructure and
 * readArray are instead fed the image from a NetInputReader with one leading zero byte. personType
 * and numbersType build the descriptors the images are decoded against, and attribute puts each
 * type code into flags.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.NetInputReader;
import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.jdbc.oracle.net8.StreamSocket;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.oracleutil.ChunkBuffer;
import com.dalretec.oracleutil.CharConverter;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Struct;
import java.sql.Types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Values of object types (type 172) read from the wire as pickled images. */
public class ObjectValueTest {

    /**
     * Every value and every getObject call uses this connection; read builds a second one only to
     * carry the socket used for framing.
     */
    private final OracleImplConnection conn = new OracleImplConnection();

    /**
     * Every attribute gets size limits of 100 and a UTF-8 converter, so the code passed into flags
     * and the SQL type are the only things that differ between attributes.
     */
    private static AttributeDescriptor attribute(int type, int sqlType) {
        AttributeDescriptor a = new AttributeDescriptor();
        a.flags = type;
        a.sqlType = sqlType;
        a.maxSize = 100;
        a.precision = 100;
        a.charset = new CharConverter("UTF-8");
        return a;
    }

    /**
     * The cast keeps the low eight bits, so unsigned entries such as 0xfe or 0xff become negative
     * bytes and the image tables can be written as plain ints.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    // header 0x84 0x01, full length, then NUMBER 123, VARCHAR 'ab', a null VARCHAR
    private static final byte[] STRUCT_IMAGE = b(0x84, 1, 0xfe, 0, 0, 0, 15, 3, 0xC2, 2, 24, 2, 'a', 'b', 0xff);
    // header 0x88 0x01, length, flags 1 1 0, count 3: 1, null, -5
    private static final byte[] ARRAY_IMAGE = b(0x88, 1, 0xfe, 0, 0, 0, 19, 1, 1, 0, 3, 2, 0xC1, 2, 0xff, 3, 0x3E, 96, 102);

    /**
     * The attributes are matched to the image values in list order, so this order must follow
     * STRUCT_IMAGE, and the expected Object[] in structImageGivesItsAttributes follows it too.
     */
    private static StructTypeDescriptor personType() {
        StructTypeDescriptor type = new StructTypeDescriptor();
        type.description = "PERSON";
        type.attributes.add(attribute(6, Types.NUMERIC));
        type.attributes.add(attribute(1, Types.VARCHAR));
        type.attributes.add(attribute(1, Types.VARCHAR));
        return type;
    }

    /**
     * The one element type decodes every element of ARRAY_IMAGE, nulls included.
     */
    private static ArrayTypeDescriptor numbersType() {
        ArrayTypeDescriptor type = new ArrayTypeDescriptor();
        type.description = "NUMBERS";
        type.elementType = attribute(6, Types.NUMERIC);
        return type;
    }

    /** The value reads the image as a server sends it: header, image length, flags, image. */
    private OracleLob read(TypeDescriptor type, byte[] image) throws Exception {
        // The socket on this context is swapped twice: first a write-only socket that captures the
        // packet in out, then a read-only socket that replays it.
        OracleImplConnection c = new OracleImplConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.context.socket = new StreamSocket(null, out);
        PacketWriter w = new NetSession(c.context).getWriter();
        w.setPacketType(6);
        w.writeUInt16(0);
        w.writeInt(0);
        w.writeZeros(4);
        // The long image length is written before the image bytes; for the empty image in
        // nullImageIsNull it is zero, and that test expects the value to read as null.
        w.writeLong(image.length);
        w.writeShort((short) 0);
        w.writeBytes(image, 0, image.length);
        w.endPacket();
        // The input holds everything endPacket sent to out; the output side is null because
        // nothing more is written.
        c.context.socket = new StreamSocket(new ByteArrayInputStream(out.toByteArray()), null);
        NetSession in = new NetSession(c.context);
        // receive must run before getReader, so the reader is positioned on the packet that was
        // just replayed.
        in.receive();
        PacketReader r = in.getReader();
        // The descriptor and callback are set before readValue, so the image has a type to be
        // decoded against while it is read.
        OracleLob value = new OracleLob(conn, null);
        value.setTypeDescriptor(type);
        value.setCallback(ProtocolStep.NO_OP);
        value.readValue(r);
        return value;
    }

    @Test
    public void structImageGivesItsAttributes() throws Exception {
        OracleLob v = read(personType(), STRUCT_IMAGE);
        Struct s = (Struct) v.getObject(Types.STRUCT, 0, 0, conn.baseConnection, new Binder());
        // The third attribute, a null VARCHAR in the image, must come back as null rather than an
        // empty string.
        assertArrayEquals(new Object[]{new BigDecimal("123"), "ab", null}, s.getAttributes());
    }

    @Test
    public void collectionImageGivesAnArray() throws Exception {
        OracleLob v = read(numbersType(), ARRAY_IMAGE);
        Array a = (Array) v.getObject(Types.ARRAY, 0, 0, conn.baseConnection, new Binder());
        // The base type comes from the element attribute's sqlType, NUMERIC.
        assertEquals(Types.NUMERIC, a.getBaseType());
        assertArrayEquals(new Object[]{new BigDecimal("1"), null, new BigDecimal("-5")}, (Object[]) a.getArray());
    }

    /** A bind of an object value is its image: UdtEncoder writes back the image it was read from. */
    @Test
    public void objectValuesEncodeToTheirImages() throws Exception {
        Binder binder = new Binder();
        BaseAccessor struct = OracleLob.readStructure(personType(), image(STRUCT_IMAGE), true, binder, conn, false);
        ChunkBuffer sink = new ChunkBuffer();
        // writeValue returns the number of bytes written, which must equal the whole image, header
        // and length included.
        assertEquals(STRUCT_IMAGE.length, UdtEncoder.writeValue(struct, sink, new BindContext(conn)));
        assertArrayEquals(STRUCT_IMAGE, sink.getBytes());

        ArrayDatum array = OracleLob.readArray(numbersType(), image(ARRAY_IMAGE), binder, conn, false);
        sink = new ChunkBuffer();
        assertEquals(ARRAY_IMAGE.length, UdtEncoder.writeValue(array, sink, new BindContext(conn)));
        assertArrayEquals(ARRAY_IMAGE, sink.getBytes());
    }

    /** The image as OracleLob keeps it: after a zero byte. */
    private static NetInputReader image(byte[] image) {
        // The copy starts at index 1, so kept[0] stays zero and the reader meets that byte before
        // the image.
        byte[] kept = new byte[image.length + 1];
        System.arraycopy(image, 0, kept, 1, image.length);
        return new NetInputReader(new ByteArrayInputStream(kept));
    }

    @Test
    public void nullImageIsNull() throws Exception {
        OracleLob v = read(personType(), new byte[0]);
        assertTrue(v.isNull);
        assertEquals(null, v.getObject(Types.STRUCT, 0, 0, conn.baseConnection, new Binder()));
    }
}
