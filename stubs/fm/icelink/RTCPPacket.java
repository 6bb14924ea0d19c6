// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** An RTCP packet, carried as is from one link to its peer. */
public class RTCPPacket
{
}
