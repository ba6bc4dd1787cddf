/*
 * Collects bytes written through the okio BufferedSink interface into one in-memory Buffer, and
 * toByteArray reads them back. Each write method hands its arguments to that buffer, and the
 * chaining ones return this sink. Since nothing lies beneath the buffer, the emit and flush calls
 * have no work to do.
 */
package app.sesame;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.Source;
import okio.Timeout;

/**
 * A sink that keeps everything written to it in memory, so a request body can be read back as
 * bytes.
 */
public final class ByteArrayOutputStreamWrapper implements BufferedSink {
    /**
     * All written data stays here until close clears it.
     */
    private final Buffer buffer = new Buffer();

    public byte[] toByteArray() {
        // snapshot reads the contents without consuming them, so two calls give the same bytes and
        // later writes append after them.
        return buffer.snapshot().toByteArray();
    }

    /**
     * Exposes the live buffer; reading from it removes bytes that toByteArray would otherwise
     * return.
     */
    @Override public Buffer buffer() { return buffer; }
    @Override public BufferedSink write(ByteString byteString) { buffer.write(byteString); return this; }
    @Override public BufferedSink write(byte[] source) { buffer.write(source); return this; }
    @Override public BufferedSink write(byte[] source, int offset, int byteCount) { buffer.write(source, offset, byteCount); return this; }
    /**
     * Drains the source until it is exhausted and returns the number of bytes taken.
     */
    @Override public long writeAll(Source source) throws IOException { return buffer.writeAll(source); }
    /**
     * Takes exactly byteCount bytes from source; okio throws EOFException if the source runs out
     * first.
     */
    @Override public BufferedSink write(Source source, long byteCount) throws IOException { buffer.write(source, byteCount); return this; }
    /**
     * Moves byteCount bytes out of source, so they are gone from it afterwards.
     */
    @Override public void write(Buffer source, long byteCount) { buffer.write(source, byteCount); }
    @Override public int write(ByteBuffer source) throws IOException { return buffer.write(source); }
    @Override public BufferedSink writeUtf8(String string) { buffer.writeUtf8(string); return this; }
    @Override public BufferedSink writeUtf8(String string, int beginIndex, int endIndex) { buffer.writeUtf8(string, beginIndex, endIndex); return this; }
    @Override public BufferedSink writeUtf8CodePoint(int codePoint) { buffer.writeUtf8CodePoint(codePoint); return this; }
    @Override public BufferedSink writeString(String string, Charset charset) { buffer.writeString(string, charset); return this; }
    @Override public BufferedSink writeString(String string, int beginIndex, int endIndex, Charset charset) { buffer.writeString(string, beginIndex, endIndex, charset); return this; }
    @Override public BufferedSink writeByte(int b) { buffer.writeByte(b); return this; }
    @Override public BufferedSink writeShort(int s) { buffer.writeShort(s); return this; }
    @Override public BufferedSink writeShortLe(int s) { buffer.writeShortLe(s); return this; }
    @Override public BufferedSink writeInt(int i) { buffer.writeInt(i); return this; }
    @Override public BufferedSink writeIntLe(int i) { buffer.writeIntLe(i); return this; }
    @Override public BufferedSink writeLong(long v) { buffer.writeLong(v); return this; }
    @Override public BufferedSink writeLongLe(long v) { buffer.writeLongLe(v); return this; }
    @Override public BufferedSink writeDecimalLong(long v) { buffer.writeDecimalLong(v); return this; }
    @Override public BufferedSink writeHexadecimalUnsignedLong(long v) { buffer.writeHexadecimalUnsignedLong(v); return this; }
    /**
     * With no underlying stream behind the buffer, there is nothing to emit, so this, emit and
     * flush do nothing.
     */
    @Override public BufferedSink emitCompleteSegments() { return this; }
    @Override public BufferedSink emit() { return this; }
    @Override public OutputStream outputStream() { return buffer.outputStream(); }
    @Override public void flush() { }
    /**
     * Reports open even after close, which only empties the buffer; writes after close start a
     * fresh collection.
     */
    @Override public boolean isOpen() { return true; }
    /**
     * Timeout.NONE never expires, and writes into memory do not block.
     */
    @Override public Timeout timeout() { return Timeout.NONE; }
    /**
     * Clearing discards everything written, so toByteArray after close returns an empty array.
     */
    @Override public void close() { buffer.clear(); }
}
