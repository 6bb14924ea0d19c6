/*
 * Holds a window (data, index, length) over a byte array of PCM samples and converts samples
 * between byte, 16-bit short and float forms. The static helpers come in overload families: the
 * allocating variants size a new output array and delegate to an index-based loop that reads and
 * writes each sample through SoundUtility. The instance methods convert channel layout, either
 * into a new array or in place within the current window. encode caches each codec's output under
 * the codec key, so later calls and getEncodedData reuse it.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

public class AudioBuffer
{
    public AudioBuffer(byte[] data)
    {
        // Covers the whole array, starting at index 0.
        this(data, 0, ArrayExtensions.getLength(data));
    }

    public AudioBuffer(byte[] data, int index, int length)
    {
        setData(data);
        setIndex(index);
        setLength(length);
    }

    public static byte[] binaryFromFloat(float[] data)
    {
        return binaryFromFloat(data, 0, ArrayExtensions.getLength(data));
    }

    public static void binaryFromFloat(float[] inputData, byte[] outputData, int outputIndex)
    {
        binaryFromFloat(inputData, 0, ArrayExtensions.getLength(inputData), outputData, outputIndex);
    }

    public static byte[] binaryFromFloat(float[] inputData, int inputIndex, int inputLength)
    {
        // For example, 3 floats produce a 12-byte array.
        byte[] outputBuffer = new byte[inputLength * 4]; // float = 4 bytes.
        binaryFromFloat(inputData, inputIndex, inputLength, outputBuffer, 0);
        return outputBuffer;
    }

    /**
     * The caller's array must have 4 * inputLength bytes free from outputIndex.
     */
    public static void binaryFromFloat(float[] inputData, int inputIndex, int inputLength, byte[] outputData, int outputIndex)
    {
        for (int i = inputIndex; i < (inputIndex + inputLength); i++)
        {
            float sample = inputData[i];
            SoundUtility.writePcmFloat(sample, outputData, outputIndex);
            outputIndex += 4;
        }
    }

    public static byte[] binaryFromShort(short[] data)
    {
        return binaryFromShort(data, 0, ArrayExtensions.getLength(data));
    }

    public static void binaryFromShort(short[] inputData, byte[] outputData, int outputIndex)
    {
        binaryFromShort(inputData, 0, ArrayExtensions.getLength(inputData), outputData, outputIndex);
    }

    /**
     * The caller's array must have 2 * inputLength bytes free from outputIndex.
     */
    public static void binaryFromShort(short[] inputData, int inputIndex, int inputLength, byte[] outputData, int outputIndex)
    {
        for (int i = inputIndex; i < (inputIndex + inputLength); i++)
        {
            short sample = inputData[i];
            SoundUtility.writePcmShort(sample, outputData, outputIndex);
            outputIndex += 2;
        }
    }

    public static byte[] binaryFromShort(short[] inputData, int inputIndex, int inputLength)
    {
        byte[] outputBuffer = new byte[inputLength * 2]; // short = 2 bytes.
        binaryFromShort(inputData, inputIndex, inputLength, outputBuffer, 0);
        return outputBuffer;
    }

    /**
     * Writes each 16-bit sample twice, as left then right, into a new array twice the length, and
     * resets index to 0. For example, 4 bytes (2 samples) become 8 bytes. An odd length returns
     * false and leaves the buffer unchanged.
     */
    public boolean convertMonoToStereo()
    {
        byte[] data = getData();
        int index = getIndex();
        int length = getLength();

        byte[] newData = new byte[getLength() * 2];
        int newIndex = 0;
        int newLength = ArrayExtensions.getLength(newData);

        if (length % 2 == 0)
        {
            for (int i = index; i < (index + length); i += 2)
            {
                short pcmMono = SoundUtility.readPcmShort(data, i);
                SoundUtility.writePcmShort(pcmMono, newData, newIndex);
                newIndex += 2;
                SoundUtility.writePcmShort(pcmMono, newData, newIndex);
                newIndex += 2;
            }
            setData(newData);
            setIndex(0);
            setLength(newLength);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Works in place: the averaged sample is written from index onward, and the write position
     * advances 2 bytes for every 4 read, so it never overtakes unread data. The sum is taken in
     * int before halving, so 30000 and 30000 average to 30000 without overflow. Data and index
     * stay the same and length is halved; a length that is not a multiple of 4 returns false.
     */
    public boolean convertStereoToMono()
    {
        byte[] data = getData();
        int index = getIndex();
        int length = getLength();

        byte[] newData = getData();
        int newIndex = getIndex();
        int newLength = getLength() / 2;

        if (length % 4 == 0)
        {
            for (int i = index; i < (index + length); i += 4)
            {
                short pcmLeft = SoundUtility.readPcmShort(data, i);
                short pcmRight = SoundUtility.readPcmShort(data, i + 2);
                short nextPcmMono = (short)((pcmLeft + pcmRight) / 2);
                SoundUtility.writePcmShort(nextPcmMono, newData, newIndex);
                newIndex += 2;
            }
            setLength(newLength);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Keyed by codec.getKey(). setData, setIndex and setLength do not clear it.
     */
    private HashMap<String, byte[][]> __encodedData = new HashMap<String, byte[][]>();

    /**
     * A null result from the codec is not cached, so the next call encodes again.
     */
    byte[][] encode(AudioCodec codec) throws Exception
    {
        Holder<byte[][]> binaryArrayHolder = new Holder<byte[][]>(null);
        boolean found = HashMapExtensions.tryGetValue(__encodedData, codec.getKey(), binaryArrayHolder);
        byte[][] binaryArray = binaryArrayHolder.getValue();
        if (!found)
        {
            binaryArray = codec.encodeInternal(this);
            if (binaryArray != null)
            {
                HashMapExtensions.getItem(__encodedData).put(codec.getKey(), binaryArray);
            }
        }
        return binaryArray;
    }

    public static void floatFromBinary(byte[] data, int index, int length, float[] outputData, int outputIndex)
    {
        // Writes length / 4 floats starting at outputIndex.
        for (int i = index; i < (index + length); i += 4) // float = 4 bytes.
        {
            outputData[outputIndex++] = SoundUtility.readPcmFloat(data, i);
        }
    }

    public static float[] floatFromBinary(byte[] data)
    {
        return floatFromBinary(data, 0, ArrayExtensions.getLength(data));
    }

    public static void floatFromBinary(byte[] inputData, float[] outputData, int outputIndex)
    {
        floatFromBinary(inputData, 0, ArrayExtensions.getLength(inputData), outputData, outputIndex);
    }

    public static float[] floatFromBinary(byte[] data, int index, int length)
    {
        float[] sampleBuffer = new float[length / 4];
        floatFromBinary(data, index, length, sampleBuffer, 0);
        return sampleBuffer;
    }

    public static void floatFromShort(short[] inputData, int inputIndex, int inputLength, float[] outputData, int outputIndex)
    {
        for (int i = inputIndex; i < (inputIndex + inputLength); i++)
        {
            short sample = inputData[i];
            outputData[outputIndex++] = floatFromShort(sample);
        }
    }

    public static float floatFromShort(short sample)
    {
        // Dividing by 32768 maps -32768 to exactly -1.0 and 16384 to 0.5.
        float value = (sample / 32768.0f);

        if (value > 1.0f)
        {
            value = 1.0f;
        }

        if (value < -1.0f)
        {
            value = -1.0f;
        }

        return value;
    }

    public static void floatFromShort(short[] inputData, float[] outputData, int outputIndex)
    {
        floatFromShort(inputData, 0, ArrayExtensions.getLength(inputData), outputData, outputIndex);
    }

    public static float[] floatFromShort(short[] inputData)
    {
        return floatFromShort(inputData, 0, ArrayExtensions.getLength(inputData));
    }

    public static float[] floatFromShort(short[] inputData, int inputIndex, int inputLength)
    {
        float[] sampleBuffer = new float[inputLength];
        floatFromShort(inputData, inputIndex, inputLength, sampleBuffer, 0);
        return sampleBuffer;
    }

    private byte[] _data;

    public byte[] getData()
    {
        return _data;
    }

    /**
     * Looks up the cache only and never invokes a codec.
     */
    byte[][] getEncodedData(String key)
    {
        Holder<byte[][]> binaryArrayHolder = new Holder<byte[][]>(null);
        HashMapExtensions.tryGetValue(__encodedData, key, binaryArrayHolder);
        return binaryArrayHolder.getValue();
    }

    private int _index;

    public int getIndex()
    {
        return _index;
    }

    private int _length;

    public int getLength()
    {
        return _length;
    }

    public void setData(byte[] value)
    {
        _data = value;
    }

    public void setIndex(int value)
    {
        _index = value;
    }

    public void setLength(int value)
    {
        _length = value;
    }

    public static short[] shortFromBinary(byte[] data)
    {
        return shortFromBinary(data, 0, ArrayExtensions.getLength(data));
    }

    public static void shortFromBinary(byte[] inputData, int inputIndex, int inputLength, short[] outputData, int outputIndex)
    {
        for (int i = inputIndex; i < (inputIndex + inputLength); i += 2) // short = 2 bytes.
        {
            outputData[outputIndex++] = SoundUtility.readPcmShort(inputData, i);
        }
    }

    public static void shortFromBinary(byte[] inputData, short[] outputData, int outputIndex)
    {
        shortFromBinary(inputData, 0, ArrayExtensions.getLength(inputData), outputData, outputIndex);
    }

    public static short[] shortFromBinary(byte[] inputData, int inputIndex, int inputLength)
    {
        // Sized at half the byte length, one short per two bytes.
        short[] sampleBuffer = new short[inputLength / 2];
        shortFromBinary(inputData, inputIndex, inputLength, sampleBuffer, 0);
        return sampleBuffer;
    }

    public static short shortFromFloat(float sample)
    {
        // For example, 1.0 scales to 32768 and is clamped to 32767, -1.0 gives -32768, and 0.5
        // gives 16384. The final cast truncates toward zero.
        float value = sample * 32768.0f;

        if (value > 32767.0f)
        {
            value = 32767.0f;
        }

        if (value < -32768.0f)
        {
            value = -32768.0f;
        }

        return (short)value;
    }

    public static short[] shortFromFloat(float[] inputData, int inputIndex, int inputLength)
    {
        short[] sampleBuffer = new short[inputLength];
        shortFromFloat(inputData, inputIndex, inputLength, sampleBuffer, 0);
        return sampleBuffer;
    }

    public static void shortFromFloat(float[] inputData, short[] outputData, int outputIndex)
    {
        shortFromFloat(inputData, 0, ArrayExtensions.getLength(inputData), outputData, outputIndex);
    }

    public static short[] shortFromFloat(float[] inputData)
    {
        return shortFromFloat(inputData, 0, ArrayExtensions.getLength(inputData));
    }

    public static void shortFromFloat(float[] inputData, int inputIndex, int inputLength, short[] outputData, int outputIndex)
    {
        for (int i = inputIndex; i < (inputIndex + inputLength); i++)
        {
            float sample = inputData[i];
            outputData[outputIndex++] = shortFromFloat(sample);
        }
    }
}
