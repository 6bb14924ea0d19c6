/*
 * Checks the static audio codec registry behind AudioStream. registerCodec must reject bad
 * arguments with exact messages, and a new AudioStream must offer PCMU and PCMA by default. A
 * second registration whose key differs only in case replaces the first, and a preferred
 * registration is offered ahead of the defaults. The registry outlives each stream, so the
 * default-format check has to run before L16 is added.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.EmptyFunction;
import fm.icelink.StreamFormat;

import org.junit.Test;

// Plain JUnit: its registrations stay out of the Robolectric tests' class loader.
public class AudioRegistryTest
{
    // The registry's checks, the default PCMU and PCMA, replacement by key, preferred
    // registrations first, and the formats a new stream offers.
    @Test
    public void registryChecksDefaultsAndOffers() throws Exception
    {
        EmptyFunction<AudioCodec> create = () -> new PcmuCodec();
        assertRefused("Encoding name cannot be null.", () -> AudioStream.registerCodec(null, 8000, 1, create));
        assertRefused("Clock rate cannot be negative.", () -> AudioStream.registerCodec("X", -1, 1, create));
        assertRefused("Static payload types cannot be greater than 127.", () -> AudioStream.registerCodec("X", 8000, 1, 128, create));
        assertRefused("Payload types 72-76 are reserved for RTCP conflict avoidance.", () -> AudioStream.registerCodec("X", 8000, 1, 72, create));
        assertRefused("Payload types 72-76 are reserved for RTCP conflict avoidance.", () -> AudioStream.registerCodec("X", 8000, 1, 76, create));
        // Lookup is case-insensitive (pcmu finds PCMU below), so an empty result for x shows that
        // none of the refused calls left an entry behind.
        assertEquals(0, AudioStream.getRegistrations("x").length);

        StreamFormat[] formats = new AudioStream(new LocalMediaStream()).getFormats();
        assertEquals(2, formats.length);
        assertFormat(formats[0], 0, "PCMU", 8000, null);
        assertFormat(formats[1], 8, "PCMA", 8000, null);
        assertTrue(AudioStream.getRegistrations("pcmu")[0].createCodec() instanceof PcmuCodec);
        assertTrue(AudioStream.getRegistrations("PCMA")[0].createCodec() instanceof PcmaCodec);

        AudioStream.registerCodec("L16", 16000, 2, create);
        // The trailing true marks this registration preferred; l16 and L16 give the same key, so
        // it replaces the earlier one, leaving one registration and three offered formats.
        AudioStream.registerCodec("l16", 16000, 2, create, true);
        assertEquals(1, AudioStream.getRegistrations("L16").length);
        formats = new AudioStream(new LocalMediaStream()).getFormats();
        assertEquals(3, formats.length);
        // The preferred L16 comes first, with payload type -1 and its channel count 2 as encoding
        // parameters, where the mono defaults carried null.
        assertFormat(formats[0], -1, "l16", 16000, "2");
        assertEquals("PCMU", formats[1].getEncodingName());
    }

    private static void assertRefused(String message, org.junit.function.ThrowingRunnable call)
    {
        // Matches the whole exception message, so any rewording in registerCodec fails here.
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    private static void assertFormat(StreamFormat format, int payloadType, String name, int clockRate, String parameters)
    {
        assertEquals(payloadType, format.getPayloadType());
        assertEquals(name, format.getEncodingName());
        assertEquals(clockRate, format.getClockRate());
        assertEquals(parameters, format.getEncodingParameters());
    }
}
