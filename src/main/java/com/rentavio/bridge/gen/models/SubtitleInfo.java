/*
 * Holds one timed subtitle entry (display text for a time range, start and end in milliseconds,
 * language and text) and converts it to and from BridgeCodec bytes. encode writes a property
 * count, then a name, byte length and payload for each property. decode reads that layout back
 * into a fresh instance by matching names, so the two methods must agree on the property names and
 * payload types.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.BridgeCodec;

public class SubtitleInfo {
    public String time_position_text;

    public int time_position_start_ms;

    public int time_position_end_ms;

    public String language;

    public String text;

    /**
     * Static factory with the same effect as the public constructor: all five fields are assigned
     * as given.
     */
    public static SubtitleInfo create(String timePositionText, int timePositionStartMs, int timePositionEndMs, String language, String text) {
        return new SubtitleInfo(timePositionText, timePositionStartMs, timePositionEndMs, language, text);
    }

    /**
     * Used only by decode, which starts from Java defaults (null strings, zero ints) and fills in
     * whichever properties appear in the data.
     */
    private SubtitleInfo() {
    }

    public static SubtitleInfo decode(byte[] data) {
        BridgeCodec.Reader reader = new BridgeCodec.Reader(data);
        SubtitleInfo s = new SubtitleInfo();
        // The loop trusts this count. Properties may arrive in any order, and if a name repeats,
        // the later value overwrites the earlier one.
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            String propertyName = reader.readString();
            int len = reader.readInt();
            // Each payload is read by its length prefix and parsed by its own reader. An unknown
            // property is therefore skipped in full and cannot shift where the next name is read.
            byte[] propertyData = reader.readBytes(len);
            BridgeCodec.Reader propertyReader = new BridgeCodec.Reader(propertyData);
            switch (propertyName) {
                case "time_position_text":
                    s.time_position_text = propertyReader.readString();
                    break;
                case "time_position_start_ms":
                    s.time_position_start_ms = propertyReader.readInt();
                    break;
                case "time_position_end_ms":
                    s.time_position_end_ms = propertyReader.readInt();
                    break;
                case "language":
                    s.language = propertyReader.readString();
                    break;
                case "text":
                    s.text = propertyReader.readString();
                    break;
                default:
                    // unknown property, skipped
                    break;
            }
        }
        // Missing properties keep their defaults. For example, data whose count is 0 yields an
        // instance with null texts, null language and both times at 0.
        return s;
    }

    public byte[] encode() {
        BridgeCodec.Writer writer = new BridgeCodec.Writer();
        // Must equal the number of name/payload pairs written below. If a property is added
        // without raising it, decode stops before reading the last pair.
        writer.writeInt(5);

        writer.writeString("time_position_text");
        {
            // The payload is built in a separate writer first so that its byte length can be
            // written ahead of it, which is what decode's readBytes(len) relies on.
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.time_position_text);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("time_position_start_ms");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeInt(this.time_position_start_ms);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("time_position_end_ms");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeInt(this.time_position_end_ms);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("language");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.language);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("text");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.text);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        return writer.toByteArray();
    }

    public SubtitleInfo(String timePositionText, int timePositionStartMs, int timePositionEndMs, String language, String text) {
        this.time_position_text = timePositionText;
        this.time_position_start_ms = timePositionStartMs;
        this.time_position_end_ms = timePositionEndMs;
        this.language = language;
        this.text = text;
    }
}
