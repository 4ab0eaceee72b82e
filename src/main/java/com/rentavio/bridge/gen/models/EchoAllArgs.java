/*
 * Bundles one value of each supported scalar type with raw byte arrays, a nested EchoObj and a
 * list of InnerModel, and serializes them in the same keyed layout as the other models. Nested
 * models are encoded by their own encode and stored as a byte value, and decode hands those bytes
 * back to EchoObj.decode or InnerModel.decode, so a change to a nested model's layout flows
 * through here unchanged. Writer and reader calls come in fixed pairs per type: int f/e, long g/f,
 * float d/c, double e/d, boolean b/a, String k/h, bytes c/b, list header m/j.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.b_2;

import java.util.ArrayList;
import java.util.List;

public class EchoAllArgs {
    public String prefix;
    public int a_i32;
    public long a_i64;
    public float a_f32;
    public double a_f64;
    public boolean a_bool;
    public byte[] data;
    public byte[] attrs;
    public byte[] vmap;
    public EchoObj obj;
    public List<InnerModel> obj_list;

    /**
     * Only decode uses this; absent keys leave references null, numbers 0 and a_bool false.
     */
    private EchoAllArgs() {}

    public static EchoAllArgs create(String prefix, int a_i32, long a_i64, float a_f32, double a_f64, boolean a_bool, byte[] data, byte[] attrs, byte[] vmap, EchoObj obj, List<InnerModel> obj_list) {
        return new EchoAllArgs(prefix, a_i32, a_i64, a_f32, a_f64, a_bool, data, attrs, vmap, obj, obj_list);
    }

    /**
     * Here the local obj is the result being filled, while obj.obj is its nested EchoObj field,
     * and the parameter data is the whole input, not the data field.
     */
    public static EchoAllArgs decode(byte[] data) {
        b_2.a_2 reader = new b_2.a_2(data);
        EchoAllArgs obj = new EchoAllArgs();
        int len = reader.e();
        for (int i = 0; i < len; ++i) {
            String key = reader.h();
            int valLen = reader.e();
            byte[] valData = reader.g(valLen);
            // The outer reader has already taken all valLen bytes, so its position depends only on
            // that length and not on how much of the value this reader consumes.
            b_2.a_2 valReader = new b_2.a_2(valData);
            switch (key) {
case "prefix":
                obj.prefix = valReader.h();
                break;
case "a_i32":
                obj.a_i32 = valReader.e();
                break;
case "a_i64":
                obj.a_i64 = valReader.f();
                break;
case "a_f32":
                obj.a_f32 = valReader.c();
                break;
case "a_f64":
                obj.a_f64 = valReader.d();
                break;
case "a_bool":
                obj.a_bool = valReader.a();
                break;
case "data":
                obj.data = valReader.b();
                break;
case "attrs":
                obj.attrs = valReader.b();
                break;
case "vmap":
                obj.vmap = valReader.b();
                break;
case "obj":
                // The nested object arrives as one byte value and is decoded by EchoObj on its
                // own.
                obj.obj = EchoObj.decode(valReader.b());
                break;
case "obj_list":
                // After j, the size comes first and then one byte value per InnerModel, each
                // decoded separately.
                valReader.j();
                int listSize = valReader.e();
                obj.obj_list = new ArrayList<>();
                for (int j = 0; j < listSize; ++j) {
                    obj.obj_list.add(InnerModel.decode(valReader.b()));
                }
                break;
            }
        }
        return obj;
    }

    public byte[] encode() {
        b_2.b_3 writer = new b_2.b_3();
        // 11 must equal the number of entries written below, because decode loops exactly that
        // many times.
        writer.f(11);
        // field prefix
        writer.k("prefix");
        b_2.b_3 nested_prefix = new b_2.b_3();
        nested_prefix.k(prefix);
        byte[] nested_prefix_data = nested_prefix.a();
        writer.f(nested_prefix_data.length);
        writer.j(nested_prefix_data);
        // field a_i32
        writer.k("a_i32");
        b_2.b_3 nested_a_i32 = new b_2.b_3();
        nested_a_i32.f(a_i32);
        byte[] nested_a_i32_data = nested_a_i32.a();
        writer.f(nested_a_i32_data.length);
        writer.j(nested_a_i32_data);
        // field a_i64
        writer.k("a_i64");
        b_2.b_3 nested_a_i64 = new b_2.b_3();
        nested_a_i64.g(a_i64);
        byte[] nested_a_i64_data = nested_a_i64.a();
        writer.f(nested_a_i64_data.length);
        writer.j(nested_a_i64_data);
        // field a_f32
        writer.k("a_f32");
        b_2.b_3 nested_a_f32 = new b_2.b_3();
        nested_a_f32.d(a_f32);
        byte[] nested_a_f32_data = nested_a_f32.a();
        writer.f(nested_a_f32_data.length);
        writer.j(nested_a_f32_data);
        // field a_f64
        writer.k("a_f64");
        b_2.b_3 nested_a_f64 = new b_2.b_3();
        nested_a_f64.e(a_f64);
        byte[] nested_a_f64_data = nested_a_f64.a();
        writer.f(nested_a_f64_data.length);
        writer.j(nested_a_f64_data);
        // field a_bool
        writer.k("a_bool");
        b_2.b_3 nested_a_bool = new b_2.b_3();
        nested_a_bool.b(a_bool);
        byte[] nested_a_bool_data = nested_a_bool.a();
        writer.f(nested_a_bool_data.length);
        writer.j(nested_a_bool_data);
        // field data
        writer.k("data");
        b_2.b_3 nested_data = new b_2.b_3();
        // data, attrs and vmap all use the c call and are read back with b, so they travel as
        // opaque byte values.
        nested_data.c(data);
        byte[] nested_data_data = nested_data.a();
        writer.f(nested_data_data.length);
        writer.j(nested_data_data);
        // field attrs
        writer.k("attrs");
        b_2.b_3 nested_attrs = new b_2.b_3();
        nested_attrs.c(attrs);
        byte[] nested_attrs_data = nested_attrs.a();
        writer.f(nested_attrs_data.length);
        writer.j(nested_attrs_data);
        // field vmap
        writer.k("vmap");
        b_2.b_3 nested_vmap = new b_2.b_3();
        nested_vmap.c(vmap);
        byte[] nested_vmap_data = nested_vmap.a();
        writer.f(nested_vmap_data.length);
        writer.j(nested_vmap_data);
        // field obj
        writer.k("obj");
        b_2.b_3 nested_obj = new b_2.b_3();
        // obj must be non-null, since its encode is called directly. Its whole encoding becomes
        // one byte value inside this slot.
        nested_obj.c(obj.encode());
        byte[] nested_obj_data = nested_obj.a();
        writer.f(nested_obj_data.length);
        writer.j(nested_obj_data);
        // field obj_list
        writer.k("obj_list");
        b_2.b_3 nested_obj_list = new b_2.b_3();
        // InnerModel lists pass 8 here, as in EchoObj. obj_list must be non-null because size() is
        // called. With two models the slot holds m(8), f(2), then two c calls, each carrying one
        // encoded InnerModel.
        nested_obj_list.m(8);
        nested_obj_list.f(obj_list.size());
        for (InnerModel v : obj_list) {
            nested_obj_list.c(v.encode());
        }
        byte[] nested_obj_list_data = nested_obj_list.a();
        writer.f(nested_obj_list_data.length);
        writer.j(nested_obj_list_data);
        return writer.a();
    }

    /**
     * Arrays, the nested object and the list are stored by reference, so later changes by the
     * caller show up in the next encode.
     */
    public EchoAllArgs(String prefix, int a_i32, long a_i64, float a_f32, double a_f64, boolean a_bool, byte[] data, byte[] attrs, byte[] vmap, EchoObj obj, List<InnerModel> obj_list) {
        this.prefix = prefix;
        this.a_i32 = a_i32;
        this.a_i64 = a_i64;
        this.a_f32 = a_f32;
        this.a_f64 = a_f64;
        this.a_bool = a_bool;
        this.data = data;
        this.attrs = attrs;
        this.vmap = vmap;
        this.obj = obj;
        this.obj_list = obj_list;
    }
}
