/*
 * Describes the video being played (id, original and playback URLs, supported languages and
 * qualities) and converts it to and from BridgeCodec bytes. Its layout matches VideoInfo's except
 * that the id property is named vid instead of video_id, so bytes produced by one class decode in
 * the other with the id left null. encode writes a count and name/length/payload triples, nesting
 * one encoded block per list element via Language and VideoQuality. decode walks the triples by
 * name and rebuilds the lists through those classes' decode methods.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.BridgeCodec;

import java.util.ArrayList;
import java.util.List;

// 播放视频信息
public class VideoPlayInfo {
    public String vid;

    public String original_url;

    public String play_url;

    public List<Language> support_language_list;

    public List<VideoQuality> support_quality_list;

    /**
     * Same assignment as the public constructor. The lists are stored by reference, so later
     * changes to the caller's list show in this object.
     */
    public static VideoPlayInfo create(String vid, String originalUrl, String playUrl, List<Language> supportLanguageList, List<VideoQuality> supportQualityList) {
        return new VideoPlayInfo(vid, originalUrl, playUrl, supportLanguageList, supportQualityList);
    }

    /**
     * Reserved for decode, which fills only the properties found in the data.
     */
    private VideoPlayInfo() {
    }

    public static VideoPlayInfo decode(byte[] data) {
        BridgeCodec.Reader reader = new BridgeCodec.Reader(data);
        VideoPlayInfo v = new VideoPlayInfo();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            String propertyName = reader.readString();
            int len = reader.readInt();
            // The length prefix bounds each payload, so the default branch can drop unknown names
            // and the next iteration still starts at a property name.
            byte[] propertyData = reader.readBytes(len);
            BridgeCodec.Reader propertyReader = new BridgeCodec.Reader(propertyData);
            switch (propertyName) {
                case "vid":
                    v.vid = propertyReader.readString();
                    break;
                case "original_url":
                    v.original_url = propertyReader.readString();
                    break;
                case "play_url":
                    v.play_url = propertyReader.readString();
                    break;
                case "support_language_list":
                    // Consumes the tag written by encode; its value is not checked.
                    propertyReader.readTypeTag(); // skip repeated type info
                    int countsupportLanguageList = propertyReader.readInt();
                    v.support_language_list = new ArrayList<>();
                    // Each element is read as one block and handed to Language.decode, mirroring
                    // writeBlock(item.encode()) in encode.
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
        // Count of the pairs that follow. decode reads exactly this many, so it must stay equal to
        // the number of name/payload blocks below.
        writer.writeInt(5);

        writer.writeString("vid");
        {
            // Building the payload in a separate writer gives its byte length, which is written
            // ahead of it for decode's readBytes(len).
            BridgeCodec.Writer propertyWriter = new BridgeCodec.Writer();
            propertyWriter.writeString(this.vid);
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
            propertyWriter.writeTypeTag(8); // repeated type info
            // Requires a non-null list. An empty list encodes as the tag and a count of 0, which
            // decode turns into an empty ArrayList.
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

    public VideoPlayInfo(String vid, String originalUrl, String playUrl, List<Language> supportLanguageList, List<VideoQuality> supportQualityList) {
        this.vid = vid;
        this.original_url = originalUrl;
        this.play_url = playUrl;
        this.support_language_list = supportLanguageList;
        this.support_quality_list = supportQualityList;
    }
}
