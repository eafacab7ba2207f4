package common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Small audio files of each format the editor reads, made for tests. */
public final class TestAudio {

    private TestAudio() {
    }

    /** 16-bit PCM WAV whose sample i of every channel is level(i). */
    public static File wav(File f, int rate, int channels, int samples, java.util.function.IntUnaryOperator level)
            throws IOException {
        // The buffer holds the 44-byte header plus 2 bytes per sample per channel.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + samples * channels * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes())
                .putInt(samples * channels * 2);
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                b.putShort((short) level.applyAsInt(i));
            }
        }
        return write(f, b.array());
    }

    /** A 417-byte MPEG-1 Layer III frame (128 kbps, 44100 Hz, mono) with this global gain. */
    public static byte[] mp3Frame(int gain) {
        // Bitrate index 9 (128 kbps), rate index 0 (44100 Hz), no padding: 144 x 128000 / 44100 =
        // 417 bytes.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        // Side information: 18 bits of header fields, then per granule 21 bits before the gain.
        setBits(frame, 32 + 39, 8, gain);
        // Each mono granule takes 59 bits, so the second gain sits at 18 + 59 + 21 = 98.
        setBits(frame, 32 + 98, 8, gain);
        return frame;
    }

    /** An AAC-LC raw data block: one single channel element with this global gain and 10 bands. */
    public static byte[] aacFrame(int gain, int size) {
        byte[] block = new byte[size];
        // The 3-bit element id (0 = single channel) and the 4-bit instance tag put global_gain at
        // bit 7.
        setBits(block, 7, 8, gain);
        // At bit 19, after 4 bits of ics_info window fields, comes max_sfb.
        setBits(block, 19, 6, 10);
        return block;
    }

    /** A mono AMR-WB speech frame of mode 2 (33 bytes with its header). */
    public static byte[] amrWbFrame(int fill) {
        byte[] frame = new byte[33];
        java.util.Arrays.fill(frame, (byte) fill);
        // The header byte holds frame type 2 in bits 3..6 and the quality bit in bit 2.
        frame[0] = (2 << 3) | 4;
        return frame;
    }

    /**
     * An MPEG-4 file (ftyp, mdat, then moov) of one audio track with sample entry codec
     * ("mp4a" or "sawb"), the samples stored in chunks of three.
     */
    public static File mp4(File f, String codec, int rate, int delta, byte[]... samples) throws IOException {
        // The ftyp box is major brand, 4-byte minor version, then one compatible brand.
        byte[] ftyp = box("ftyp", codec.equals("sawb") ? "3gp4".getBytes() : "M4A ".getBytes(), new byte[4],
                "isom".getBytes());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer stsz = ByteBuffer.allocate(8 + 4 * samples.length).putInt(0).putInt(samples.length);
        // For 7 samples there are 3 chunks, the last holding 1 sample.
        int chunks = (samples.length + 2) / 3;
        ByteBuffer stco = ByteBuffer.allocate(4 + 4 * chunks).putInt(chunks);
        for (int i = 0; i < samples.length; i++) {
            if (i % 3 == 0) {
                // Chunk offsets are absolute: the ftyp box, the 8-byte mdat header, then the
                // earlier samples.
                stco.putInt(ftyp.length + 8 + data.size());
            }
            stsz.putInt(samples[i].length);
            data.write(samples[i]);
        }
        // Audio sample entry: reserved bytes, data reference 1, 1 channel, 16-bit, and the rate as
        // 16.16 fixed point.
        byte[] entry = box(codec, new byte[6], s(1), new byte[8], s(1), s(16), new byte[4], i(rate << 16),
                box(codec.equals("sawb") ? "damr" : "esds", new byte[9]));
        int lastChunk = samples.length - 3 * (chunks - 1);
        // One stsc run covers all chunks when the last is full; otherwise a second run starts at
        // the last chunk with its smaller count.
        byte[] stsc = lastChunk == 3 ? cat(i(1), i(1), i(3), i(1))
                : cat(i(2), i(1), i(3), i(1), i(chunks), i(lastChunk), i(1));
        byte[] stbl = box("stbl", box("stsd", i(0), i(1), entry), box("stts", i(0), i(1), i(samples.length), i(delta)),
                box("stsc", i(0), stsc), box("stsz", i(0), stsz.array()), box("stco", i(0), stco.array()));
        byte[] mdia = box("mdia", box("mdhd", i(0), new byte[8], i(rate), i(samples.length * delta), new byte[4]),
                box("hdlr", i(0), i(0), "soun".getBytes(), new byte[13]), box("minf", stbl));
        // moov goes after mdat, so the chunk offsets are known when it is built.
        byte[] moov = box("moov", box("mvhd", new byte[100]), box("trak", mdia));
        return write(f, cat(ftyp, box("mdat", data.toByteArray()), moov));
    }

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public static File write(File f, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(i(8 + body.length), type.getBytes(), body);
    }

    private static byte[] i(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] s(int v) {
        return ByteBuffer.allocate(2).putShort((short) v).array();
    }

    private static void setBits(byte[] b, int bitOffset, int width, int value) {
        for (int k = 0; k < width; k++) {
            int bit = (value >> (width - 1 - k)) & 1;
            int pos = bitOffset + k;
            // Bits are ORed in MSB first, so the target bits must still be zero.
            b[pos >> 3] |= bit << (7 - (pos & 7));
        }
    }
}
