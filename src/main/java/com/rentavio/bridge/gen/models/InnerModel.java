/*
 * Pairs a tag string with a count and serializes them as two keyed entries, each a length-prefixed
 * value built in its own writer. EchoObj and EchoAllArgs embed it by storing the bytes from encode
 * as one value and passing them back to decode.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.b_2;

public class InnerModel {
    public String tag;
    public int count;

    /**
     * Used only by decode; a missing key leaves tag null or count 0.
     */
    private InnerModel() {}

    public static InnerModel create(String tag, int count) {
        return new InnerModel(tag, count);
    }

    public static InnerModel decode(byte[] data) {
        b_2.a_2 reader = new b_2.a_2(data);
        InnerModel obj = new InnerModel();
        int len = reader.e();
        for (int i = 0; i < len; ++i) {
            String key = reader.h();
            int valLen = reader.e();
            // The value bytes are consumed before the key is checked, so unknown keys are skipped.
            byte[] valData = reader.g(valLen);
            b_2.a_2 valReader = new b_2.a_2(valData);
            switch (key) {
case "tag":
                obj.tag = valReader.h();
                break;
case "count":
                obj.count = valReader.e();
                break;
            }
        }
        return obj;
    }

    public byte[] encode() {
        b_2.b_3 writer = new b_2.b_3();
        // decode reads exactly this many entries, so it must track the fields written below.
        writer.f(2);
        // field tag
        writer.k("tag");
        b_2.b_3 nested_tag = new b_2.b_3();
        nested_tag.k(tag);
        byte[] nested_tag_data = nested_tag.a();
        writer.f(nested_tag_data.length);
        writer.j(nested_tag_data);
        // field count
        writer.k("count");
        b_2.b_3 nested_count = new b_2.b_3();
        nested_count.f(count);
        byte[] nested_count_data = nested_count.a();
        writer.f(nested_count_data.length);
        writer.j(nested_count_data);
        return writer.a();
    }

    public InnerModel(String tag, int count) {
        this.tag = tag;
        this.count = count;
    }
}
