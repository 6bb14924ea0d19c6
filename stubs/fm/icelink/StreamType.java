// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** The kind of media a stream carries. */
public enum StreamType
{
    Audio,
    Video
}
