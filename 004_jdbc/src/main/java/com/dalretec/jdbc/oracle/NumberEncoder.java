/*
 * Encodes Java int, long, BigDecimal and numeric String values into Oracle NUMBER bytes in a
 * caller-supplied buffer, each method returning how many bytes it wrote from off. Every form is
 * one exponent byte followed by base-100 digit-pair bytes: positive values store pair+1, negative
 * values store 101 minus the pair followed by a 102 byte, and zero is the single byte -128.
 * encodeLong hands int-range values to encodeInt, while encodeBigDecimal and encodeNumericString
 * first turn scientific notation into a plain decimal string, using the connection's numberBuffer,
 * and then call encodeDecimalString. The caller must size the buffer; only the negative terminator
 * in encodeDecimalString is guarded by a room check.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.Binder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Encoder for Oracle NUMBER values.
 *
 */
public class NumberEncoder {

    /**
     * Revision marker string; nothing in this class reads it.
     */
    private static String footprint =
        "$Revision: #1 $";


    /**
     * encode an Java integer into buffer as an oracle Number
     * <p>        
     * @param buffer storage for encoded form
     * @param off offset within buffer to write encoded form
     * @param x input value to encode
     * @return number of encoded bytes written to buffer
     */
    public static int encodeInt(byte[] buffer, int off, int x) {
        // Each branch picks the exponent byte from the magnitude bucket, then peels base-100 pairs
        // off from the top by dividing by 10^8, 10^6, 10^4 and 10^2, stopping once the remainder
        // is zero so trailing zero pairs are never written; length starts at 1 so the zero case
        // returns one byte.
        int length = 1;
        if (x == 0) {
            // Zero is just the exponent byte -128 with no digit pairs.
            buffer[off + 0] = (byte)-128;
        }
        else if (x < 0) {
            // Negating Integer.MIN_VALUE overflows back to itself, so this value cannot take the
            // negate-and-encode path below and gets a fixed seven-byte sequence instead.
            if (x == Integer.MIN_VALUE) {
                // seven bytes, always
                buffer[off + 0] = (byte)58;
                buffer[off + 1] = (byte)80;
                buffer[off + 2] = (byte)54;
                buffer[off + 3] = (byte)53;
                buffer[off + 4] = (byte)65;
                buffer[off + 5] = (byte)53;
                buffer[off + 6] = (byte)102;
                length = 7;
            }
            else {
                // MIN_VALUE was handled above, so x is positive after negation and the same
                // division cascade as the positive side applies, but each pair is stored as 101
                // minus the pair and the run ends with 102.
                x = -x;
                // negative number...
                int tmp;
                // Negative exponent bytes fall as magnitude rises, from 62 for under 100 down to
                // 58 from 10^8; each is the bitwise complement of the positive branch's byte for
                // the same bucket, e.g. ~(-63) is 62.
                if (x >= 100000000) {
                    buffer[off + 0] = (byte)58;
                    tmp = x / 100000000;
                    // The top pair here is never above 21 because the magnitude is below 2.2 ×
                    // 10^9, so 101 - tmp stays in byte range.
                    buffer[off + 1] = (byte)(101 - tmp);
                    x -= tmp * 100000000;

                    // A zero remainder means all lower pairs are zero, so the terminator goes
                    // right after the last written pair and length counts the exponent, the pairs
                    // and the terminator.
                    if (x == 0) {
                        buffer[off + 2] = (byte)102;
                        length = 3;
                    }
                    else {
                        tmp = x / 1000000;
                        buffer[off + 2] = (byte)(101 - tmp);
                        x -= tmp * 1000000;

                        if (x == 0) {
                            buffer[off + 3] = (byte)102;
                            length = 4;
                        }
                        else {
                            tmp = x / 10000;
                            buffer[off + 3] = (byte)(101 - tmp);
                            x -= tmp * 10000;

                            if (x == 0) {
                                buffer[off + 4] = (byte)102;
                                length = 5;
                            }
                            else {
                                tmp = x / 100;
                                buffer[off + 4] = (byte)(101 - tmp);
                                x -= tmp * 100;

                                if (x == 0) {
                                    buffer[off + 5] = (byte)102;
                                    length = 6;
                                }
                                else {
                                    // Here x is the final pair, 1..99; this is the longest path,
                                    // seven bytes: exponent, five pairs and 102.
                                    buffer[off + 5] = (byte)(101 - x);
                                    buffer[off + 6] = (byte)102;

                                    length = 7;
                                }
                            }
                        }
                    }
                }
                else if (x >= 1000000) {
                    buffer[off + 0] = (byte)59;
                    tmp = x / 1000000;
                    buffer[off + 1] = (byte)(101 - tmp);
                    x -= tmp * 1000000;

                    if (x == 0) {
                        buffer[off + 2] = (byte)102;
                        length = 3;
                    }
                    else {
                        tmp = x / 10000;
                        buffer[off + 2] = (byte)(101 - tmp);
                        x -= tmp * 10000;

                        if (x == 0) {
                            buffer[off + 3] = (byte)102;
                            length = 4;
                        }
                        else {
                            tmp = x / 100;
                            buffer[off + 3] = (byte)(101 - tmp);
                            x -= tmp * 100;

                            if (x == 0) {
                                buffer[off + 4] = (byte)102;
                                length = 5;
                            }
                            else {
                                buffer[off + 4] = (byte)(101 - x);
                                buffer[off + 5] = (byte)102;
                                length = 6;
                            }
                        }
                    }
                }
                else if (x >= 10000) {
                    buffer[off + 0] = (byte)60;
                    tmp = x / 10000;
                    buffer[off + 1] = (byte)(101 - tmp);
                    x -= tmp * 10000;

                    if (x == 0) {
                        buffer[off + 2] = (byte)102;
                        length = 3;
                    }
                    else {
                        tmp = x / 100;
                        buffer[off + 2] = (byte)(101 - tmp);
                        x -= tmp * 100;

                        if (x == 0) {
                            buffer[off + 3] = (byte)102;
                            length = 4;
                        }
                        else {
                            buffer[off + 3] = (byte)(101 - x);
                            buffer[off + 4] = (byte)102;
                            length = 5;
                        }
                    }
                }
                else if (x >= 100) {
                    buffer[off + 0] = (byte)61;
                    tmp = x / 100;
                    buffer[off + 1] = (byte)(101 - tmp);
                    x -= tmp * 100;

                    if (x == 0) {
                        buffer[off + 2] = (byte)102;
                        length = 3;
                    }
                    else {
                        buffer[off + 2] = (byte)(101 - x);
                        buffer[off + 3] = (byte)102;
                        length = 4;
                    }
                }
                else {
                    // Under 100 one pair suffices: -5 gives 62, 96, 102 with length 3.
                    buffer[off + 0] = (byte)62;
                    buffer[off + 1] = (byte)(101 - x);
                    buffer[off + 2] = (byte)102;
                    length = 3;
                }
            }
        }
        else {
            // positive number...
            int tmp;
            // Positive pairs are stored as pair+1 and, unlike negatives, no terminator follows, so
            // length is the exponent byte plus the pairs written.
            if (x >= 100000000) {
                buffer[off + 0] = (byte)-59;
                tmp = x / 100000000;
                buffer[off + 1] = (byte)(1 + tmp);
                x -= tmp * 100000000;
                // Stop once the rest is zero: 200000000 encodes as -59, 3 with length 2.
                if (x == 0)
                    length = 2;
                else {
                    tmp = x / 1000000;
                    buffer[off + 2] = (byte)(1 + tmp);
                    x -= tmp * 1000000;
                    if (x == 0)
                        length = 3;
                    else {
                        tmp = x / 10000;
                        buffer[off + 3] = (byte)(1 + tmp);
                        x -= tmp * 10000;
                        if (x == 0)
                            length = 4;
                        else {
                            tmp = x / 100;
                            buffer[off + 4] = (byte)(1 + (tmp));
                            x -= tmp * 100;
                            if (x == 0)
                                length = 5;
                            else {
                                buffer[off + 5] = (byte)(x + 1);
                                length = 6;
                            }
                        }
                    }
                }
            }
            else if (x >= 1000000) {
                buffer[off + 0] = (byte)-60;
                tmp = x / 1000000;
                buffer[off + 1] = (byte)(1 + tmp);
                x -= tmp * 1000000;
                if (x == 0)
                    length = 2;
                else {
                    tmp = x / 10000;
                    buffer[off + 2] = (byte)(1 + tmp);
                    x -= tmp * 10000;
                    if (x == 0)
                        length = 3;
                    else {
                        tmp = x / 100;
                        buffer[off + 3] = (byte)(1 + tmp);
                        x -= tmp * 100;
                        if (x == 0)
                            length = 4;
                        else {
                            buffer[off + 4] = (byte)(x + 1);
                            length = 5;
                        }
                    }
                }
            }
            else if (x >= 10000) {
                buffer[off + 0] = (byte)-61;
                tmp = x / 10000;
                buffer[off + 1] = (byte)(1 + tmp);
                x -= tmp * 10000;
                if (x == 0)
                    length = 2;
                else {
                    tmp = x / 100;
                    buffer[off + 2] = (byte)(1 + tmp);
                    x -= tmp * 100;
                    if (x == 0)
                        length = 3;
                    else {
                        buffer[off + 3] = (byte)(x + 1);
                        length = 4;
                    }
                }
            }
            else if (x >= 100) {
                // Example 1234: tmp 12 gives byte 13 and remainder 34 gives 35, so the bytes are
                // -62, 13, 35 with length 3; 1200 stops after -62, 13.
                buffer[off + 0] = (byte)-62;
                tmp = x / 100;
                buffer[off + 1] = (byte)(1 + tmp);
                x -= tmp * 100;
                if (x == 0)
                    length = 2;
                else {
                    buffer[off + 2] = (byte)(x + 1);
                    length = 3;
                }
            }
            else {
                // Values 1..99 need one pair: 7 encodes as -63, 8.
                buffer[off + 0] = (byte)(-63);
                buffer[off + 1] = (byte)(x + 1);
                length = 2;
            }
        }
        return length;
    }

    /**
     * encode an Java long into buffer as an oracle Number
     * <p>        
     * @param buffer storage for encoded form
     * @param off offset within buffer to write encoded form
     * @param x input value to encode
     * @return number of encoded bytes written to buffer
     */
    public static int encodeLong(byte[] buffer, int off, long x) {
        int length = 1;
        // Zero gives the single byte -128 and values that fit an int go to encodeInt, so the code
        // below only sees magnitudes beyond the int range.
        if (x == (long)0.0) {
            buffer[off + 0] = (byte)-128;
        }
        else if ((x >= Integer.MIN_VALUE) &&
                 (x <= Integer.MAX_VALUE)) {
            // defer to encoding of integer...
            length = encodeInt(buffer, off, (int)x);
        }
        else if (x < 0) {
            // Negating Long.MIN_VALUE overflows, so it gets a fixed twelve-byte sequence instead.
            if (x == Long.MIN_VALUE) {
                // 12 byte, always
                buffer[off + 0] = (byte)53;
                buffer[off + 1] = (byte)92;
                buffer[off + 2] = (byte)79;
                buffer[off + 3] = (byte)68;
                buffer[off + 4] = (byte)29;
                buffer[off + 5] = (byte)98;
                buffer[off + 6] = (byte)33;
                buffer[off + 7] = (byte)47;
                buffer[off + 8] = (byte)24;
                buffer[off + 9] = (byte)43;
                buffer[off + 10] = (byte)93;
                buffer[off + 11] = (byte)102;
                length = 12;
            }
            else {
                // From here x is positive and pairs are stored as 101 minus the pair, as in
                // encodeInt.
                x = -x;
                // negative number...
                long xl, tmp;
                boolean done = false;
                // ndx is the write cursor for pair bytes; the exponent byte at off is set by
                // whichever magnitude test fires first.
                int ndx = off + 1;
                // A nineteen-digit magnitude has one leading digit above 10^18, at most 9 for a
                // long, written as its own pair; done then forces every later pair to be written
                // too.
                if (x >= 1000000000000000000L) {
                    buffer[off + 0] = (byte)53;
                    tmp = x / 1000000000000000000L;
                    buffer[ndx++ ] = (byte)(101 - tmp);
                    x -= tmp * 1000000000000000000L;
                    done = true;
                }
                // The rest is split into xl, the digits above 10^9, and x, the nine digits below;
                // the pairs in xl come from dividing by odd powers of ten because the pair
                // boundary falls one digit into x.
                xl = x / 1000000000L;
                x -= xl * 1000000000L;
                // Each test both chooses the exponent byte for the first non-zero pair and, once
                // done is set, emits that pair and every pair after it, so leading zero pairs are
                // never written.
                if (!done && (xl >= 10000000L)) {
                    buffer[off + 0] = (byte)54;
                    done = true;
                }
                if (done) {
                    tmp = xl / 10000000L;
                    buffer[ndx++ ] = (byte)(101 - tmp);
                    xl -= tmp * 10000000L;
                }
                else if (xl >= 100000L) {
                    buffer[off + 0] = (byte)55;
                    done = true;
                }
                if (done) {
                    tmp = xl / 100000L;
                    buffer[ndx++ ] = (byte)(101 - tmp);
                    xl -= tmp * 100000L;
                }
                else if (xl >= 1000L) {
                    buffer[off + 0] = (byte)56;
                    done = true;
                }
                if (done) {
                    tmp = xl / 1000L;
                    buffer[ndx++ ] = (byte)(101 - tmp);
                    xl -= tmp * 1000L;
                }
                else if (xl >= 10L) {
                    buffer[off + 0] = (byte)57;
                    done = true;
                }
                if (done) {
                    tmp = xl / 10L;
                    buffer[ndx++ ] = (byte)(101 - tmp);
                    xl -= tmp * 10L;
                }
                else
                    buffer[off + 0] = (byte)58;

                tmp = x / 100000000L;
                // The pair that straddles the split joins the last digit of xl with the top digit
                // of x: xl 3 and x 500000000 give tmp 5 and pair 35.
                xl  = tmp + (xl * 10L);
                // If the eight lower digits are zero nothing more is written and ndx stays on the
                // straddling pair, which the trim below may still drop.
                if (x - (tmp * 100000000L) == 0) {
                    buffer[ndx] = (byte)(101 - xl);
                }
                else {
                    // Otherwise the lower eight digits give four more pairs via 10^6, 10^4 and
                    // 10^2, the last one written without advancing ndx.
                    buffer[ndx++ ] = (byte)(101 - xl);

                    x -= tmp * 100000000L;
                    xl = x / 1000000L;
                    buffer[ndx++ ] = (byte)(101 - xl);

                    x -= xl * 1000000L;
                    xl = x / 10000L;
                    buffer[ndx++ ] = (byte)(101 - xl);

                    x -= xl * 10000L;
                    xl = x / 100L;
                    buffer[ndx++ ] = (byte)(101 - xl);
                    x -= xl * 100L;

                    buffer[ndx] = (byte)(101 - x);
                }
                // trim top end of 101s
                while (buffer[ndx] == 101) {
                    // Bytes of 101 are zero pairs; backing up over them drops trailing zeros, and
                    // the loop stops at the latest on the leading pair, which is non-zero by how
                    // the exponent byte was chosen.
                    ndx-- ;
                }
                // Step past the last kept pair so the 102 terminator lands right after it; this
                // path can reach twelve bytes.
                ndx++ ;
                buffer[ndx] = (byte)102;
                // total length
                length = ndx - off + 1;
            }
        }
        else {
            // positive number...
            long xl, tmp;
            // Mirrors the negative branch with pair+1 bytes, exponent bytes that rise with
            // magnitude from -59 to -54, and no terminator.
            boolean done = false;
            int ndx = off + 1;
            if (x >= 1000000000000000000L) {
                buffer[off + 0] = (byte)-54;
                tmp = x / 1000000000000000000L;
                buffer[ndx++ ] = (byte)(1 + tmp);
                x -= tmp * 1000000000000000000L;
                done = true;
            }
            xl = x / 1000000000L;
            x -= xl * 1000000000L;
            if (!done && (xl >= 10000000L)) {
                buffer[off + 0] = (byte)-55;
                done = true;
            }
            if (done) {
                tmp = xl / 10000000L;
                buffer[ndx++ ] = (byte)(1 + tmp);
                xl -= tmp * 10000000L;
            }
            else if (xl >= 100000L) {
                buffer[off + 0] = (byte)-56;
                done = true;
            }
            if (done) {
                tmp = xl / 100000L;
                buffer[ndx++ ] = (byte)(1 + tmp);
                xl -= tmp * 100000L;
            }
            else if (xl >= 1000L) {
                buffer[off + 0] = (byte)-57;
                done = true;
            }
            if (done) {
                tmp = xl / 1000L;
                buffer[ndx++ ] = (byte)(1 + tmp);
                xl -= tmp * 1000L;
            }
            else if (xl >= 10L) {
                buffer[off + 0] = (byte)-58;
                done = true;
            }
            if (done) {
                tmp = xl / 10L;
                buffer[ndx++ ] = (byte)(1 + tmp);
                xl -= tmp * 10L;
            }
            else
                buffer[off + 0] = (byte)-59;

            // Example 10^10: xl is 10 and x is 0, the >= 10 test picks -58 and writes pair 1 as
            // byte 2, the straddling pair 0 is written as byte 1, and the trim leaves -58, 2 with
            // length 2.
            tmp = x / 100000000L;
            xl  = tmp + (xl * 10L);
            if (x - (tmp * 100000000L) == 0) {
                buffer[ndx] = (byte)(1 + xl);
            }
            else {
                buffer[ndx++ ] = (byte)(1 + xl);

                x -= tmp * 100000000L;
                xl = x / 1000000L;
                buffer[ndx++ ] = (byte)(1 + xl);

                x -= xl * 1000000L;
                xl = x / 10000L;
                buffer[ndx++ ] = (byte)(1 + xl);

                x -= xl * 10000L;
                xl = x / 100L;
                buffer[ndx++ ] = (byte)(1 + xl);
                x -= xl * 100L;

                buffer[ndx] = (byte)(1 + x);
            }
            // trim top end of 01s
            while (buffer[ndx] == 01) {
                // Bytes of 1 are zero pairs; since no terminator follows, ndx itself is the last
                // byte counted in the length.
                ndx-- ;
            }
            // total length
            length = ndx - off + 1;
        }
        return length;
    }

    /**
     * encode an Java BigDecimal into buffer as an oracle Number
     * <p>        
     * @param buffer storage for encoded form
     * @param off offset within buffer to write encoded form
     * @param x input value to encode
     * @param conn protocol connection
     * @param binder used to generate exceptions
     * @return number of encoded bytes written to buffer
     * @throws java.sql.SQLException thrown by binder
     */
    public static int encodeBigDecimal(byte[] buffer, int off, BigDecimal x,
                                       OracleImplConnection conn, Binder binder)
        throws SQLException {

        // BigDecimal.toString switches to exponent notation for some scales, while
        // encodeDecimalString expects plain digits, so that case is rebuilt here as a plain
        // decimal string; otherwise the string passes straight through.
        String xString = x.toString();
        if (xString.indexOf('E') != -1) {
            // Call toString() returned a string in scientific notation,
            // need to generate a plain string of the value.
            if (x.scale() < 0)
                x = x.setScale(0);
            
            // A negative scale was raised to zero above, which BigDecimal does exactly by scaling
            // up the unscaled value, so with scale 0 the unscaled digits are the whole number.
            if (x.scale() == 0)
                xString = x.unscaledValue().toString();
            else {
                String unscaled = x.unscaledValue().abs().toString();
                int sign        = x.signum();                
                // decim is how many digits stand before the point: unscaled 123 with scale 10
                // gives decim -7, so the last branch builds 0. plus seven zeros plus 123, i.e.
                // 0.0000000123.
                int decim       = unscaled.length() - x.scale();

                if (decim == 0)             // Leading zero character
                    xString = (sign < 0 ) ? "-0."+unscaled : "0."+unscaled;
                else if (decim > 0) {       // Ordinary case, radix in middle
                    // numberBuffer is a builder kept on the connection and reused by both string
                    // paths in this class, so it is cleared before each use and its contents are
                    // copied out with toString before encoding.
                    StringBuilder result = conn.numberBuffer;
                    result.setLength(0);
                    result.append(unscaled);
                    result.insert(decim, '.');
                    if (sign < 0)
                        result.insert(0, '-');
                    xString = result.toString();
                }
                else {                      // less than 0.1
                    StringBuilder result = conn.numberBuffer;
                    result.setLength(0);
                    // Room for the sign, the 0., the padding zeros and the digits.
                    result.ensureCapacity(2+1+(-decim) + unscaled.length());
                    result.append(sign < 0 ? "-0." : "0.");
                    for (int i = 0; i < -decim; i++) {
                        result.append('0');
                    }
                    result.append(unscaled);
                    xString = result.toString();
                }
            }
        }
        return encodeDecimalString(buffer, off, xString, binder);
    }

    /** 
     * Encode a String, possibly in scientific notation, into an Oracle Number.
     * <p>
     * The exponent form is expanded into a plain decimal string which is
     * then encoded by encodeDecimalString.
     */
    public static int encodeNumericString(byte[] buffer, int off, String xString,
                                          OracleImplConnection conn, Binder binder) throws SQLException {
        try {
            // Trimming happens inside the try, so the trimmed string is what reaches
            // encodeDecimalString even when there is no exponent.
            xString = xString.trim();
            if (xString.indexOf('E') != -1 || xString.indexOf('e') != -1) {
                StringBuilder temp = conn.numberBuffer;
                int marker = 0;
                temp.setLength(0);
                temp.append(xString);
                // A leading plus is dropped so the sign check in encodeDecimalString only has to
                // deal with a minus.
                if (temp.charAt(0) == '+') {
                    temp.delete(0, 1);
                }
                // Either case of the exponent letter is accepted, upper case looked for first.
                if ((marker = temp.toString().indexOf('E')) == -1) {
                    marker = temp.toString().indexOf('e');
                }

                /* shift the marker to right, point to exponent part */
                marker++;

                int exp;
                // marker now indexes the first exponent character; a plus there is skipped and
                // Integer.parseInt reads the rest, so a missing or malformed exponent throws and
                // becomes error 6024 below.
                if (temp.charAt(marker) == '+')
                    exp = Integer.parseInt(temp.substring(marker + 1));
                else
                    exp = Integer.parseInt(temp.substring(marker));

                /* shift marker back to set the delete information */
                marker-- ;

                // Removes the exponent part, leaving only the mantissa; StringBuilder.delete
                // clamps an end past the length.
                temp.delete(marker, temp.length() + 1);

                /* get the position of decimal point in the temp */

                int ndx = temp.toString().indexOf(".");

                // ndx is the point's position, the count of characters, sign included, before it;
                // with no point every character is before it.
                if (ndx != -1) {
                    temp.deleteCharAt(ndx);
                }
                else {
                    ndx = temp.length();
                }
                // A negative exponent moves the point left: 1.5E-3 leaves 15 with ndx 1, exp 3 is
                // not below ndx, so it becomes 0.15 and then 3 - 1 = 2 zeros are inserted after
                // the point, giving 0.0015.
                if (exp < 0) {
                    exp = -exp;

                    if (exp < ndx) {
                        temp.insert(ndx - exp, '.');
                    }
                    else {
                        /* position after the decimal point */
                        int pos;
                        // The 0. goes after a minus sign, and ndx drops by one so the padding
                        // count uses digits only: -1.5E-3 also gets two zeros, giving -0.0015.
                        if (temp.charAt(0) == '-') {
                            temp.insert(1, "0.");
                            pos = 3;
                            // ndx counted the sign
                            ndx--;
                        }
                        else {
                            temp.insert(0, "0.");
                            pos = 2;
                        }

                        //stuffing pad_count 0's after '.'
                        int pad_count = exp - ndx;

                        for (int i = 0; i < pad_count; i++) {
                            temp.insert(pos, '0');
                        }
                    }
                }
                else {
                    /* exp >= 0 */
                    int exp_size = temp.length() - ndx;

                    // exp_size counts mantissa digits after the point: 1.25E1 puts the point two
                    // places in for 12.5, while 1.25E3 appends 3 - 2 = 1 zero for 1250.
                    if (exp < exp_size) {
                        temp.insert(exp + ndx, '.');
                    }
                    else {
                        /* stuff exp - exp_size trailing 0's at the end of string */

                        for (int i = 0; i < (exp - exp_size); i++) {
                            temp.append("0");
                        }
                    }
                }
                xString = temp.toString();
            }
        }
        catch (Exception e) {
            // Any failure while expanding, such as an unparsable exponent, is reported as the same
            // error 6024 that the digit checks raise.
            throw binder.createException(6024);
        }

        return encodeDecimalString(buffer, off, xString, binder);
    }

    /** 
     * Encode a plain decimal String into an Oracle Number.
     * <p>
     * At most 38 digits are encoded.
     */
    public static int encodeDecimalString(byte[] buffer, int off, String xString, Binder binder) throws SQLException {
        // Parses a plain decimal string into digits and a decimal exponent, then writes the same
        // byte form as encodeInt: -123 gives 61, 100, 78, 102 and 123 gives -62, 2, 24, byte for
        // byte as encodeInt.
        int baseStart = 0;
        int baseEnd =   xString.length() - 1;
        int minus = xString.indexOf('-');
        boolean negative = false;

        // The first minus must be at index 0; anywhere else it fails with 6024.
        if (minus != -1) {
            // a sign is only allowed in front
            if (minus != 0) {
                throw binder.createException(6024);
            }
            baseStart = minus + 1;
            negative = true;
        }

        int radix = xString.indexOf('.');
        // number of digits after the decimal point
        int expIncr;
        String d = null;
        // Without a point, leading zeros are skipped and the rest are integer digits, so no
        // fraction digits are counted; 000 leaves an empty d and encodes as zero.
        if (radix == -1) {
            // Ignore leading zeros
            while (baseStart < xString.length() && xString.charAt(baseStart) == '0') {
                baseStart++ ;
            }
            d = xString.substring(baseStart, baseEnd + 1);
            expIncr = 0;
        }
        else {
            if (radix < minus) {
                throw binder.createException(6024);
            }
            // Ignore leading zeros
            while (xString.charAt(baseStart) == '0') {
                // With a point, leading zeros before it and trailing zeros after it are skipped;
                // the point itself stops both scans.
                baseStart++ ;
            }

            // Ignore trailing zeros after the decimal point
            while (xString.charAt(baseEnd) == '0') {
                baseEnd-- ;
            }

            // expIncr counts the fraction digits kept after trimming: 12.3400 keeps 34 and gives
            // 2.
            expIncr = baseEnd - radix;

            // With no significant integer digits only the fraction is taken, which may start with
            // zeros, as 0.0015 gives 0015.
            if (baseStart == radix)
                d = xString.substring((radix+1), baseEnd+1);
            else
                d = xString.substring(baseStart, radix) 
                    + xString.substring((radix+1), baseEnd+1);
        }

        // No significant digits at all, as in 0.000 or -0, encodes as the zero byte -128.
        if (d.length()==0) {
            buffer[off] =  -128;
            return 1;
        }
        
        // Copy digits
        int scan = d.length();
        baseEnd = scan - 1;
        baseStart = 0;
        // Positions now index d; dLength, set next, is the digit count before the point, zero or
        // below for pure fractions, and the exponent byte is derived from it in pairs.
        int ndx = off + 1;

        // number of digits before the decimal point
        int dLength = baseEnd - expIncr + 1;

        // Trim leading zero pairs
        while (baseStart + 1 < baseEnd &&
               d.charAt(baseStart) == '0' && d.charAt(baseStart + 1) == '0') {
            // Each leading 00 pair lowers the exponent by one pair: 0015 with dLength 0 becomes 15
            // with dLength -2, so 0.0015 ends as -65, 16.
            baseStart += 2;
            dLength -= 2;
        }

        // Suppress trailing zero pairs
        while (baseEnd - 1 > 0 &&
               d.charAt(baseEnd) == '0' && d.charAt(baseEnd - 1) == '0' ) {
            // Trailing 00 pairs are dropped, so 1200 keeps only 12 and encodes as -62, 13; the
            // span is then capped, dropping extra digits without rounding.
            baseEnd -= 2;
        }


        // Don't exceed 38 digits
        if (baseEnd - baseStart > 38)
            baseEnd = baseStart + 38;

        // Too small to represent, encode as zero
        if (dLength < -128) {
            // A value too small for the exponent byte encodes as zero rather than failing, while a
            // too-large one fails further down with 7030.
            buffer[off] = -128;
            return 1;
        }

        // Exponent must now be even, jam in one more digit if it's not
        if (dLength % 2 != 0) {
            // An odd count before the point means the first digit pairs with an implied leading
            // zero, so it is written alone as the pair value, a 0 there writing nothing, and
            // dLength is rounded up to even: 12300 writes 2 for the 1, then 23 as 24, trailing 00
            // dropped, giving -61, 2, 24.
            if (d.charAt(baseStart) != '0') {
                if (d.charAt(baseStart) < '0' || d.charAt(baseStart) > '9') {
                    throw binder.createException(6024);
                }
                if (negative)
                    buffer[ndx++ ] = (byte)(101 - (d.charAt(baseStart) - '0'));
                else
                    buffer[ndx++ ] = (byte)(1 + (d.charAt(baseStart) - '0'));
            }
            baseStart++ ;
            dLength++ ;

        }

        // Convert digit pairs into base 100 bytes
        while (baseStart + 1 <= baseEnd) {
            // Each remaining pair must be two ASCII digits, else 6024; it becomes pair+1, or 101
            // minus the pair for a negative.
            if (d.charAt(baseStart) < '0' || d.charAt(baseStart) > '9' ||
                d.charAt(baseStart + 1) < '0' || d.charAt(baseStart + 1) > '9') {
                throw binder.createException(6024);
            }
            if (negative)
                buffer[ndx++ ] = (byte)(101 - (d.charAt(baseStart) - '0') * 10 -
                                            (d.charAt(baseStart + 1) - '0'));
            else
                buffer[ndx++ ] = (byte)(1 + (d.charAt(baseStart) - '0') * 10 +
                                        (d.charAt(baseStart + 1) - '0'));

            baseStart += 2;
        }

        // A single digit left at the end is the high digit of a pair whose low digit is zero, so
        // it is written as digit × 10: 0.5 gives pair 50, byte 51.
        if (baseStart <= baseEnd) {
            if (d.charAt(baseStart) < '0' || d.charAt(baseStart) > '9') {
                throw binder.createException(6024);
            }
            if (negative)
                buffer[ndx++ ] = (byte)(101 - (d.charAt(baseStart) - '0') * 10);
            else
                buffer[ndx++ ] = (byte)(1 + (d.charAt(baseStart) - '0') * 10);

        }

        // Exponent overflow
        if (dLength >= 128)
            throw binder.createException(7030);

        // Terminate negative numbers and write the exponent byte
        if (negative) {
            // The 102 terminator is written only when the buffer still has room, and only then is
            // it counted in the returned length.
            if (ndx < buffer.length)
                buffer[ndx++] = 102;
            // The exponent byte is 64 plus the pair count before the point, complemented for
            // negatives: 127 - (64 + n) and 192 + n always sum to 255, as do the paired exponent
            // bytes of encodeInt.
            buffer[off] = (byte)(127 - (64 + dLength / 2));
        }
        else
            buffer[off] = (byte)(128 + 64 + dLength / 2);

        // The count covers the exponent byte, the pairs and any terminator.
        return ndx - off;
    }
}
