package br.com.midenor.easypayment.util;

/**
 * BER-TLV over hex strings, as the pinpad returns EMV data (e.g. "9F0206000000001000"), and tag
 * lists without values, as the SDK sends them to the pinpad (e.g. "9F1250").
 */
public class CTLV {

    /**
     * The value of the tag, or null when it is absent or the data is not TLV.
     */
    public String getValueTLVByTag(String tlv, String tag) {
        int[] found = find(tlv, tag);
        return found == null ? null : tlv.substring(found[1], found[2]);
    }

    /**
     * Whether the tag list holds the tag; an empty, null or unreadable list holds none.
     */
    public boolean hasTag(String tags, String tag) {
        try {
            int pos = 0;
            while (pos < tags.length()) {
                int tagEnd = tagEnd(tags, pos);
                if (tags.substring(pos, tagEnd).equalsIgnoreCase(tag)) return true;
                pos = tagEnd;
            }
        } catch (RuntimeException e) {
            CLog.e("Tag list not readable: " + tags);
        }
        return false;
    }

    /**
     * The TLV without the tag, its length and its value; unchanged when the tag is absent.
     */
    public String removeTag(String tlv, String tag) {
        int[] found = find(tlv, tag);
        return found == null ? tlv : tlv.substring(0, found[0]) + tlv.substring(found[2]);
    }

    /**
     * Where the tag starts, where its value starts and where it ends; null when the tag is absent
     * or the data is not TLV.
     */
    private int[] find(String tlv, String tag) {
        try {
            int pos = 0;
            while (pos < tlv.length()) {
                int tagEnd = tagEnd(tlv, pos);
                int[] len = length(tlv, tagEnd);
                int end = len[0] + len[1] * 2;
                if (tlv.substring(pos, tagEnd).equalsIgnoreCase(tag)) {
                    return end > tlv.length() ? null : new int[]{pos, len[0], end};
                }
                pos = end;
            }
        } catch (RuntimeException e) {
            CLog.e("TLV not readable: " + tlv);
        }
        return null;
    }

    /**
     * A tag whose first byte ends in 11111 goes on while its bytes have the high bit set.
     */
    private int tagEnd(String data, int pos) {
        int end = pos + 2;
        if ((Integer.parseInt(data.substring(pos, end), 16) & 0x1F) == 0x1F) {
            while ((Integer.parseInt(data.substring(end, end + 2), 16) & 0x80) != 0) end += 2;
            end += 2;
        }
        return end;
    }

    /**
     * Start of the value and its length in bytes; 81 and 82 announce one or two length bytes.
     */
    private int[] length(String data, int pos) {
        int first = Integer.parseInt(data.substring(pos, pos + 2), 16);
        if (first < 0x80) return new int[]{pos + 2, first};
        int bytes = first & 0x7F;
        return new int[]{pos + 2 + bytes * 2, Integer.parseInt(data.substring(pos + 2, pos + 2 + bytes * 2), 16)};
    }
}
