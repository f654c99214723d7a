// Stand-in backend (for the app's server): encodes and decodes the TCP segments and event attributes.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Segment header (16 bytes, big-endian): int16 index, uint16 dataSize, int64 handsetId, int16 eventId,
 * int16 commsId. Payload: int16 attribute count (-1: read to the end), then tag + value per attribute.
 */
public class Wire {
    static final int HEADER_SIZE = 16;
    static final int MAX_PAYLOAD = 8192 - HEADER_SIZE;

    static final int STRING = 0x00, INT = 0x02, DATE = 0x04, FLOAT = 0x06, BYTE_ARRAY = 0x08, LONG = 0x09,
            SHORT = 0x0C, BYTE = 0x0E, BIG_BYTE_ARRAY = 0x0F;

    /** One complete event: header fields and decoded attributes. */
    public static class Event {
        public final long handsetId;
        public final int eventId;
        public final int commsId;
        public final List<Object> attrs;

        public Event(long handsetId, int eventId, int commsId, List<Object> attrs) {
            this.handsetId = handsetId;
            this.eventId = eventId;
            this.commsId = commsId;
            this.attrs = attrs;
        }

        String string(int i) { return i < attrs.size() && attrs.get(i) instanceof String ? (String) attrs.get(i) : ""; }
        int integer(int i) { return i < attrs.size() && attrs.get(i) instanceof Number ? ((Number) attrs.get(i)).intValue() : 0; }
        long lng(int i) { return i < attrs.size() && attrs.get(i) instanceof Number ? ((Number) attrs.get(i)).longValue() : 0L; }
        float flt(int i) { return i < attrs.size() && attrs.get(i) instanceof Number ? ((Number) attrs.get(i)).floatValue() : 0f; }
        byte[] bytes(int i) { return i < attrs.size() && attrs.get(i) instanceof byte[] ? (byte[]) attrs.get(i) : new byte[0]; }

        @Override
        public String toString() { return "event " + eventId + " handset " + handsetId + " comms " + commsId + " attrs " + attrs.size(); }
    }

    /** Reads the segments of one connection and returns complete events (multi-segment ones reassembled). */
    public static class Reader {
        private final DataInputStream mIn;
        private final Map<String, byte[][]> mPending = new HashMap<String, byte[][]>();

        public Reader(InputStream in) { mIn = new DataInputStream(in); }

        /** Next complete event, or null at end of stream. */
        public Event next() throws IOException {
            while (true) {
                int index, size, eventId, commsId;
                long handsetId;
                try {
                    index = mIn.readShort();
                } catch (EOFException e) {
                    return null;
                }
                size = mIn.readUnsignedShort();
                handsetId = mIn.readLong();
                eventId = mIn.readShort();
                commsId = mIn.readShort();
                byte[] data = new byte[size];
                mIn.readFully(data);

                if (index == -1)
                    return new Event(handsetId, eventId, commsId, decode(data));

                String key = handsetId + "/" + eventId + "/" + commsId;
                byte[][] slots = mPending.get(key);
                if (index < 0) {
                    slots = new byte[-index][];
                    mPending.put(key, slots);
                    slots[0] = data;
                } else if (slots != null && index < slots.length) {
                    slots[index] = data;
                } else {
                    continue;   // segment of an unknown message: dropped
                }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                boolean complete = true;
                for (byte[] s : slots) {
                    if (s == null) { complete = false; break; }
                    all.write(s);
                }
                if (complete) {
                    mPending.remove(key);
                    return new Event(handsetId, eventId, commsId, decode(all.toByteArray()));
                }
            }
        }
    }

    /** Decodes a payload into attributes; 0x0F values become byte[] like 0x08. */
    public static List<Object> decode(byte[] payload) throws IOException {
        List<Object> attrs = new ArrayList<Object>();
        if (payload.length == 0)
            return attrs;
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        int count = in.readShort();
        for (int i = 0; count == -1 ? in.available() > 0 : i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
            case STRING: attrs.add(in.readUTF()); break;
            case INT: attrs.add(in.readInt()); break;
            case DATE: attrs.add(new Date(in.readLong())); break;
            case FLOAT: attrs.add(in.readFloat()); break;
            case BYTE_ARRAY: { byte[] b = new byte[in.readShort()]; in.readFully(b); attrs.add(b); break; }
            case LONG: attrs.add(in.readLong()); break;
            case SHORT: attrs.add(in.readShort()); break;
            case BYTE: attrs.add(in.readByte()); break;
            case BIG_BYTE_ARRAY: { byte[] b = new byte[in.readInt()]; in.readFully(b); attrs.add(b); break; }
            default: throw new IOException("unknown attribute tag " + tag);
            }
        }
        return attrs;
    }

    /** Encodes attributes; the Java type picks the tag (byte[] is sent as 0x08). */
    public static byte[] encode(List<Object> attrs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(attrs.size() > Short.MAX_VALUE ? -1 : attrs.size());
        for (Object a : attrs) {
            if (a instanceof String) { out.writeByte(STRING); out.writeUTF((String) a); }
            else if (a instanceof Integer) { out.writeByte(INT); out.writeInt((Integer) a); }
            else if (a instanceof Date) { out.writeByte(DATE); out.writeLong(((Date) a).getTime()); }
            else if (a instanceof Float) { out.writeByte(FLOAT); out.writeFloat((Float) a); }
            else if (a instanceof byte[]) { byte[] b = (byte[]) a; out.writeByte(BYTE_ARRAY); out.writeShort(b.length); out.write(b); }
            else if (a instanceof Long) { out.writeByte(LONG); out.writeLong((Long) a); }
            else if (a instanceof Short) { out.writeByte(SHORT); out.writeShort((Short) a); }
            else if (a instanceof Byte) { out.writeByte(BYTE); out.writeByte((Byte) a); }
            else throw new IOException("no tag for " + a);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** Writes one event, split over 8176-byte payloads (index -n, then 1..n-1) when it does not fit one. */
    public static void write(OutputStream os, long handsetId, int eventId, int commsId, List<Object> attrs) throws IOException {
        byte[] payload = encode(attrs);
        int n = Math.max(1, (payload.length + MAX_PAYLOAD - 1) / MAX_PAYLOAD);
        DataOutputStream out = new DataOutputStream(os);
        for (int k = 0; k < n; k++) {
            int from = k * MAX_PAYLOAD;
            int len = Math.min(MAX_PAYLOAD, payload.length - from);
            out.writeShort(k == 0 ? -n : k);
            out.writeShort(len);
            out.writeLong(handsetId);
            out.writeShort(eventId);
            out.writeShort(commsId);
            out.write(payload, from, len);
        }
        out.flush();
    }
}
