/*
 * Holds one playable quality variant (bandwidth, resolution and codecs) and converts it to and
 * from BridgeCodec bytes as a count followed by name, length and payload for each property.
 * VideoInfo and VideoPlayInfo embed its encode output as list-element blocks and rebuild it with
 * decode.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.BridgeCodec;

// 视频支持的分辨率信息
public class VideoQuality {
    public int bandwidth;

    public String resolution;

    public String codecs;

    public static VideoQuality create(int bandwidth, String resolution, String codecs) {
        return new VideoQuality(bandwidth, resolution, codecs);
    }

    /**
     * Used by decode; bandwidth starts at 0 and the strings at null until matching properties are
     * read.
     */
    private VideoQuality() {
    }

    public static VideoQuality decode(byte[] data) {
        BridgeCodec.Reader reader = new BridgeCodec.Reader(data);
        VideoQuality v = new VideoQuality();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            String propertyName = reader.readString();
            int len = reader.readInt();
            // The length-prefixed payload is parsed by its own reader, so an unrecognised name is
            // skipped without disturbing the outer reader.
            byte[] propertyData = reader.readBytes(len);
            BridgeCodec.Reader propertyReader = new BridgeCodec.Reader(propertyData);
            switch (propertyName) {
                case "bandwidth":
                    v.bandwidth = propertyReader.readInt();
                    break;
                case "resolution":
                    v.resolution = propertyReader.readString();
                    break;
                case "codecs":
                    v.codecs = propertyReader.readString();
                    break;
                default:
                    // unknown property, skipped
                    break;
            }
        }
        // For example, data whose count is 1 and that holds only "bandwidth" yields that bandwidth
        // with resolution and codecs still null.
        return v;
    }

    public byte[] encode() {
        BridgeCodec.Writer writer = new BridgeCodec.Writer();
        // Three pairs follow. This count must stay equal to the number written, or decode will not
        // read them all.
        writer.writeInt(3);

        writer.writeString("bandwidth");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeInt(this.bandwidth);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("resolution");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.resolution);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("codecs");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.codecs);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        return writer.toByteArray();
    }

    public VideoQuality(int bandwidth, String resolution, String codecs) {
        this.bandwidth = bandwidth;
        this.resolution = resolution;
        this.codecs = codecs;
    }
}
