package beldetia.marvin.io.formats.cml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class MrvInputStream extends BufferedInputStream {
    /**
     * Bytes already produced that did not fit in the caller's last buffer, or null when nothing is
     * pending. Each read method drains it before reading the underlying stream.
     */
    private byte[] stayedInBuf = null;
    
    /**
     * Six bytes, one more than oldSpace, which is why conversion can overflow the caller's buffer.
     */
    static final byte[] newSpace = "\\u0020".getBytes();
    static final byte[] oldSpace = "&#32;".getBytes();
    
    public MrvInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Returns the number of bytes placed from buf[off], or -1 at end of stream with nothing
     * pending.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        if (stayedInBuf == null) {
            int readByteCount = super.read(buf, off, len);
            if (readByteCount == -1) {
                return -1;
            }
            // Only the bytes actually read are scanned. len is passed so that any expansion past
            // the caller's range goes to stayedInBuf.
            return convertSpecialSpaces(buf, off, len, readByteCount);
        } else if (stayedInBuf.length > len) {
            System.arraycopy(stayedInBuf, 0, buf, off, len);
            byte[] newStayedInBuf = new byte[stayedInBuf.length - len];
            System.arraycopy(stayedInBuf, len, newStayedInBuf, 0, newStayedInBuf.length);
            stayedInBuf = newStayedInBuf;
            return len;
        } else {
            // When len equals the pending count, the stream read asks for zero bytes and only the
            // pending bytes are scanned.
            System.arraycopy(stayedInBuf, 0, buf, off, stayedInBuf.length);
            int readFromStayedInBufCount = stayedInBuf.length;
            stayedInBuf = null;
            int readByteCount = super.read(buf, off + readFromStayedInBufCount, len - readFromStayedInBufCount);
            if (readByteCount == -1) {
                // At end of stream the pending bytes are returned without a further scan.
                return readFromStayedInBufCount;
            }
            // The scan covers pending and new bytes together, from off.
            return convertSpecialSpaces(buf, off, len, readByteCount + readFromStayedInBufCount);            
        }
    }

    /**
     * Routed through the three-argument read so that conversion and pending bytes apply.
     */
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public int read() throws IOException {
        if (stayedInBuf == null) {
            int byteRead = super.read();
            // Any byte other than '&', including -1 at end of stream, passes through unchanged.
            if (byteRead != oldSpace[0]) {
                return byteRead;
            } else {
                // Reads ahead the four bytes that would complete the pattern. mark comes first so
                // that reset can give them back.
                stayedInBuf = new byte[oldSpace.length - 1];
                mark(stayedInBuf.length);
                super.read(stayedInBuf, 0, stayedInBuf.length);
                // The comparison starts at oldSpace index 1 because the '&' is already consumed.
                // On a match the backslash is returned now and the other five bytes of newSpace
                // are queued.
                if (isOldSpacePart(stayedInBuf, 0, 1, oldSpace.length - 1)) {
                    stayedInBuf = new byte[newSpace.length - 1];
                    System.arraycopy(newSpace, 1, stayedInBuf, 0, stayedInBuf.length);
                    return newSpace[0];
                } else {
                    // On no match, rewinds so that the look-ahead bytes are read again normally,
                    // and returns the '&'.
                    reset();
                    stayedInBuf = null;
                    return byteRead;
                }
            }
        } else {
            // Masked to 0-255 so that a negative byte is not taken for end of stream.
            int firstByte = stayedInBuf[0] & 0xff;
            if (stayedInBuf.length == 1) {
                stayedInBuf = null;
                return firstByte;
            } else {
                byte[] newStayedInBuf = new byte[stayedInBuf.length - 1];
                System.arraycopy(stayedInBuf, 1, newStayedInBuf, 0, newStayedInBuf.length);
                stayedInBuf = newStayedInBuf;
                return firstByte;
            }
        }
    }

    private int convertSpecialSpaces(byte[] buf, int startPos, int bufLength, int readLength) throws IOException {
        int firstSpacePos = seekSpecialSpace(buf, startPos, readLength);
        if (firstSpacePos == -1) {
            return checkForSpaceAtEnd(buf, startPos, bufLength, readLength);
        } else {
            int bufPos = firstSpacePos + oldSpace.length;
            byte[] innerBuf = new byte[(readLength - firstSpacePos) * 2];
            System.arraycopy(newSpace, 0, innerBuf, 0, newSpace.length);
            int innerBufPos = newSpace.length;
            // Offsets from seekSpecialSpace are relative to where the scan started, so each one is
            // added to bufPos.
            int spacePos = seekSpecialSpace(buf, startPos + bufPos, readLength - bufPos);
            
            while (spacePos != -1) {                
                System.arraycopy(buf, startPos + bufPos, innerBuf, innerBufPos, spacePos);                
                innerBufPos += spacePos;
                System.arraycopy(newSpace, 0, innerBuf, innerBufPos, newSpace.length);
                innerBufPos += newSpace.length;
                bufPos += spacePos + oldSpace.length;
                spacePos = seekSpecialSpace(buf, startPos + bufPos, readLength - bufPos);
            }
            System.arraycopy(buf, startPos + bufPos, innerBuf, innerBufPos, readLength - bufPos);
            
            // No full match remains, but the last four bytes or fewer may begin a pattern that
            // continues in the stream.
            spacePos = seekSpaceStartAtBufferEnd(buf, startPos, readLength);
            if (spacePos == -1) {
                // spaces not found
                innerBufPos += readLength - bufPos;
                return firstSpacePos + copyBufferToFit(innerBuf, 0, innerBufPos, buf, startPos + firstSpacePos, bufLength - firstSpacePos);
            } else {
                // Moves the write position to where the partial pattern starts inside innerBuf, so
                // that the reread can overwrite it or append after it.
                innerBufPos += spacePos - bufPos;
                innerBufPos = rereadForSpaceFinish(innerBuf, 0, innerBufPos, innerBuf.length, readLength - spacePos);
                return firstSpacePos + copyBufferToFit(innerBuf, 0, innerBufPos, buf, startPos + firstSpacePos, bufLength - firstSpacePos);
            }
        }
    }
    
    /**
     * Returns readLength unchanged, or resolves a partial pattern at the end by reading on.
     */
    private int checkForSpaceAtEnd(byte[] buf, int startPos, int bufLength, int readLength) throws IOException {
        int spacePos = seekSpaceStartAtBufferEnd(buf, startPos, readLength);
        if (spacePos == -1) {
            // spaces not found
            return readLength;
        } else {
            return rereadForSpaceFinish(buf, startPos, spacePos, bufLength, readLength - spacePos);
        }
    }
    
    /**
     * Returns the offset from startPos of the first full match, or -1. It stops five bytes before
     * the end so that a match never runs past the range.
     */
    private int seekSpecialSpace(byte[] buf, int startPos, int length) {
        for (int i = 0; i <= length - oldSpace.length; i++) {
            if (isOldSpacePart(buf, startPos + i, 0, oldSpace.length)) {
                return i;
            }
        }
        return -1;
    }

    private int copyNewSpace(byte[] buf, int startPos, int bufPos, int bufLength) {
        return bufPos + copyBufferToFit(newSpace, 0, newSpace.length, buf, startPos + bufPos, bufLength - bufPos);        
    }
    
    /**
     * Only the last four positions are tried, each compared over the bytes left to the end.
     * Example: with length 10, positions 6 to 9 are tested, and a buffer whose last three bytes
     * are "&#3" matches at 7.
     */
    private int seekSpaceStartAtBufferEnd(byte[] buf, int startPos, int length) throws IOException {
        int lastBytesCount = length - oldSpace.length + 1;
        int bufPos = lastBytesCount > 0  ? lastBytesCount : 0;
        for (int i = bufPos; i < length; i++) {
            if (isOldSpacePart(buf, startPos + i, 0, length - i)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * oldSpacePos is how many pattern bytes are already in buf from spacePos. It reads the 5 -
     * oldSpacePos missing bytes. A full match overwrites the partial bytes with newSpace;
     * otherwise the read bytes are appended, and any overflow is kept in stayedInBuf.
     */
    private int rereadForSpaceFinish(byte[] buf, int startPos, int spacePos, int bufLength, int oldSpacePos) throws IOException {
        int bufPos = spacePos + oldSpacePos;
        byte[] innerBuf = new byte[oldSpace.length - oldSpacePos];
        int spaceReadCount = super.read(innerBuf, 0, innerBuf.length);
        if (spaceReadCount == -1) {
            return bufPos;
        } else {
            // Only the missing tail is compared; after "&#3", the two bytes read must be "2;".
            if (isOldSpacePart(innerBuf, 0, oldSpacePos, innerBuf.length)) {
                return copyNewSpace(buf, startPos, spacePos, bufLength);
            } else {
                // copy to buf what is fit
                int fitsInBufCount = bufLength - bufPos;
                if (spaceReadCount > fitsInBufCount) {
                    stayedInBuf = new byte[spaceReadCount - fitsInBufCount];
                    System.arraycopy(innerBuf, 0, buf, startPos + bufPos, fitsInBufCount);
                    System.arraycopy(innerBuf, fitsInBufCount, stayedInBuf, 0, stayedInBuf.length);
                    return bufLength;
                } else {
                    System.arraycopy(innerBuf, 0, buf, startPos + bufPos, spaceReadCount);
                    return bufPos + spaceReadCount;
                }
            }
        }
    }

    /**
     * Returns the number of bytes copied. Any excess replaces whatever stayedInBuf held.
     */
    private int copyBufferToFit(byte[] fromBuf, int fromBufStart, int fromBufLen, byte[] toBuf, int toBufPos, int toBufLen) {
        if (fromBufLen > toBufLen) {
            System.arraycopy(fromBuf, fromBufStart, toBuf, toBufPos, toBufLen);
            stayedInBuf = new byte[fromBufLen - toBufLen];
            System.arraycopy(fromBuf, fromBufStart + toBufLen, stayedInBuf, 0, stayedInBuf.length);
            return toBufLen;
        } else {
            System.arraycopy(fromBuf, fromBufStart, toBuf, toBufPos, fromBufLen);
            return fromBufLen;
        }
    }

    /**
     * A length of zero always returns true.
     */
    private boolean isOldSpacePart(byte[] buf, int pos, int oldSpacePos, int length) {
        int i;
        for (i = 0; i < length; i++) {
            if (buf[pos + i] != oldSpace[oldSpacePos + i]) {
                break;                    
            }
        }
        return i == length;        
    }
}
