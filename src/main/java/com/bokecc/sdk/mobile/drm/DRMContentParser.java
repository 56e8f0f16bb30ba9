/*
 * Decrypts the media stream of a DRMInputStreamReader for one HTTP range response. initialize must
 * run first: it compares check blocks, positions the cipher at the start offset and fixes the
 * inclusive end. createHeaders then describes that range, and parse writes the plaintext and
 * closes the reader, so an instance serves a single response. offset is advanced by parse, so
 * getOffset reports how far the output got before a failure.
 */
package com.bokecc.sdk.mobile.drm;

import com.bokecc.sdk.mobile.exception.DRMException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * 解密 DRMInputStreamReader 读到的加密媒体，写给播放器；getOffset 为已写出的媒体偏移，供断流后续传
 */
class DRMContentParser {
    private final DRMInputStreamReader reader;
    private Cipher cipher;
    private long start;
    private long end;
    private long offset;

    DRMContentParser(DRMInputStreamReader reader) {
        this.reader = reader;
    }

    /**
     * 校验 token 并定位到 start
     *
     * @param start 媒体偏移
     * @param end   结束偏移（含），0 表示到文件末尾
     */
    void initialize(long start, int end) throws DRMException {
        try {
            if (!Arrays.equals(DESUtil.checkBlock(), reader.getCheckBlock())) {
                throw new DRMException("token mismatch");
            }
            // The cipher starts at the block holding start. For example, start = 3 × BLOCK + 5
            // selects block 3, and the next line drops 5 keystream bytes.
            cipher = DESUtil.decryptCipher(start / DESUtil.BLOCK);
            // CTR 分组内的偏移：先丢弃分组内 start 之前的密钥流
            cipher.update(new byte[(int) (start % DESUtil.BLOCK)]);
        } catch (GeneralSecurityException e) {
            throw new DRMException(e.getMessage());
        }
        this.start = start;
        // An end of 0 or below means through the last media byte, length − 1.
        this.end = end > 0 ? end : reader.getLength() - 1;
        this.offset = start;
    }

    Map<String, String> createHeaders() {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", reader.getContentType() == null ? "video/mp4" : reader.getContentType());
        headers.put("Content-Length", String.valueOf(end - start + 1));
        headers.put("Accept-Ranges", "bytes");
        // Example: start 100, end 199 and length 1000 give Content-Length 100 and Content-Range
        // "bytes 100-199/1000". A range that starts at 0 gets no Content-Range.
        if (start > 0) {
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + reader.getLength());
        }
        return headers;
    }

    void parse(OutputStream out) throws IOException, DRMException {
        byte[] buffer = new byte[8 * 1024];
        try {
            while (offset <= end) {
                int n;
                try {
                    n = reader.read(buffer);
                } catch (IOException e) {
                    throw new IOException("input read error");
                }
                if (n < 0) {
                    throw new IOException("input read error");
                }
                // Clamps the final read so that no byte past end is decrypted or written.
                n = (int) Math.min(n, end - offset + 1);
                out.write(cipher.update(buffer, 0, n));
                offset += n;
            }
            out.flush();
        } finally {
            reader.close();
        }
    }

    long getOffset() {
        return offset;
    }
}
