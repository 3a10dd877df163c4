package com.mivorio.dev453956.app849486;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the title of a packaged audio asset, opened as a file descriptor, from its tags: the
 * TIT2 frame of an ID3v2 tag (MP3) or the INAM entry of a WAV file's LIST INFO chunk. The result
 * carries only the title; a file without one gives ShoutcastMetadata.empty().
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, ShoutcastMetadata> {
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    public AssetInfoTask(LoadTask.LoadListener<ShoutcastMetadata> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata load(AssetFileDescriptor afd) throws Exception {
        // The descriptor's stream starts at the asset inside the package and closes the
        // descriptor with it.
        InputStream in = afd.createInputStream();
        try {
            return titleMetadata(in);
        } finally {
            in.close();
        }
    }

    /**
     * Metadata with the title read from the start of an audio file, or empty() without one.
     * Shared with RemoteFileInfoTask.
     */
    static ShoutcastMetadata titleMetadata(InputStream input) throws IOException {
        String title = readTitle(new DataInputStream(new BufferedInputStream(input)));
        return title == null || title.length() == 0
                ? ShoutcastMetadata.empty()
                : new ShoutcastMetadata(title, 0, 0, 0, 0, 0, 0);
    }

    private static String readTitle(DataInputStream in) throws IOException {
        byte[] head = new byte[12];
        in.readFully(head, 0, 10);
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            byte[] tag = new byte[syncSafe(head, 6)];
            in.readFully(tag);
            return readId3Title(tag, head[3], head[5]);
        }
        in.readFully(head, 10, 2);
        if ("RIFF".equals(new String(head, 0, 4, LATIN_1)) && "WAVE".equals(new String(head, 8, 4, LATIN_1))) {
            return readWavTitle(in);
        }
        return null;
    }

    /**
     * Walks the frames of an ID3v2.2/2.3/2.4 tag body for the title frame (TT2 or TIT2).
     */
    private static String readId3Title(byte[] tag, int version, int flags) {
        int pos = 0;
        if ((flags & 0x40) != 0 && tag.length >= 4) {
            // The extended header counts itself in 2.4 but not in 2.3.
            pos = version == 4 ? syncSafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, LATIN_1);
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 4 ? syncSafe(tag, pos + 4) : bigEndian(tag, pos + 4, 4);
            int start = pos + headerLength;
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            if ("TIT2".equals(id) || "TT2".equals(id)) {
                String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
                int encoding = tag[start];
                String text = new String(tag, start + 1, size - 1,
                        Charset.forName(charsets[encoding >= 0 && encoding < 4 ? encoding : 0]));
                return text.replace("\u0000", "").trim();
            }
            pos = start + size;
        }
        return null;
    }

    /**
     * Walks the RIFF chunks after "WAVE" for a LIST INFO chunk and returns its INAM text.
     */
    private static String readWavTitle(DataInputStream in) throws IOException {
        byte[] chunkHead = new byte[8];
        while (true) {
            try {
                in.readFully(chunkHead);
            } catch (EOFException ex) {
                return null;
            }
            int size = littleEndian(chunkHead, 4);
            if (size < 0) {
                return null;
            }
            if ("LIST".equals(new String(chunkHead, 0, 4, LATIN_1)) && size >= 4) {
                byte[] list = new byte[size];
                in.readFully(list);
                if ("INFO".equals(new String(list, 0, 4, LATIN_1))) {
                    for (int pos = 4; pos + 8 <= size; ) {
                        int length = littleEndian(list, pos + 4);
                        if (length < 0 || pos + 8 + length > size) {
                            break;
                        }
                        if ("INAM".equals(new String(list, pos, 4, LATIN_1))) {
                            return new String(list, pos + 8, length, "UTF-8").replace("\u0000", "").trim();
                        }
                        pos += 8 + length + (length & 1);
                    }
                }
            } else {
                skipFully(in, size);
            }
            // Chunks are padded to an even size.
            if ((size & 1) != 0) {
                skipFully(in, 1);
            }
        }
    }

    private static void skipFully(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes(count);
            if (skipped <= 0) {
                throw new EOFException();
            }
            count -= skipped;
        }
    }

    private static int syncSafe(byte[] b, int offset) {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7 | (b[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (b[offset + i] & 0xff);
        }
        return value;
    }

    private static int littleEndian(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }
}
