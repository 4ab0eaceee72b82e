/*
 * Holds a video id, an episode count and a list of play-list strings, and converts them to and
 * from a keyed byte layout through the b_2 reader and writer. encode writes a field count, then
 * for each field its name, the length of a value buffer built in a separate writer, and that
 * buffer. decode walks the same entries by name, so create or the constructor builds values to
 * send and decode rebuilds received ones.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.b_2;

import java.util.ArrayList;
import java.util.List;

public class DramaPlayDetail {
    public String vid;
    public int episode_count;
    public List<String> hls_h264_play_list;

    /**
     * Used only by decode, so any key absent from the input leaves its field null or 0.
     */
    private DramaPlayDetail() {}

    public static DramaPlayDetail create(String vid, int episode_count, List<String> hls_h264_play_list) {
        return new DramaPlayDetail(vid, episode_count, hls_h264_play_list);
    }

    public static DramaPlayDetail decode(byte[] data) {
        b_2.a_2 reader = new b_2.a_2(data);
        DramaPlayDetail obj = new DramaPlayDetail();
        int len = reader.e();
        // The value bytes are taken out by length before the key is checked, so unknown keys are
        // skipped without losing position, and a repeated key overwrites the earlier value.
        for (int i = 0; i < len; ++i) {
            String key = reader.h();
            int valLen = reader.e();
            byte[] valData = reader.g(valLen);
            b_2.a_2 valReader = new b_2.a_2(valData);
            switch (key) {
case "vid":
                obj.vid = valReader.h();
                break;
case "episode_count":
                obj.episode_count = valReader.e();
                break;
case "hls_h264_play_list":
                // j is called before the size is read to mirror the m call that encode makes ahead
                // of the list size.
                valReader.j();
                int listSize = valReader.e();
                obj.hls_h264_play_list = new ArrayList<>();
                for (int j = 0; j < listSize; ++j) {
                    obj.hls_h264_play_list.add(valReader.h());
                }
                break;
            }
        }
        return obj;
    }

    public byte[] encode() {
        b_2.b_3 writer = new b_2.b_3();
        // decode reads exactly this many entries, so a field added without raising 3 would be
        // dropped on decode.
        writer.f(3);
        // field vid
        writer.k("vid");
        b_2.b_3 nested_vid = new b_2.b_3();
        nested_vid.k(vid);
        byte[] nested_vid_data = nested_vid.a();
        writer.f(nested_vid_data.length);
        writer.j(nested_vid_data);
        // field episode_count
        writer.k("episode_count");
        b_2.b_3 nested_episode_count = new b_2.b_3();
        nested_episode_count.f(episode_count);
        byte[] nested_episode_count_data = nested_episode_count.a();
        writer.f(nested_episode_count_data.length);
        writer.j(nested_episode_count_data);
        // field hls_h264_play_list
        writer.k("hls_h264_play_list");
        b_2.b_3 nested_hls_h264_play_list = new b_2.b_3();
        // Every String list in these models passes 1 here. hls_h264_play_list must be non-null or
        // size() throws NullPointerException. With two entries the slot holds m(1), f(2), then two
        // k calls.
        nested_hls_h264_play_list.m(1);
        nested_hls_h264_play_list.f(hls_h264_play_list.size());
        for (String v : hls_h264_play_list) {
            nested_hls_h264_play_list.k(v);
        }
        byte[] nested_hls_h264_play_list_data = nested_hls_h264_play_list.a();
        writer.f(nested_hls_h264_play_list_data.length);
        writer.j(nested_hls_h264_play_list_data);
        return writer.a();
    }

    public DramaPlayDetail(String vid, int episode_count, List<String> hls_h264_play_list) {
        this.vid = vid;
        this.episode_count = episode_count;
        this.hls_h264_play_list = hls_h264_play_list;
    }
}
