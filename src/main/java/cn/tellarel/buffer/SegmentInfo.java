package cn.tellarel.buffer;

/**
 * Plain record of one playlist segment: its position in the list and its absolute URL.
 */
public final class SegmentInfo {
    public int index;
    public String url;
}
