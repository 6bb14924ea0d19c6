package fm.icelink.webrtc;

/**
 * Changes the clock rate of 16-bit PCM by linear interpolation. The data is taken as one sequence
 * of samples, so callers pass mono. The last sample of each buffer is carried into the next, so
 * consecutive buffers join without a jump (at the cost of one input sample of delay).
 */
public class Resampler
{
	private int _inputClockRate;
	private int _outputClockRate;
	private boolean _hasLastSample;
	private short _lastSample;

	/**
	 * Creates a resampler.
	 * @param inputClockRate The clock rate of the buffers passed in.
	 * @param outputClockRate The clock rate to produce.
	 */
	public Resampler(int inputClockRate, int outputClockRate)
	{
		_inputClockRate = inputClockRate;
		_outputClockRate = outputClockRate;
	}

	/**
	 * Resamples the buffer and points it at a new array (index 0) holding
	 * round(inputCount * outputClockRate / inputClockRate) samples.
	 * @param buffer The 16-bit little-endian PCM buffer.
	 * @param lastBatch Not used: no samples are held back, so there is nothing to flush.
	 * @return False, leaving the buffer as it is, when its length is not a whole number of samples.
	 */
	public boolean resample(AudioBuffer buffer, boolean lastBatch)
	{
		if (buffer.getLength() % 2 != 0)
		{
			return false;
		}

		byte[] data = buffer.getData();
		int index = buffer.getIndex();
		int inputCount = buffer.getLength() / 2;
		int outputCount = (int)Math.round((double)inputCount * _outputClockRate / _inputClockRate);
		byte[] output = new byte[outputCount * 2];

		if (inputCount > 0)
		{
			if (!_hasLastSample)
			{
				_lastSample = SoundUtility.readPcmShort(data, index);
				_hasLastSample = true;
			}

			// Position 0 is the carried sample and position k (k >= 1) is input sample k - 1. The
			// last output lands below position inputCount, so position + 1 stays in range.
			double step = (double)_inputClockRate / _outputClockRate;
			for (int i = 0; i < outputCount; i++)
			{
				double position = i * step;
				int left = (int)position;
				double fraction = position - left;
				int leftSample = left == 0 ? _lastSample : SoundUtility.readPcmShort(data, index + (left - 1) * 2);
				int rightSample = SoundUtility.readPcmShort(data, index + left * 2);
				int sample = (int)Math.round(leftSample + (rightSample - leftSample) * fraction);
				SoundUtility.writePcmShort((short)sample, output, i * 2);
			}

			_lastSample = SoundUtility.readPcmShort(data, index + (inputCount - 1) * 2);
		}

		buffer.setData(output);
		buffer.setIndex(0);
		buffer.setLength(output.length);
		return true;
	}
}
