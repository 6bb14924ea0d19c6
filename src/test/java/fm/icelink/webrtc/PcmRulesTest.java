/*
 * Tests the PCM plumbing under the codecs: AudioBuffer sample and channel conversions, AudioCodec
 * keys and the splitting of captured bytes into fixed-size packets, the Resampler and
 * resampleAndConvert on a known tone, and a G.711 encode-packetize-decode round trip for PCMU and
 * PCMA. Tone checks count zero crossings, which stay near 40 for 20 ms of 1 kHz at any rate.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.icelink.RTPPacket;
import java.util.Random;
import org.junit.Test;

public class PcmRulesTest
{
    // 20 ms of a 1 kHz tone; in stereo the right channel is the left inverted.
    private static short[] tone(int rate, int channels)
    {
        // rate / 50 frames is 20 ms, e.g. 160 at 8000 Hz or 960 at 48000 Hz, times the channel
        // count for interleaved samples.
        short[] s = new short[rate / 50 * channels];
        for (int i = 0; i < s.length; i++)
        {
            // i / channels is the frame number, so both channels of a frame share one phase;
            // 2000π·n/rate equals 2π·1000·n/rate, a 1 kHz sine.
            s[i] = (short)((i % channels == 0 ? 1 : -1) * 10000 * Math.sin(Math.PI * 2000 * (i / channels) / rate + 0.3));
        }
        return s;
    }

    private static int crossings(short[] s, int step)
    {
        int n = 0;
        // Compares samples that lie step apart, so step 2 follows one channel of interleaved
        // stereo.
        for (int i = step; i < s.length; i += step)
        {
            n += (s[i - step] < 0) != (s[i] < 0) ? 1 : 0;
        }
        return n;
    }

    private static AudioBuffer buf(short[] s)
    {
        return new AudioBuffer(AudioBuffer.binaryFromShort(s));
    }

    private static short[] samples(AudioBuffer b)
    {
        return AudioBuffer.shortFromBinary(b.getData(), b.getIndex(), b.getLength());
    }

    // Guards sample conversions (clamping, little-endian) and channel conversions with their refusals.
    @Test
    public void audioBufferConversions()
    {
        assertEquals(32767, AudioBuffer.shortFromFloat(1.0f));
        assertEquals(32767, AudioBuffer.shortFromFloat(2.0f));
        assertEquals(-32768, AudioBuffer.shortFromFloat(-2.0f));
        // Scaling is by 32768 with clamping: 0.25 gives 8192, while 1.0 and above stop at 32767.
        assertEquals(8192, AudioBuffer.shortFromFloat(0.25f));
        assertEquals(-1.0f, AudioBuffer.floatFromShort((short)-32768), 0f);
        byte[] b = AudioBuffer.binaryFromShort(new short[] {0x1234, -2});
        // Little-endian: 0x1234 becomes 34 12 and -2 becomes FE FF.
        assertArrayEquals(new byte[] {0x34, 0x12, (byte)0xFE, (byte)0xFF}, b);
        assertArrayEquals(new short[] {0x1234, -2}, AudioBuffer.shortFromBinary(b));
        byte[] f = AudioBuffer.binaryFromFloat(new float[] {1.0f, -0.5f});
        // IEEE 754 floats, little-endian: 1.0f is 0x3F800000 and -0.5f is 0xBF000000.
        assertArrayEquals(new byte[] {0, 0, (byte)0x80, 0x3F, 0, 0, 0, (byte)0xBF}, f);
        assertArrayEquals(new float[] {1.0f, -0.5f}, AudioBuffer.floatFromBinary(f), 0f);

        AudioBuffer m = new AudioBuffer(new byte[] {9, 1, 0, 2, 0}, 1, 4);
        assertTrue(m.convertMonoToStereo());
        // The window (index 1, length 4) holds samples 1 and 2; each is doubled into a new array
        // starting at index 0, and the leading 9 is dropped.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 2, 0, 2, 0}, m.getData());
        assertEquals(0, m.getIndex());
        assertEquals(8, m.getLength());
        byte[] odd = {1, 2, 3};
        AudioBuffer o = new AudioBuffer(odd, 0, 3);
        // Three bytes are not whole 16-bit samples, so the conversion is refused and the same
        // array and length stay.
        assertFalse(o.convertMonoToStereo());
        assertEquals(odd, o.getData());
        assertEquals(3, o.getLength());

        AudioBuffer s = new AudioBuffer(AudioBuffer.binaryFromShort(new short[] {100, 300, 32767, 32767, -7}), 0, 8);
        assertTrue(s.convertStereoToMono());
        // The 8-byte window holds 100, 300, 32767, 32767; the pairs average to 200 and 32767
        // without wrapping, and -7 outside the window is ignored.
        assertArrayEquals(new short[] {200, 32767}, samples(s));
        AudioBuffer bad = buf(new short[] {100, 300, 5});
        assertFalse(bad.convertStereoToMono());
        assertEquals(6, bad.getLength());
        assertArrayEquals(new short[] {100, 300, 5}, samples(bad));
    }

    // Guards codec keys and the 20 ms packet split with the remainder carried into the next call.
    @Test
    public void codecSplitsCapturedAudioIntoPackets() throws Exception
    {
        // Keys are the upper-cased name, clock rate and channel count joined by colons.
        assertEquals("OPUS:48000:2", AudioCodec.createKey("opus", 48000, 2));
        PcmuCodec a = new PcmuCodec();
        PcmuCodec b = new PcmuCodec();
        assertTrue(a.initialize("pcmu", 8000, 1));
        b.initialize("PCMU", 8000, 1);
        assertEquals("PCMU:8000:1", a.getKey());
        // 3840 bytes is 960 frames of 16-bit stereo, 20 ms at 48 kHz; each such packet encodes to
        // 160 PCMU bytes, 20 ms at 8 kHz mono.
        assertEquals(3840, a.getPacketSize());

        byte[] pcm = new byte[3 * 3840 + 160];
        new Random(7).nextBytes(pcm);
        byte[] copy = pcm.clone();
        // 3000 bytes are under one packet, so nothing comes out and they are held; adding 5000
        // makes 8000, two packets (7680) with 320 carried, and the last 3680 make 4000, one packet
        // with 160 left over.
        assertNull(a.encodeInternal(new AudioBuffer(pcm, 0, 3000)));
        byte[][] first = a.encodeInternal(new AudioBuffer(pcm, 3000, 5000));
        byte[][] second = a.encodeInternal(new AudioBuffer(pcm, 8000, pcm.length - 8000));
        byte[][] whole = b.encodeInternal(new AudioBuffer(copy));
        assertEquals(2, first.length);
        assertEquals(160, whole[0].length);
        // Packets from the three split calls must equal those from encoding all bytes at once, so
        // the carried remainder joins the next call with no gap.
        assertArrayEquals(whole, new byte[][] {first[0], first[1], second[0]});
    }

    // Guards the Resampler's rate change and resampleAndConvert's downmix-before / upmix-after order.
    @Test
    public void resamplingKeepsToneAndChannelOrder() throws Exception
    {
        AudioBuffer up = buf(tone(8000, 1));
        assertTrue(new Resampler(8000, 48000).resample(up, true));
        short[] u = samples(up);
        // 160 samples at 8 kHz become 960 at 48 kHz, still 40 crossings (20 cycles) within one.
        assertEquals(960, u.length);
        assertEquals(40, crossings(u, 1), 1);
        AudioBuffer down = buf(tone(48000, 1));
        assertTrue(new Resampler(48000, 8000).resample(down, true));
        short[] d = samples(down);
        assertEquals(160, d.length);
        assertEquals(40, crossings(d, 1), 1);
        assertFalse(new Resampler(8000, 48000).resample(new AudioBuffer(new byte[3]), true));

        AudioBuffer st = buf(tone(48000, 2));
        assertTrue(AudioCodec.resampleAndConvert(st, new Resampler(48000, 8000), true, 2, 1));
        // The right channel is the left inverted, so downmixing before resampling averages each
        // frame to 0 and all 160 outputs are silent.
        assertArrayEquals(new short[160], samples(st));
        AudioBuffer mo = buf(tone(8000, 1));
        assertTrue(AudioCodec.resampleAndConvert(mo, new Resampler(8000, 48000), true, 1, 2));
        short[] lr = samples(mo);
        // 160 mono samples resample to 960, then upmix to 960 identical left-right pairs, 1920
        // shorts.
        assertEquals(1920, lr.length);
        for (int i = 0; i < lr.length; i += 2)
        {
            assertEquals(lr[i], lr[i + 1]);
        }
        assertEquals(40, crossings(lr, 2), 1);
        assertFalse(AudioCodec.resampleAndConvert(new AudioBuffer(new byte[6]), null, true, 2, 1));
    }

    // Guards PCMU and PCMA: standard silence codes, packet timestamps, and decode within G.711 error.
    @Test
    public void g711RoundTrip() throws Exception
    {
        short[] in = new short[676];
        for (int i = 0; i < in.length; i++)
        {
            // A ramp in steps of 97 from -32768 up to 32610, with the last sample set to 32767 to
            // cover the top of the range.
            in[i] = (short)(-32768 + i * 97);
        }
        in[675] = 32767;
        AudioCodec[] codecs = {new PcmuCodec(), new PcmaCodec()};
        codecs[0].initialize("PCMU", 8000, 1);
        codecs[1].initialize("PCMA", 8000, 1);
        // G.711 silence codes: 0xFF in mu-law and 0xD5 in A-law; two zero bytes are one zero
        // sample.
        int[] silence = {0xFF, 0xD5};
        for (int c = 0; c < 2; c++)
        {
            AudioCodec codec = codecs[c];
            assertEquals(silence[c], codec.encode(new AudioBuffer(new byte[2]))[0] & 0xFF);
            byte[] enc = codec.encode(buf(in));
            RTPPacket p0 = codec.packetize(enc)[0];
            assertEquals(0, p0.getTimestamp());
            // A second packetize call starts its timestamp 160 later, while p0 alone must decode
            // back to all 676 samples.
            assertEquals(160, codec.packetize(enc)[0].getTimestamp());
            short[] out = samples(codec.decode(codec.depacketize(p0)));
            assertEquals(in.length, out.length);
            for (int i = 0; i < in.length; i++)
            {
                // The allowed error grows with magnitude, as |x|/16 + 32, e.g. 1032 for 16000.
                assertEquals(codec.getEncodingName() + " " + in[i], in[i], out[i], Math.abs(in[i]) / 16 + 32);
            }
        }
    }
}
