package fm.icelink.webrtc;

import java.util.function.IntUnaryOperator;

/**
 * Reads and writes little-endian PCM samples, and maps 16-bit PCM to and from one-byte companded
 * samples for the G.711 codecs.
 */
class SoundUtility
{
    /**
     * Reads a 16-bit little-endian sample at index.
     */
    static short readPcmShort(byte[] data, int index)
    {
        return (short)((data[index] & 0xFF) | (data[index + 1] << 8));
    }

    /**
     * Writes a 16-bit little-endian sample at index.
     */
    static void writePcmShort(short value, byte[] data, int index)
    {
        data[index] = (byte)value;
        data[index + 1] = (byte)(value >> 8);
    }

    /**
     * Reads a 32-bit IEEE float, little-endian, at index.
     */
    static float readPcmFloat(byte[] data, int index)
    {
        int bits = (data[index] & 0xFF)
            | ((data[index + 1] & 0xFF) << 8)
            | ((data[index + 2] & 0xFF) << 16)
            | ((data[index + 3] & 0xFF) << 24);
        return Float.intBitsToFloat(bits);
    }

    /**
     * Writes a 32-bit IEEE float, little-endian, at index.
     */
    static void writePcmFloat(float value, byte[] data, int index)
    {
        int bits = Float.floatToIntBits(value);
        data[index] = (byte)bits;
        data[index + 1] = (byte)(bits >> 8);
        data[index + 2] = (byte)(bits >> 16);
        data[index + 3] = (byte)(bits >> 24);
    }

    /**
     * Maps each 16-bit sample of the buffer (index to index + length; a trailing odd byte is
     * ignored) to one byte through encodeSample.
     */
    static byte[] encodeSamples(AudioBuffer buffer, IntUnaryOperator encodeSample)
    {
        byte[] data = buffer.getData();
        int index = buffer.getIndex();
        byte[] encoded = new byte[buffer.getLength() / 2];
        for (int i = 0; i < encoded.length; i++)
        {
            encoded[i] = (byte)encodeSample.applyAsInt(readPcmShort(data, index + i * 2));
        }
        return encoded;
    }

    /**
     * Maps each byte (as 0 to 255) to a 16-bit sample through decodeSample, in a new buffer.
     */
    static AudioBuffer decodeSamples(byte[] encoded, IntUnaryOperator decodeSample)
    {
        byte[] data = new byte[encoded.length * 2];
        for (int i = 0; i < encoded.length; i++)
        {
            writePcmShort((short)decodeSample.applyAsInt(encoded[i] & 0xFF), data, i * 2);
        }
        return new AudioBuffer(data);
    }
}
