/*
 * Holds a language id and a display name, both strings, and converts them to and from the shared
 * keyed layout. encode always writes both entries in order; decode reads however many entries the
 * input declares and keeps only the keys it knows.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.b_2;

public class Language {
    public String lang_id;
    public String lang_name;

    /**
     * Only decode uses this; an absent key leaves that string null.
     */
    private Language() {}

    public static Language create(String lang_id, String lang_name) {
        return new Language(lang_id, lang_name);
    }

    public static Language decode(byte[] data) {
        b_2.a_2 reader = new b_2.a_2(data);
        Language obj = new Language();
        int len = reader.e();
        for (int i = 0; i < len; ++i) {
            String key = reader.h();
            int valLen = reader.e();
            // The value bytes are consumed before the key is checked, so an unknown key is skipped
            // and the next entry still lines up.
            byte[] valData = reader.g(valLen);
            b_2.a_2 valReader = new b_2.a_2(valData);
            switch (key) {
case "lang_id":
                obj.lang_id = valReader.h();
                break;
case "lang_name":
                obj.lang_name = valReader.h();
                break;
            }
        }
        return obj;
    }

    public byte[] encode() {
        b_2.b_3 writer = new b_2.b_3();
        // Must match the two entries written below.
        writer.f(2);
        // field lang_id
        writer.k("lang_id");
        b_2.b_3 nested_lang_id = new b_2.b_3();
        nested_lang_id.k(lang_id);
        byte[] nested_lang_id_data = nested_lang_id.a();
        writer.f(nested_lang_id_data.length);
        writer.j(nested_lang_id_data);
        // field lang_name
        writer.k("lang_name");
        b_2.b_3 nested_lang_name = new b_2.b_3();
        nested_lang_name.k(lang_name);
        byte[] nested_lang_name_data = nested_lang_name.a();
        writer.f(nested_lang_name_data.length);
        writer.j(nested_lang_name_data);
        return writer.a();
    }

    public Language(String lang_id, String lang_name) {
        this.lang_id = lang_id;
        this.lang_name = lang_name;
    }
}
