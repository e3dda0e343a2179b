package com.adobe.dxml.flattening.filter;

import com.adobe.dxml.flattening.FlattenConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.wrappers.SlingHttpServletResponseWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Response Wrapper that copies the output into a buffer.
 * The aim is to write the buffered data into a resource property.
 * The buffer uses no temporary space, so the storage is all in memory.
 * Therefore assume an allocation based on the size of the content.
 */
public class ContentBufferResponseWrapper extends SlingHttpServletResponseWrapper {

    /**
     * Logger.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * The (re-sizeable array) for keeping all content. Gets initialized to a specific size.
     */
    private byte[] content = new byte[FlattenConstants.CONTENT_BUFFER_SIZE];
    /**
     * The length of the content to be stored in the buffer.<br/>
     * This denotes the position in the array where to insert the next byte.
     */
    private int length = 0;
    /**
     * The growth factor of the buffer applied at each run-time growth event.
     */
    private final float growth = 1.5f;
    /**
     * The charset - taken from the response method getCharacterEncoding(), or the JVM default.
     */
    private Charset charset;

    public ContentBufferResponseWrapper(SlingHttpServletResponse response) {
        super(response);
        String characterEncoding = response.getCharacterEncoding();
        // Both a null and an empty encoding fall back to the JVM default charset.
        if(characterEncoding == null || characterEncoding.length() == 0) {
            // If no character encoding set use the default for this JVM.
            charset = Charset.defaultCharset();
        } else {
            try {
                charset = Charset.forName(characterEncoding);
                logger.debug("Charset from character encoding: '{}' is: '{}'", characterEncoding, charset);
            } catch (UnsupportedCharsetException e) {
                // An unknown charset name also falls back to the default, so the constructor never
                // fails on the encoding.
                charset = Charset.defaultCharset();
                logger.warn("Charset for Character Encoding: '" + characterEncoding + "' not found -> use default: " + charset, e);
            }
        }

    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Each call returns a new wrapper, but all of them append to the one shared buffer.
        return new ServletOutputStreamWrapper(super.getOutputStream());
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return new PrintWriterWrapper(super.getWriter());
    }

    /**
     * Method to get the number of bytes in the buffer.<br/>
     * This is the length of the array returned by {@link #getBufferedRawContent()}.
     * @return The number of bytes in the backing buffer.
     */
    public int getBufferedContentLength() {
        return length;
    }

    /**
     * Convenience method to return the current length of the backing array.
     * @return The allocated buffer length.
     */
    int getAllocatedBufferLength() {
        return content.length;
    }

    /**
     * Get the raw buffered content, as a byte array with a length of {@link #getBufferedContentLength()}.
     * @return The binary content representing the buffered content.
     */
    public byte[] getBufferedRawContent() {
        // Returns a copy trimmed to length, so later writes do not change it.
        return Arrays.copyOfRange(content, 0, length);
    }

    /**
     * Get the buffered content as a string.
     * The content is decoded using the character encoding determined during the creation of this object.
     * If no encoding was set, or it was not supported, then the default encoding is used.
     * @return Character based content, of the response.
     */
    public String getBufferedContent() {
        // Decoded with the charset chosen in the constructor.
        return new String(Arrays.copyOfRange(content, 0, length), charset);
    }

    /**
     * Method for handling an int (char) being appended to the buffer.
     * Will ensure the capacity of a buffer (resize) and will append the element to the array.
     * @param b The byte (char) to be written.
     */
    void addInt(int b) {
        // Buffer space is ensured before writing, so length++ stays inside the array.
        ensureCapacity(1);
        content[length++] = (byte)b;
    }

    /**
     * Method to add binary content to the backing buffer. Used by the PrintWriter implementation, so it has package visibility.
     * @param b This is the array with the data.
     * @param offset The offset into the array.
     * @param limit The end of the array to be read. Cut-off!
     */
    void add(byte[] b, int offset, int limit) {
        ensureCapacity(limit - offset);
        System.arraycopy(b, 0, content, length, limit);
        length += limit - offset;
    }

    /**
     * Method to ensure the capacity of a backing array.<br/>
     * If the backing array is too small, it grows with the same factor at every growth event.
     * The array is always reallocated to the computed capacity.
     * @param required The number of additional byte array entries required.
     */
    void ensureCapacity(int required) {
        int capacity = content.length;
        // Grows until at least 10 spare bytes remain after the write. Example: with length 1020,
        // required 1 and capacity 1024, the check is 1031 >= 1024. With growth 1.5 the
        // addition is 1536 and the capacity 2560.
        while(length + required + 10 >= capacity) {
            int addition = (int)(growth * capacity);
            capacity += addition;
        }
        // Runs on every call, even when the capacity did not change. Only the first length bytes
        // are carried over.
        byte[] newContent = new byte[capacity];
        System.arraycopy(content, 0, newContent, 0, length);
        content = newContent;
    }

    /**
     * Delegate to a 'real' servlet output stream.
     * Will call the original, but will append the written content to the ContentBufferResponseWrapper.
     */
    private class ServletOutputStreamWrapper extends ServletOutputStream {

        ServletOutputStream target;

        public ServletOutputStreamWrapper(ServletOutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            // The buffer is filled before delegating, so the byte is buffered even if the target
            // write fails.
            addInt(b);
            target.write(b);
        }

        @Override
        public boolean isReady() {
            return target.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            target.setWriteListener(writeListener);
        }
    }

    /**
     * Delegate to a wrapped PrintWriter.
     * The PrintWriter is character based. Data can be passed using chars or strings; it is encoded with the
     * charset of the wrapper before it is appended to the byte buffer.<br/>
     * This buffer is backing up the content of the response stream and can later be used to generate properties etc.
     */
    private class PrintWriterWrapper extends PrintWriter {

        public PrintWriterWrapper(Writer out) {
            super(out);
        }

        @Override
        public void write(int c) {
            // The char is encoded with the wrapper's charset before it is buffered.
            byte[] buf = String.valueOf((char) c).getBytes(charset);
            add(buf, 0, buf.length);
            try {
                // IOExceptions from the delegate are swallowed because PrintWriter.write does not
                // declare them. Use checkError-style handling elsewhere.
                out.write(c);
            } catch (IOException e) {
                // Eat this, as otherwise we would need to derive from FilterWriter...
            }
        }

        @Override
        public void write(char[] buf, int off, int len) {
            CharBuffer charBuf = CharBuffer.wrap(buf, off, len);
            // The encoder's backing array can be larger than its output. Only bytes up to limit
            // hold encoded data.
            ByteBuffer byteBuf = charset.encode(charBuf);
            add(byteBuf.array(), byteBuf.arrayOffset(), byteBuf.limit());
            try {
                out.write(buf, off, len);
            } catch (IOException e) {
                // Again, eat the exception, as otherwise we would need to derive from FilterWriter...
            }
        }

        @Override
        public void write(char[] buf) {
            CharBuffer charBuf = CharBuffer.wrap(buf);
            ByteBuffer byteBuf = charset.encode(charBuf);
            add(byteBuf.array(), byteBuf.arrayOffset(), byteBuf.limit());
            try {
                out.write(buf);
            } catch (IOException e) {
                // Again, eat the exception, ...
            }
        }

        @Override
        public void write(String s, int off, int len) {
            // Only the requested range is encoded, so the buffer matches what is written to the
            // wrapped writer.
            byte[] buf = s.substring(off, off + len).getBytes(charset);
            add(buf, 0, buf.length);
            try {
                out.write(s, off, len);
            } catch (IOException e) {
                // Eat this, ...
            }
        }

        @Override
        public void write(String s) {
            // Encoded with the wrapper's charset, so getBufferedContent decodes it back with the
            // same charset.
            byte[] buf = s.getBytes(charset);
            add(buf, 0, buf.length);
            try {
                out.write(s);
            } catch (IOException e) {
                // Not for you, ...
            }
        }
    }
}
