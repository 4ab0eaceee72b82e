/*
 * Describes a video by id, its original and playback URLs, and the languages and qualities it
 * supports, and converts it to and from BridgeCodec bytes. encode writes a property count, then
 * each property as name, byte length and payload; decode reads the pairs by name into a fresh
 * instance. The two list properties nest other models: each element is encoded by Language.encode
 * or VideoQuality.encode into its own block and decoded back through the matching decode, so those
 * classes own the element layouts.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.BridgeCodec;

import java.util.ArrayList;
import java.util.List;

public class VideoInfo {
    public String video_id;

    public String original_url;

    public String play_url;

    public List<Language> support_language_list;

    public List<VideoQuality> support_quality_list;

    public static VideoInfo create(String videoId, String originalUrl, String playUrl, List<Language> supportLanguageList, List<VideoQuality> supportQualityList) {
        return new VideoInfo(videoId, originalUrl, playUrl, supportLanguageList, supportQualityList);
    }

    /**
     * Only decode uses this; fields not present in the data stay null.
     */
    private VideoInfo() {
    }

    public static VideoInfo decode(byte[] data) {
        BridgeCodec.Reader reader = new BridgeCodec.Reader(data);
        VideoInfo v = new VideoInfo();
        int count = reader.readInt();
        // Names are matched, not positions, so property order in the data does not matter, and a
        // repeated name overwrites the earlier value.
        for (int i = 0; i < count; i++) {
            String propertyName = reader.readString();
            int len = reader.readInt();
            // Reading the payload by its length prefix lets the default branch skip unknown
            // properties without parsing them.
            byte[] propertyData = reader.readBytes(len);
            BridgeCodec.Reader propertyReader = new BridgeCodec.Reader(propertyData);
            switch (propertyName) {
                case "video_id":
                    v.video_id = propertyReader.readString();
                    break;
                case "original_url":
                    v.original_url = propertyReader.readString();
                    break;
                case "play_url":
                    v.play_url = propertyReader.readString();
                    break;
                case "support_language_list":
                    // The tag is read and discarded without checking its value. It only has to be
                    // consumed so that the following readInt lands on the element count.
                    propertyReader.readTypeTag(); // skip repeated type info
                    int countsupportLanguageList = propertyReader.readInt();
                    // A fresh list is created even when the count is 0, so an encoded empty list
                    // decodes to an empty list rather than null.
                    v.support_language_list = new ArrayList<>();
                    for (int j = 0; j < countsupportLanguageList; j++) {
                        v.support_language_list.add(Language.decode(propertyReader.readBlock()));
                    }
                    break;
                case "support_quality_list":
                    propertyReader.readTypeTag(); // skip repeated type info
                    int countsupportQualityList = propertyReader.readInt();
                    v.support_quality_list = new ArrayList<>();
                    for (int j = 0; j < countsupportQualityList; j++) {
                        v.support_quality_list.add(com.rentavio.bridge.gen.models.VideoQuality.decode(propertyReader.readBlock()));
                    }
                    break;
                default:
                    // unknown property, skipped
                    break;
            }
        }
        return v;
    }

    public byte[] encode() {
        BridgeCodec.Writer writer = new BridgeCodec.Writer();
        // Must match the five pairs written below, because decode loops exactly this many times.
        writer.writeInt(5);

        writer.writeString("video_id");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.video_id);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("original_url");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.original_url);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("play_url");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.play_url);
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("support_language_list");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            // A list payload is laid out as type tag, element count, then one block per element;
            // decode reads it back in the same order.
            propertyWriter.writeTypeTag(8); // repeated type info
            // Both lists must be non-null here because size() is called on them. A VideoInfo built
            // by decode from data that lacked a list property still holds null there.
            propertyWriter.writeInt(this.support_language_list.size());
            for (Language item : this.support_language_list) {
                propertyWriter.writeBlock(item.encode());
            }
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        writer.writeString("support_quality_list");
        {
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeTypeTag(8); // repeated type info
            propertyWriter.writeInt(this.support_quality_list.size());
            for (VideoQuality item : this.support_quality_list) {
                propertyWriter.writeBlock(item.encode());
            }
            byte[] depData = propertyWriter.toByteArray();
            writer.writeInt(depData.length);
            writer.writeBytes(depData);
        }
        return writer.toByteArray();
    }

    public VideoInfo(String videoId, String originalUrl, String playUrl, List<Language> supportLanguageList, List<VideoQuality> supportQualityList) {
        this.video_id = videoId;
        this.original_url = originalUrl;
        this.play_url = playUrl;
        this.support_language_list = supportLanguageList;
        this.support_quality_list = supportQualityList;
    }
}
