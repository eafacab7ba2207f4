/*
 * Loads an audio file into a frame table and writes cut copies of it. create() checks the
 * extension, then read() looks at the first 12 bytes and hands an Input to one of four parsers.
 * Each parser walks its container and calls addFrame with each frame's offset, length, waveform
 * gain and duration. The writers clamp the frame ranges, write a format header (for MPEG-4, a
 * rebuilt moov box) and copy the frame bytes from the input unchanged. Writing therefore needs the
 * input file to still be at its path.
 */
package common;

import fenvarex.microphone.recording.app.AudioRecorder2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

/**
 * An audio file split into its coded frames, with one gain value per frame for the waveform.
 * Frames are never decoded or re-encoded: the writers copy whole frames into a new file of the
 * same format. Read are 16-bit PCM WAV, AAC or AMR in an MPEG-4/3GPP container, raw AMR (NB and
 * WB) and MP3. The extension decides whether a file is taken at all, its content decides how it
 * is read, because the recorder also writes MPEG-4 audio under a ".mp3" name.
 */
public class SoundFile {

    /**
     * Implemented by the caller of create; null may be passed instead, and then the whole file is
     * parsed.
     */
    public interface ProgressListener {
        /**
         * Called while parsing with 0.0 to 1.0. Returning false stops parsing, and create then
         * returns the frames read so far.
         */
        boolean onProgress(double fractionComplete);
    }

    /**
     * Matched against the lower-cased text after the last dot, so "Song.MP3" is accepted and a
     * name with no dot is rejected.
     */
    private static final String[] EXTENSIONS = {"wav", "m4a", "mp4", "aac", "3gp", "3gpp", "amr", "awb", "mp3"};

    /**
     * Set by content in read(); it decides which header the writers emit and whether
     * getFrameByteOffset gives an offset.
     */
    private static final int KIND_WAV = 0;
    private static final int KIND_MP4 = 1;
    private static final int KIND_AMR = 2;
    private static final int KIND_MP3 = 3;

    /** PCM samples of one channel in a WAV frame. */
    private static final int WAV_SAMPLES_PER_FRAME = 1024;

    // Packed AMR frame sizes in bytes, header byte included, by frame type.
    private static final int[] AMR_NB_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Indexed by bits 3 to 6 of each frame's header byte in readAmr.
     */
    private static final int[] AMR_WB_SIZES = {18, 24, 33, 37, 41, 47, 51, 59, 61, 6, 1, 1, 1, 1, 1, 1};

    /**
     * Kbps by the bitrate index of an MP3 header; entries 0 and 15 are never reached because
     * mp3FrameLength rejects those indexes.
     */
    private static final int[] MP3_BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MP3_BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /**
     * Rates for the two-bit rate index of MPEG-1; index 3 is rejected before any lookup, and
     * mp3SampleRate shifts these down for the other versions.
     */
    private static final int[] MP3_RATES_V1 = {44100, 48000, 32000};

    private File inputFile;
    /**
     * Taken once in read(); it bounds every parser's walk and is the end value of
     * getFrameByteOffset.
     */
    private long fileSize;
    private int kind;
    private String filetype;
    private int sampleRate;
    private int channels;
    /**
     * Samples of one channel per frame: 1024 for WAV, 160 or 320 for AMR, 1152 or 576 for MP3, and
     * derived from the first sample's duration for MP4.
     */
    private int samplesPerFrame;

    private int numFrames;
    /**
     * The four frame arrays grow together by doubling in addFrame and are cut to numFrames at the
     * end of read(); entry i of each describes frame i.
     */
    private int[] frameOffsets = new int[256];
    private int[] frameLens = new int[256];
    private int[] frameGains = new int[256];
    /** MP4 only: the duration of each sample in track time units. */
    private int[] frameDeltas = new int[256];

    /** WAV only: bytes of one sample of all channels. */
    private int blockAlign;
    /** What written files start with. AMR: the magic line. MP4: the input's ftyp box. */
    private byte[] header;
    /** MP4 only: the sample description box, copied into written files as it is. */
    private byte[] stsd;
    /**
     * Units per second of the MP4 track, taken from mdhd; used for samplesPerFrame and for the
     * durations in written files.
     */
    private int timescale;

    /** Copy buffer of the writers, kept between writes until clearCache. */
    private byte[] copyBuffer;

    /**
     * Only create() builds instances, so every object has been through read().
     */
    private SoundFile() {
    }

    /**
     * Returns null when the name has no extension or an unsupported one. Throws when the file is
     * missing, unreadable or not a well-formed file of a supported format.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File f = new File(path);
        String name = f.getName().toLowerCase(Locale.US);
        int dot = name.lastIndexOf('.');
        // The extension only decides whether the file is taken; its format is chosen later from
        // its content.
        if (dot < 0 || !Arrays.asList(EXTENSIONS).contains(name.substring(dot + 1))) {
            return null;
        }
        // Directories and missing paths throw here rather than failing inside read().
        if (!f.isFile()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile();
        soundFile.read(f, listener);
        return soundFile;
    }

    public String getFiletype() {
        return filetype;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    /**
     * WAV reports the PCM rate, so 44100 Hz stereo gives 44100*2*16/1000 = 1411. Other kinds
     * average frame bytes over playing time: 1000 MP3 frames of 417 bytes, at 1152 samples and
     * 44100 Hz, last 26.12 s, so 3,336,000 bits / 26.12 s / 1000 + 0.5 rounds to 128.
     */
    public int getAvgBitrateKbps() {
        if (kind == KIND_WAV) {
            return sampleRate * channels * 16 / 1000;
        }
        // With no frames or no rate, the seconds below would be zero.
        if (numFrames == 0 || sampleRate == 0) {
            return 0;
        }
        long bytes = 0;
        for (int i = 0; i < numFrames; i++) {
            bytes += frameLens[i];
        }
        double seconds = (double) numFrames * samplesPerFrame / sampleRate;
        return (int) (bytes * 8 / seconds / 1000 + 0.5);
    }

    /**
     * The byte offset in the input file where a frame starts, for a player given only the bytes
     * from there on. Only MP3 plays from a frame boundary without a header, so other formats
     * return -1.
     */
    public int getFrameByteOffset(int frame) {
        if (kind != KIND_MP3) {
            return -1;
        }
        // Frame 0 maps to byte 0, so an ID3 tag or other leading bytes stay in front of the first
        // frame; a frame at or past the end maps to the file size, which gives an empty range.
        if (frame <= 0) {
            return 0;
        }
        if (frame >= numFrames) {
            return (int) fileSize;
        }
        return frameOffsets[frame];
    }

    /**
     * The next write then allocates a new 64 KiB buffer.
     */
    public void clearCache() {
        copyBuffer = null;
    }

    /**
     * Both values are clamped to the frames read, so a range that overruns by rounding writes
     * fewer frames instead of throwing.
     */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        writeRanges(outputFile, new int[]{startFrame, numFrames});
    }

    /** Writes frames startFrame1.. and then startFrame2.., leaving out what lies between. */
    public void writeFileCutMiddle(File outputFile, int startFrame1, int numFrames1,
                                   int startFrame2, int numFrames2) throws IOException {
        writeRanges(outputFile, new int[]{startFrame1, numFrames1, startFrame2, numFrames2});
    }

    /** Writes frames startFrame1.. and then startFrame2.., where the ranges overlap. */
    public void writeFileDuplicate(File outputFile, int startFrame1, int numFrames1,
                                   int startFrame2, int numFrames2) throws IOException {
        // Same writer as the cut: the ranges are copied in the given order, so the frames they
        // share appear twice.
        writeRanges(outputFile, new int[]{startFrame1, numFrames1, startFrame2, numFrames2});
    }

    // ---------------------------------------------------------------------------------------
    // Reading

    private void read(File f, ProgressListener listener) throws IOException {
        // Kept for the writers, which reopen the file by this path.
        inputFile = f;
        fileSize = f.length();
        Input in = new Input(f);
        try {
            byte[] head = new byte[12];
            // A file shorter than 12 bytes throws EOFException here.
            in.readFully(0, head, 0, 12);
            // MPEG-4 is tested first because its signature is at byte 4; an MP3 that starts with a
            // bare frame is recognised by its 11 sync bits.
            if (tag(head, 4).equals("ftyp")) {
                readMp4(in, listener);
            } else if (tag(head, 0).equals("RIFF") && tag(head, 8).equals("WAVE")) {
                readWav(in, listener);
            } else if (tag(head, 0).equals("#!AM")) {
                readAmr(in, listener);
            } else if (tag(head, 0).startsWith("ID3")
                    || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0)) {
                readMp3(in, listener);
            } else {
                throw new IOException("Unknown audio content in " + f.getName());
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Corrupt audio file " + f.getName(), e);
        } finally {
            in.close();
        }
        // Runs after a parser returns, also when the listener stopped it early, so every array has
        // exactly numFrames entries and getFrameGains returns no padding.
        frameOffsets = Arrays.copyOf(frameOffsets, numFrames);
        frameLens = Arrays.copyOf(frameLens, numFrames);
        frameGains = Arrays.copyOf(frameGains, numFrames);
        frameDeltas = Arrays.copyOf(frameDeltas, numFrames);
    }

    /**
     * Capacity doubles from 256 entries: the 257th frame grows the arrays to 512, and the 513th
     * grows them to 1024.
     */
    private void addFrame(long offset, int len, int gain, int delta) {
        if (numFrames == frameOffsets.length) {
            int size = numFrames * 2;
            frameOffsets = Arrays.copyOf(frameOffsets, size);
            frameLens = Arrays.copyOf(frameLens, size);
            frameGains = Arrays.copyOf(frameGains, size);
            frameDeltas = Arrays.copyOf(frameDeltas, size);
        }
        frameOffsets[numFrames] = (int) offset;
        frameLens[numFrames] = len;
        frameGains[numFrames] = gain;
        frameDeltas[numFrames] = delta;
        numFrames++;
    }

    /**
     * A null listener never stops parsing.
     */
    private static boolean keepGoing(ProgressListener listener, double fraction) {
        return listener == null || listener.onProgress(fraction);
    }

    private void readWav(Input in, ProgressListener listener) throws IOException {
        kind = KIND_WAV;
        filetype = "WAV";
        byte[] b = new byte[40];
        // Chunks start after the 12-byte RIFF header, and each one begins with an 8-byte id and
        // size.
        long pos = 12;
        long dataOffset = -1;
        long dataLen = 0;
        int format = -1;
        int bits = 0;
        while (pos + 8 <= fileSize) {
            in.readFully(pos, b, 0, 8);
            String id = tag(b, 0);
            // Chunk sizes are unsigned 32-bit little-endian values, so they are widened to long.
            long size = le32(b, 4) & 0xFFFFFFFFL;
            if (id.equals("fmt ")) {
                // At most 40 bytes are read, which reaches the first field of the sub-format GUID
                // at offset 24.
                int n = (int) Math.min(size, 40);
                in.readFully(pos + 8, b, 0, n);
                format = le16(b, 0);
                channels = le16(b, 2);
                sampleRate = le32(b, 4);
                blockAlign = le16(b, 12);
                bits = le16(b, 14);
                // WAVE_FORMAT_EXTENSIBLE names the real format in its sub-format GUID.
                if (format == 0xFFFE && n >= 26) {
                    format = le16(b, 24);
                }
            } else if (id.equals("data")) {
                dataOffset = pos + 8;
                // A header never finished by its writer claims 0 bytes: the data then runs to
                // the end of the file.
                dataLen = (size == 0 || dataOffset + size > fileSize) ? fileSize - dataOffset : size;
                break;
            }
            // An odd-sized chunk is followed by a pad byte, so a "fmt " chunk of 16 bytes at 12
            // moves pos to 36 and one of 17 bytes moves it to 38.
            pos += 8 + size + (size & 1);
        }
        if (format < 0 || dataOffset < 0) {
            throw new IOException("Not a complete WAV file");
        }
        // blockAlign must be 2 bytes per channel, so stereo gives 4.
        if (format != 1 || bits != 16 || channels < 1 || sampleRate <= 0 || blockAlign != channels * 2) {
            throw new IOException("Only 16-bit PCM WAV files are supported");
        }
        samplesPerFrame = WAV_SAMPLES_PER_FRAME;
        // For stereo this is 1024 * 4 = 4096 bytes per frame.
        int frameBytes = WAV_SAMPLES_PER_FRAME * blockAlign;
        byte[] frame = new byte[frameBytes];
        // A tail shorter than one sample block is dropped, and the last frame may be shorter than
        // frameBytes.
        for (long off = 0; off + blockAlign <= dataLen; off += frameBytes) {
            int len = (int) Math.min(frameBytes, dataLen - off);
            // If 6 bytes remain in stereo, len becomes 4 and the last 2 bytes are ignored.
            len -= len % blockAlign;
            in.readFully(dataOffset + off, frame, 0, len);
            // A frame's gain is its largest absolute sample over all channels, from 0 to 32768.
            int peak = 0;
            for (int i = 0; i + 1 < len; i += 2) {
                int sample = Math.abs((short) ((frame[i] & 0xFF) | (frame[i + 1] << 8)));
                if (sample > peak) {
                    peak = sample;
                }
            }
            // WAV frames get no duration; durations are used only when writing MPEG-4.
            addFrame(dataOffset + off, len, peak, 0);
            if (!keepGoing(listener, (double) (off + len) / dataLen)) {
                return;
            }
        }
    }

    private void readAmr(Input in, ProgressListener listener) throws IOException {
        kind = KIND_AMR;
        filetype = "AMR";
        byte[] magic = new byte[9];
        // Uses read rather than readFully, so an NB file shorter than 9 bytes still gets its
        // 6-byte check.
        int n = in.read(0, magic, 0, 9);
        int[] sizes;
        // Nine bytes matching the WB magic line select the WB table; otherwise the first six must
        // be the NB line, and only those six become the header.
        if (n == 9 && new String(magic, "ISO-8859-1").equals("#!AMR-WB\n")) {
            sizes = AMR_WB_SIZES;
            header = magic;
            sampleRate = 16000;
            samplesPerFrame = 320;
        } else if (new String(magic, 0, 6, "ISO-8859-1").equals("#!AMR\n")) {
            sizes = AMR_NB_SIZES;
            header = Arrays.copyOf(magic, 6);
            sampleRate = 8000;
            samplesPerFrame = 160;
        } else {
            throw new IOException("Unsupported AMR header");
        }
        channels = 1;
        // Frames start right after the magic line.
        long pos = header.length;
        byte[] b = new byte[1];
        while (in.read(pos, b, 0, 1) == 1) {
            // Bits 7, 1 and 0 of the header byte must be clear; bits 3 to 6 give the frame type.
            if ((b[0] & 0x83) != 0) {
                throw new IOException("Corrupt AMR frame at byte " + pos);
            }
            int len = sizes[(b[0] >> 3) & 0x0F];
            // A frame cut off by the end of the file is left out and ends the scan.
            if (pos + len > fileSize) {
                break;
            }
            // AMR frames have no gain field to read here, so the frame's byte length minus its
            // header byte stands in for the gain.
            addFrame(pos, len, len - 1, samplesPerFrame);
            pos += len;
            if (!keepGoing(listener, (double) pos / fileSize)) {
                return;
            }
        }
    }

    private void readMp3(Input in, ProgressListener listener) throws IOException {
        kind = KIND_MP3;
        filetype = "MP3";
        byte[] b = new byte[48];
        long pos = 0;
        // At least 10 bytes are needed, which is the size of an ID3v2 header.
        in.readFully(0, b, 0, 10);
        if (tag(b, 0).startsWith("ID3")) {
            // The tag size is stored in four bytes of 7 bits each: bytes 0,0,2,1 give 2*128+1 =
            // 257, so frames are searched from byte 267, or from 277 when the footer flag in byte
            // 5 is set.
            int size = ((b[6] & 0x7F) << 21) | ((b[7] & 0x7F) << 14) | ((b[8] & 0x7F) << 7) | (b[9] & 0x7F);
            pos = 10 + size + ((b[5] & 0x10) != 0 ? 10 : 0);
        }
        int firstHeader = 0;
        while (pos + 4 <= fileSize) {
            // Up to 48 bytes cover the header, the side information and a possible VBRI tag at
            // byte 36; near the end of the file fewer are read.
            int n = in.read(pos, b, 0, b.length);
            // Fewer than 4 bytes can't hold a header, and h = 0 fails the sync test.
            int h = n < 4 ? 0 : be32(b, 0);
            int len = mp3FrameLength(h);
            // After the first frame only frames of the same version, layer and rate follow; any
            // other bytes are skipped until the next frame header.
            if (len < 0 || (firstHeader != 0 && (h & 0xFFFE0C00) != (firstHeader & 0xFFFE0C00))) {
                // Moves on one byte at a time until a header that fits is found.
                pos++;
                continue;
            }
            // A last frame cut off by the end of the file ends the scan.
            if (pos + len > fileSize) {
                break;
            }
            boolean mpeg1 = (h & 0x00080000) != 0;
            boolean mono = ((h >> 6) & 3) == 3;
            // When bit 16 is clear, a 2-byte CRC follows the 4-byte header, so the side
            // information starts at byte 6.
            int sideStart = (h & 0x00010000) == 0 ? 6 : 4;
            // Side information length in bytes by version and channel mode; an encoder's
            // information tag starts right after it.
            int sideLen = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
            // The first accepted header fixes the rate, channels and samples per frame, and
            // becomes the pattern that later headers must match.
            if (firstHeader == 0) {
                firstHeader = h;
                sampleRate = mp3SampleRate(h);
                channels = mono ? 1 : 2;
                samplesPerFrame = mpeg1 ? 1152 : 576;
                // An encoder's information frame (Xing, Info, VBRI) holds no audio and would be
                // wrong for a cut, so it is not a frame here.
                String info = tag(b, sideStart + sideLen);
                // VBRI sits at byte 36, 32 bytes after the 4-byte header, whatever the channel
                // mode.
                if (info.equals("Xing") || info.equals("Info") || tag(b, 36).equals("VBRI")) {
                    pos += len;
                    continue;
                }
            }
            Bits side = new Bits(b, sideStart * 8);
            int granules = mpeg1 ? 2 : 1;
            int frameChannels = mono ? 1 : 2;
            // Skips main_data_begin, the private bits and, in MPEG-1, scfsi: 9+5+4 = 18 bits for
            // mono and 9+3+8 = 20 for stereo; MPEG-2 has 8+1 or 8+2.
            side.skip(mpeg1 ? (mono ? 14 : 12) + 4 * frameChannels : (mono ? 9 : 10));
            int gain = 0;
            for (int g = 0; g < granules; g++) {
                for (int c = 0; c < frameChannels; c++) {
                    // Each granule and channel block starts with part2_3_length (12 bits) and
                    // big_values (9); global_gain follows, then the rest of the block, which is 30
                    // bits in MPEG-1 and 34 in MPEG-2, whose scalefac_compress is 9 bits.
                    side.skip(21);
                    // The frame's gain is the highest global_gain over its granules and channels,
                    // from 0 to 255.
                    gain = Math.max(gain, side.read(8));
                    side.skip(mpeg1 ? 30 : 34);
                }
            }
            addFrame(pos, len, gain, samplesPerFrame);
            pos += len;
            if (!keepGoing(listener, (double) pos / fileSize)) {
                return;
            }
        }
        // Reached only when the scan ran to its end; an early stop by the listener returns before
        // this check.
        if (numFrames == 0) {
            throw new IOException("No MP3 frames found");
        }
    }

    /** Length of the Layer III frame with this header, or -1 if it is not a valid header. */
    private static int mp3FrameLength(int h) {
        // Requires the 11 sync bits and layer bits 01, which mean Layer III.
        if ((h & 0xFFE00000) != 0xFFE00000 || ((h >> 17) & 3) != 1) {
            return -1;
        }
        int version = (h >> 19) & 3;
        int bitrateIndex = (h >> 12) & 0x0F;
        int rateIndex = (h >> 10) & 3;
        // Version 1 is reserved; rate index 3 and bitrate indexes 0 and 15 have no frame length.
        if (version == 1 || rateIndex == 3 || bitrateIndex == 0 || bitrateIndex == 15) {
            return -1;
        }
        boolean mpeg1 = version == 3;
        int rate = mp3SampleRate(h);
        int bitrate = (mpeg1 ? MP3_BITRATES_V1 : MP3_BITRATES_V2)[bitrateIndex] * 1000;
        // MPEG-1 at 128 kbps and 44100 Hz gives 144*128000/44100 = 417 bytes, plus 1 when the
        // padding bit (bit 9) is set; MPEG-2 frames hold half the samples, hence 72.
        return (mpeg1 ? 144 : 72) * bitrate / rate + ((h >> 9) & 1);
    }

    /** Sample rate of a valid Layer III header: MPEG-2 halves and MPEG-2.5 quarters MPEG-1's rates. */
    private static int mp3SampleRate(int h) {
        int version = (h >> 19) & 3;
        // Rate index 0 gives 44100 in MPEG-1 (version 3), 22050 in MPEG-2 (version 2) and 11025 in
        // MPEG-2.5 (version 0).
        return MP3_RATES_V1[(h >> 10) & 3] >> (version == 3 ? 0 : (version == 2 ? 1 : 2));
    }

    private void readMp4(Input in, ProgressListener listener) throws IOException {
        kind = KIND_MP4;
        byte[] b = new byte[16];
        byte[] moov = null;
        long pos = 0;
        // Walks only the top-level boxes: ftyp and moov are kept in memory, while mdat and other
        // boxes are skipped by their size.
        while (pos + 8 <= fileSize) {
            in.readFully(pos, b, 0, 8);
            long size = be32(b, 0) & 0xFFFFFFFFL;
            String type = tag(b, 4);
            int headerLen = 8;
            // A size of 1 means a 64-bit size follows the type; a size of 0 means the box runs to
            // the end of the file.
            if (size == 1) {
                in.readFully(pos + 8, b, 8, 8);
                size = ((long) be32(b, 8) << 32) | (be32(b, 12) & 0xFFFFFFFFL);
                headerLen = 16;
            } else if (size == 0) {
                size = fileSize - pos;
            }
            // Only mdat may claim more than the file holds, so a file with truncated media data
            // still loads, and any sample past the end throws later.
            if (size < headerLen || pos + size > fileSize && !type.equals("mdat")) {
                throw new IOException("Corrupt MP4 box " + type);
            }
            if (type.equals("ftyp") || type.equals("moov")) {
                // Limits the memory taken by a box that is read whole.
                if (size > 64 * 1024 * 1024) {
                    throw new IOException("MP4 box too large");
                }
                byte[] box = new byte[(int) size];
                in.readFully(pos, box, 0, box.length);
                if (type.equals("ftyp")) {
                    header = box;
                } else {
                    moov = box;
                }
            }
            // An mdat running past the end moves pos beyond fileSize and ends the walk.
            pos += size;
        }
        if (moov == null) {
            throw new IOException("No movie header (moov) in MP4 file");
        }
        Box stbl = null;
        Box mdhd = null;
        // Uses the first track whose handler type, 8 bytes into the hdlr body, is "soun"; other
        // tracks are ignored.
        for (Box trak : new Box(moov, 0).children("trak")) {
            Box mdia = trak.child("mdia");
            Box hdlr = mdia == null ? null : mdia.child("hdlr");
            if (hdlr != null && tag(hdlr.data, hdlr.body + 8).equals("soun")) {
                mdhd = mdia.child("mdhd");
                Box minf = mdia.child("minf");
                stbl = minf == null ? null : minf.child("stbl");
                break;
            }
        }
        if (stbl == null || mdhd == null) {
            throw new IOException("No audio track in MP4 file");
        }
        // mdhd version 1 has 8-byte creation and modification times, so the timescale sits at
        // body+20 instead of body+12.
        timescale = mdhd.data[mdhd.body] == 1 ? be32(mdhd.data, mdhd.body + 20) : be32(mdhd.data, mdhd.body + 12);

        Box stsdBox = stbl.child("stsd");
        // 44 bytes reach through the first entry's sample rate field.
        if (stsdBox == null || stsdBox.end - stsdBox.body < 44) {
            throw new IOException("No sample description in MP4 file");
        }
        // Copied together with its box header, so the writers can place it into stbl unchanged.
        stsd = Arrays.copyOfRange(stsdBox.data, stsdBox.start, stsdBox.end);
        // Skips version, flags and entry count to reach the first sample entry, whose type is 4
        // bytes in.
        int entry = stsdBox.body + 8;
        String codec = tag(stsdBox.data, entry + 4);
        if (codec.equals("mp4a")) {
            filetype = "AAC";
            // In an audio sample entry the channel count is at byte 24, and the sample rate, the
            // integer half of a 16.16 value, is at byte 32.
            channels = be16(stsdBox.data, entry + 24);
            sampleRate = be16(stsdBox.data, entry + 32);
        } else if (codec.equals("samr")) {
            filetype = "AMR";
            channels = 1;
            sampleRate = 8000;
        } else if (codec.equals("sawb")) {
            filetype = "AMR";
            channels = 1;
            sampleRate = 16000;
        } else {
            throw new IOException("Unsupported audio codec " + codec);
        }
        // When the entry gives a rate of 0, the track timescale is used as the rate.
        if (sampleRate == 0) {
            sampleRate = timescale;
        }
        if (sampleRate <= 0) {
            throw new IOException("No sample rate in MP4 file");
        }

        int[] sizes = sampleSizes(stbl.child("stsz"));
        int count = sizes.length;
        int[] deltas = sampleDeltas(stbl.child("stts"), count);
        long[] offsets = sampleOffsets(stbl, sizes);
        // Derived from the first sample's duration: 1024 units at timescale 44100 and rate 44100
        // give 1024, while a timescale of 1000 with a delta of 23 gives 23*44100/1000 = 1014.
        samplesPerFrame = count == 0 || timescale <= 0 ? 1024
                : (int) ((long) deltas[0] * sampleRate / timescale);
        if (samplesPerFrame <= 0) {
            throw new IOException("Corrupt MP4 sample durations");
        }
        boolean aac = filetype.equals("AAC");
        // 32 bytes are enough for aacGlobalGain, which reads at most the element header, ics_info
        // and the gain, and Bits gives zeros past the end.
        byte[] sample = new byte[32];
        int gain = 0;
        for (int i = 0; i < count; i++) {
            if (offsets[i] + sizes[i] > fileSize) {
                throw new IOException("MP4 sample " + i + " lies beyond the end of the file");
            }
            if (aac) {
                int n = in.read(offsets[i], sample, 0, Math.min(sizes[i], sample.length));
                // Short samples are zero-padded so that no bytes of the previous sample are
                // parsed.
                Arrays.fill(sample, n, sample.length, (byte) 0);
                // The gain is carried over, so a block that can't be parsed repeats the last
                // value.
                gain = aacGlobalGain(sample, gain);
            } else {
                // AMR in MPEG-4 uses the sample size minus one, as raw AMR does.
                gain = sizes[i] - 1;
            }
            // Each sample keeps its own duration, so the writer can rebuild the time table.
            addFrame(offsets[i], sizes[i], gain, deltas[i]);
            if (!keepGoing(listener, (double) (i + 1) / count)) {
                return;
            }
        }
    }

    private static int[] sampleSizes(Box stsz) throws IOException {
        if (stsz == null) {
            throw new IOException("No sample sizes in MP4 file");
        }
        // The stsz body holds version and flags, a fixed size that applies to every sample when
        // non-zero, the sample count, and then per-sample sizes only when the fixed size is 0.
        int fixed = be32(stsz.data, stsz.body + 4);
        int count = be32(stsz.data, stsz.body + 8);
        // The per-sample table must fit inside the box before it is read.
        if (count < 0 || fixed == 0 && stsz.body + 12 + 4L * count > stsz.end) {
            throw new IOException("Corrupt MP4 sample sizes");
        }
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = fixed != 0 ? fixed : be32(stsz.data, stsz.body + 12 + 4 * i);
            if (sizes[i] < 0) {
                throw new IOException("Corrupt MP4 sample sizes");
            }
        }
        return sizes;
    }

    private static int[] sampleDeltas(Box stts, int count) throws IOException {
        if (stts == null) {
            throw new IOException("No sample durations in MP4 file");
        }
        int[] deltas = new int[count];
        // stts holds (count, delta) runs: runs (100, 1024) and (1, 512) expand to 101 deltas. Runs
        // beyond count samples are ignored, and too few runs throw.
        int entries = be32(stts.data, stts.body + 4);
        int i = 0;
        for (int e = 0; e < entries && i < count; e++) {
            int p = stts.body + 8 + 8 * e;
            if (p + 8 > stts.end) {
                throw new IOException("Corrupt MP4 sample durations");
            }
            int n = be32(stts.data, p);
            int delta = be32(stts.data, p + 4);
            for (int k = 0; k < n && i < count; k++) {
                deltas[i++] = delta;
            }
        }
        if (i < count) {
            throw new IOException("Corrupt MP4 sample durations");
        }
        return deltas;
    }

    private static long[] sampleOffsets(Box stbl, int[] sizes) throws IOException {
        // stsc maps runs of chunks to samples per chunk, and stco or co64 gives each chunk's file
        // offset.
        Box stsc = stbl.child("stsc");
        Box stco = stbl.child("stco");
        Box co64 = stbl.child("co64");
        if (stsc == null || stco == null && co64 == null) {
            throw new IOException("No chunk table in MP4 file");
        }
        Box chunks = stco != null ? stco : co64;
        int chunkCount = be32(chunks.data, chunks.body + 4);
        // stco offsets are 32-bit and co64 offsets are 64-bit; stco is used when both are present.
        int width = stco != null ? 4 : 8;
        if (chunkCount < 0 || chunks.body + 8 + (long) width * chunkCount > chunks.end) {
            throw new IOException("Corrupt MP4 chunk offsets");
        }
        int entries = be32(stsc.data, stsc.body + 4);
        if (entries < 0 || stsc.body + 8 + 12L * entries > stsc.end) {
            throw new IOException("Corrupt MP4 chunk table");
        }
        long[] offsets = new long[sizes.length];
        int sample = 0;
        for (int e = 0; e < entries && sample < sizes.length; e++) {
            int p = stsc.body + 8 + 12 * e;
            int firstChunk = be32(stsc.data, p);
            int perChunk = be32(stsc.data, p + 4);
            // An stsc entry covers chunks up to the next entry's first chunk minus one; the last
            // entry runs to the final chunk.
            int lastChunk = e + 1 < entries ? be32(stsc.data, p + 12) - 1 : chunkCount;
            for (int c = firstChunk; c <= lastChunk && sample < sizes.length; c++) {
                if (c < 1 || c > chunkCount) {
                    throw new IOException("Corrupt MP4 chunk table");
                }
                int q = chunks.body + 8 + width * (c - 1);
                long offset = width == 4 ? be32(chunks.data, q) & 0xFFFFFFFFL
                        : ((long) be32(chunks.data, q) << 32) | (be32(chunks.data, q + 4) & 0xFFFFFFFFL);
                // Samples in one chunk lie back to back: with 10 per chunk, chunk offsets 1000 and
                // 5000 and 300-byte samples, samples 0 to 9 start at 1000, 1300 and so on up to
                // 3700, and sample 10 starts at 5000.
                for (int k = 0; k < perChunk && sample < sizes.length; k++) {
                    offsets[sample] = offset;
                    offset += sizes[sample++];
                }
            }
        }
        // Every sample counted in stsz must have been placed in a chunk.
        if (sample < sizes.length) {
            throw new IOException("Corrupt MP4 chunk table");
        }
        return offsets;
    }

    /**
     * The global gain of the first channel of an AAC-LC raw data block. A channel without
     * spectral data (max_sfb 0) is silent and gives 0. Blocks that don't start with a single or
     * paired channel element keep the previous gain.
     */
    private static int aacGlobalGain(byte[] block, int previous) {
        // Reads the 3-bit element id (0 single channel, 1 channel pair, 3 LFE) and skips the 4-bit
        // instance tag.
        Bits bits = new Bits(block, 0);
        int id = bits.read(3);
        bits.skip(4);
        if (id == 0 || id == 3) {
            // In a single channel stream, global_gain comes before ics_info.
            int gain = bits.read(8);
            int maxSfb = readIcsInfo(bits);
            return maxSfb < 0 ? previous : maxSfb == 0 ? 0 : gain;
        }
        if (id == 1) {
            // Without a common window, the pair's first stream starts like a single channel's.
            if (bits.read(1) == 0) {
                int gain = bits.read(8);
                int maxSfb = readIcsInfo(bits);
                return maxSfb < 0 ? previous : maxSfb == 0 ? 0 : gain;
            }
            // With a common window, ics_info comes first and is read inline here: reserved bit,
            // window sequence, then window shape.
            bits.skip(1);
            int windowSequence = bits.read(2);
            bits.skip(1);
            int maxSfb;
            int groups = 1;
            // Eight short windows carry a 4-bit max_sfb and 7 grouping bits, and each clear bit
            // starts a new group, so grouping 0x7F gives 1 group and 0 gives 8.
            if (windowSequence == 2) {
                maxSfb = bits.read(4);
                int grouping = bits.read(7);
                for (int i = 0; i < 7; i++) {
                    if ((grouping & (1 << i)) == 0) {
                        groups++;
                    }
                }
            } else {
                maxSfb = bits.read(6);
                // Predictor data present means the block is not AAC-LC, so the previous gain is
                // kept.
                if (bits.read(1) != 0) {
                    return previous;
                }
            }
            // ms_mask_present 1 means one mid/side bit per group and band follows; these bits are
            // skipped to reach the first channel's global_gain.
            if (bits.read(2) == 1) {
                bits.skip(groups * maxSfb);
            }
            int gain = bits.read(8);
            return maxSfb == 0 ? 0 : gain;
        }
        return previous;
    }

    /** Reads ics_info and returns max_sfb, or -1 when prediction data follows (not AAC-LC). */
    private static int readIcsInfo(Bits bits) {
        bits.skip(1);
        int windowSequence = bits.read(2);
        bits.skip(1);
        if (windowSequence == 2) {
            // Short windows carry no predictor flag.
            return bits.read(4);
        }
        int maxSfb = bits.read(6);
        return bits.read(1) != 0 ? -1 : maxSfb;
    }

    // ---------------------------------------------------------------------------------------
    // Writing

    /** Writes the frame ranges given as (start, count) pairs, one after another. */
    private void writeRanges(File outputFile, int[] ranges) throws IOException {
        // Clamps the caller's array in place: with 100 frames, (98, 5) becomes (98, 2) and (100,
        // 5) becomes (100, 0).
        for (int r = 0; r < ranges.length; r += 2) {
            // Frame numbers come from times rounded to frames, so they may pass the end by one.
            ranges[r] = Math.max(0, Math.min(ranges[r], numFrames));
            ranges[r + 1] = Math.max(0, Math.min(ranges[r + 1], numFrames - ranges[r]));
        }
        // dataLen must be known before any frame is copied, because it goes into the WAV and mdat
        // headers.
        long dataLen = 0;
        int count = 0;
        for (int r = 0; r < ranges.length; r += 2) {
            for (int i = ranges[r]; i < ranges[r] + ranges[r + 1]; i++) {
                dataLen += frameLens[i];
            }
            count += ranges[r + 1];
        }
        if (copyBuffer == null) {
            copyBuffer = new byte[64 * 1024];
        }
        // The input is reopened by path for each write, and frames are copied from the offsets
        // found by read().
        RandomAccessFile input = new RandomAccessFile(inputFile, "r");
        OutputStream out = new FileOutputStream(outputFile);
        try {
            switch (kind) {
                case KIND_WAV:
                    out.write(wavHeader(dataLen));
                    break;
                // AMR output is the magic line followed by the frames; MP3 output, the default
                // case, is the bare frames with no ID3 tag.
                case KIND_AMR:
                    out.write(header);
                    break;
                case KIND_MP4:
                    out.write(header);
                    // The first pass only measures moov. Its size doesn't depend on the chunk
                    // offset, so the second pass, given ftyp plus moov plus the 8-byte mdat
                    // header, yields a box of the same length whose stco points at the first
                    // copied frame.
                    byte[] moov = mp4Moov(ranges, count, 0);
                    moov = mp4Moov(ranges, count, header.length + moov.length + 8);
                    out.write(moov);
                    // The mdat size includes its own 8-byte header.
                    out.write(be32Bytes((int) (dataLen + 8)));
                    out.write("mdat".getBytes("ISO-8859-1"));
                    break;
                default:
                    break;
            }
            for (int r = 0; r < ranges.length; r += 2) {
                copyFrames(input, out, ranges[r], ranges[r + 1]);
            }
        } finally {
            out.close();
            input.close();
        }
    }

    private void copyFrames(RandomAccessFile input, OutputStream out, int start, int count) throws IOException {
        byte[] buffer = copyBuffer;
        int i = start;
        // Frames are read where read() found them; a gap or a change of order in the input starts
        // a new run.
        while (i < start + count) {
            // Frames that follow each other in the input are copied in one run.
            long offset = frameOffsets[i];
            long len = 0;
            do {
                len += frameLens[i];
                i++;
            } while (i < start + count && frameOffsets[i] == offset + len);
            input.seek(offset);
            while (len > 0) {
                int n = (int) Math.min(len, buffer.length);
                // Throws if the input has become shorter since it was read.
                input.readFully(buffer, 0, n);
                out.write(buffer, 0, n);
                len -= n;
            }
        }
    }

    /** The recorders' 16-bit header with the sizes of dataLen bytes of samples filled in. */
    private byte[] wavHeader(long dataLen) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AudioRecorder2.writeWavHeader(new DataOutputStream(bytes), channels, sampleRate, 16);
        // The RIFF size at byte 4 is the data length plus 36, the 44-byte header minus its first 8
        // bytes; the data size sits at byte 40.
        return ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(4, (int) (36 + dataLen)).putInt(40, (int) dataLen).array();
    }

    /**
     * The movie box of a written MPEG-4 file: one audio track whose samples lie in one chunk at
     * dataOffset, with the input's sample description.
     */
    private byte[] mp4Moov(int[] ranges, int count, long dataOffset) throws IOException {
        long duration = 0;
        ByteArrayOutputStream stts = new ByteArrayOutputStream();
        ByteArrayOutputStream stsz = new ByteArrayOutputStream();
        DataOutputStream sttsOut = new DataOutputStream(stts);
        DataOutputStream stszOut = new DataOutputStream(stsz);
        // Builds stts as runs of equal deltas: deltas 1024, 1024, 1024, 512 give runs (3, 1024)
        // and (1, 512).
        int runs = 0;
        int runDelta = -1;
        int runLength = 0;
        for (int r = 0; r < ranges.length; r += 2) {
            for (int i = ranges[r]; i < ranges[r] + ranges[r + 1]; i++) {
                duration += frameDeltas[i];
                stszOut.writeInt(frameLens[i]);
                // A change of delta writes out the finished run; the first frame only starts a
                // run.
                if (frameDeltas[i] != runDelta && runLength > 0) {
                    sttsOut.writeInt(runLength);
                    sttsOut.writeInt(runDelta);
                    runs++;
                    runLength = 0;
                }
                runDelta = frameDeltas[i];
                runLength++;
            }
        }
        if (runLength > 0) {
            sttsOut.writeInt(runLength);
            sttsOut.writeInt(runDelta);
            runs++;
        }
        // mvhd and tkhd count in milliseconds: 441000 units at timescale 44100 give 10000 ms.
        long movieDuration = timescale > 0 ? duration * 1000 / timescale : 0;

        // All written samples go in one chunk: one stsc entry (first chunk 1, count samples,
        // description 1), stsz with per-sample sizes, and a single stco offset.
        byte[] stbl = box("stbl",
                stsd,
                box("stts", fullBox(), be32Bytes(runs), stts.toByteArray()),
                count == 0 ? box("stsc", fullBox(), be32Bytes(0))
                        : box("stsc", fullBox(), be32Bytes(1), be32Bytes(1), be32Bytes(count), be32Bytes(1)),
                box("stsz", fullBox(), be32Bytes(0), be32Bytes(count), stsz.toByteArray()),
                box("stco", fullBox(), be32Bytes(1), be32Bytes((int) dataOffset)));
        byte[] minf = box("minf",
                box("smhd", fullBox(), new byte[4]),
                box("dinf", box("dref", fullBox(), be32Bytes(1), box("url ", be32Bytes(1)))),
                stbl);
        byte[] mdia = box("mdia",
                box("mdhd", fullBox(), new byte[8], be32Bytes(timescale), be32Bytes((int) duration),
                        new byte[]{0x55, (byte) 0xC4, 0, 0}),
                box("hdlr", fullBox(), new byte[4], "soun".getBytes("ISO-8859-1"), new byte[12],
                        "SoundHandler\0".getBytes("ISO-8859-1")),
                minf);
        // A version 0 track header with flags 7, track id 1 and volume 1.0.
        byte[] tkhd = box("tkhd", be32Bytes(7), new byte[8], be32Bytes(1), new byte[4],
                be32Bytes((int) movieDuration), new byte[8], new byte[4], new byte[]{1, 0, 0, 0},
                matrix(), new byte[8]);
        // Movie header with timescale 1000, rate 1.0, volume 1.0 and next track id 2.
        byte[] mvhd = box("mvhd", fullBox(), new byte[8], be32Bytes(1000), be32Bytes((int) movieDuration),
                be32Bytes(0x00010000), new byte[]{1, 0}, new byte[10], matrix(), new byte[24], be32Bytes(2));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    /**
     * The unity matrix carried by movie and track headers.
     */
    private static byte[] matrix() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int[] values = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : values) {
            bytes.write(be32Bytes(v), 0, 4);
        }
        return bytes.toByteArray();
    }

    /**
     * Version and flags, all zero.
     */
    private static byte[] fullBox() {
        return new byte[4];
    }

    /**
     * The size counts the 8-byte header, so box("smhd", fullBox(), new byte[4]) is 16 bytes.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
        bytes.write(be32Bytes(size));
        bytes.write(type.getBytes("ISO-8859-1"));
        for (byte[] part : parts) {
            bytes.write(part);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Byte helpers

    private static String tag(byte[] b, int offset) {
        // An out-of-range offset returns a string that matches no tag, so checks near the end of a
        // buffer fail instead of throwing.
        if (offset < 0 || offset + 4 > b.length) {
            return "";
        }
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) {
            c[i] = (char) (b[offset + i] & 0xFF);
        }
        return new String(c);
    }

    private static int be32(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    private static int be16(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    private static int le32(byte[] b, int offset) {
        // Little-endian, obtained by swapping the bytes of the big-endian read.
        return Integer.reverseBytes(be32(b, offset));
    }

    private static int le16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
    }

    private static byte[] be32Bytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** A box inside a box held in memory: start, where its body begins, and end. */
    private static class Box {
        final byte[] data;
        final int start;
        final int body;
        final int end;

        Box(byte[] data, int start) throws IOException {
            this.data = data;
            this.start = start;
            if (start + 8 > data.length) {
                throw new IOException("Corrupt MP4 box");
            }
            long size = be32(data, start) & 0xFFFFFFFFL;
            // Only 32-bit sizes are accepted inside moov; a size of 0 or 1 is below 8 and throws.
            if (size < 8 || start + size > data.length) {
                throw new IOException("Corrupt MP4 box " + tag(data, start + 4));
            }
            this.body = start + 8;
            this.end = (int) (start + size);
        }

        String type() {
            return tag(data, start + 4);
        }

        /**
         * Scans the direct children in order, and each child must end inside this box.
         */
        java.util.List<Box> children(String type) throws IOException {
            java.util.List<Box> list = new java.util.ArrayList<Box>();
            int pos = body;
            while (pos + 8 <= end) {
                Box child = new Box(data, pos);
                if (child.end > end) {
                    throw new IOException("Corrupt MP4 box " + child.type());
                }
                if (child.type().equals(type)) {
                    list.add(child);
                }
                pos = child.end;
            }
            return list;
        }

        Box child(String type) throws IOException {
            java.util.List<Box> list = children(type);
            // Returns the first match, or null when there is none.
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** Reads bits most significant first; past the end of the bytes it reads zeros. */
    private static class Bits {
        final byte[] b;
        int pos;

        Bits(byte[] b, int bitOffset) {
            this.b = b;
            this.pos = bitOffset;
        }

        /**
         * From byte 0xA0, read(3) gives 5 and then read(2) gives 0.
         */
        int read(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                int index = pos >> 3;
                int bit = index < b.length ? (b[index] >> (7 - (pos & 7))) & 1 : 0;
                v = (v << 1) | bit;
                pos++;
            }
            return v;
        }

        void skip(int n) {
            pos += n;
        }
    }

    /** Buffered random access reading of the input file. */
    private static class Input {
        final RandomAccessFile file;
        final byte[] buffer = new byte[64 * 1024];
        long bufferStart;
        int bufferLen;

        Input(File f) throws IOException {
            file = new RandomAccessFile(f, "r");
        }

        /** Reads up to len bytes at pos; fewer only at the end of the file. */
        int read(long pos, byte[] dst, int off, int len) throws IOException {
            int done = 0;
            while (done < len) {
                long p = pos + done;
                // Refills the 64 KiB window from p when p lies outside it; reads inside the window
                // are served from memory.
                if (p < bufferStart || p >= bufferStart + bufferLen) {
                    file.seek(p);
                    bufferStart = p;
                    // RandomAccessFile.read returns -1 at end of file; clamped to 0, it ends the
                    // loop.
                    bufferLen = Math.max(0, file.read(buffer, 0, buffer.length));
                    if (bufferLen == 0) {
                        break;
                    }
                }
                int n = (int) Math.min(len - done, bufferStart + bufferLen - p);
                System.arraycopy(buffer, (int) (p - bufferStart), dst, off + done, n);
                done += n;
            }
            return done;
        }

        void readFully(long pos, byte[] dst, int off, int len) throws IOException {
            if (read(pos, dst, off, len) < len) {
                // EOFException is an IOException, so short files reach create's caller like other
                // bad input.
                throw new EOFException("Unexpected end of file");
            }
        }

        void close() throws IOException {
            file.close();
        }
    }
}
