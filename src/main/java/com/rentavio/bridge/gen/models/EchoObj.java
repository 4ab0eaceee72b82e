/*
 * Carries a record with scalar fields, one nested InnerModel and a list for each element type, and
 * serializes it in the shared keyed layout. encode always emits all fifteen entries in declaration
 * order, each value built in its own writer and prefixed by its length. decode accepts them in any
 * order, matches by key and ignores keys it does not know. Lists carry a header written by m and
 * then the size before their elements, and nested InnerModel values travel as byte values decoded
 * by InnerModel.decode. EchoAllArgs embeds this type through encode and decode, so both methods
 * must stay in step.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.b_2;

import java.util.ArrayList;
import java.util.List;

public class EchoObj {
    public String id;
    public String name;
    public int age;
    public long score;
    public float rate;
    public double price;
    public boolean active;
    public InnerModel inner_model;
    public List<String> tags;
    public List<Integer> numbers;
    public List<Long> amounts;
    public List<Float> rates;
    public List<Double> prices;
    public List<Boolean> flags;
    public List<InnerModel> nested_models;

    /**
     * Reserved for decode: missing keys leave strings, the model and the lists null, numbers 0 and
     * active false.
     */
    private EchoObj() {}

    public static EchoObj create(String id, String name, int age, long score, float rate, double price, boolean active, InnerModel inner_model, List<String> tags, List<Integer> numbers, List<Long> amounts, List<Float> rates, List<Double> prices, List<Boolean> flags, List<InnerModel> nested_models) {
        return new EchoObj(id, name, age, score, rate, price, active, inner_model, tags, numbers, amounts, rates, prices, flags, nested_models);
    }

    /**
     * Each list key replaces its field with a new ArrayList, so a repeated key keeps only the last
     * list rather than merging them.
     */
    public static EchoObj decode(byte[] data) {
        b_2.a_2 reader = new b_2.a_2(data);
        EchoObj obj = new EchoObj();
        int len = reader.e();
        for (int i = 0; i < len; ++i) {
            // The switch on a String compares keys case-sensitively and throws
            // NullPointerException if the key is null.
            String key = reader.h();
            int valLen = reader.e();
            // All valLen bytes are taken here whatever the key, so the outer reader stays aligned
            // even for keys the switch skips.
            byte[] valData = reader.g(valLen);
            b_2.a_2 valReader = new b_2.a_2(valData);
            switch (key) {
case "id":
                obj.id = valReader.h();
                break;
case "name":
                obj.name = valReader.h();
                break;
case "age":
                obj.age = valReader.e();
                break;
case "score":
                obj.score = valReader.f();
                break;
case "rate":
                obj.rate = valReader.c();
                break;
case "price":
                obj.price = valReader.d();
                break;
case "active":
                obj.active = valReader.a();
                break;
case "inner_model":
                // The nested model is read as one byte value and decoded on its own.
                obj.inner_model = InnerModel.decode(valReader.b());
                break;
case "tags":
                valReader.j();
                int listSize = valReader.e();
                obj.tags = new ArrayList<>();
                for (int j = 0; j < listSize; ++j) {
                    obj.tags.add(valReader.h());
                }
                break;
case "numbers":
                valReader.j();
                // Each case uses its own size and index names because all cases share one switch
                // block, where a second int listSize would not compile.
                int listSize2 = valReader.e();
                obj.numbers = new ArrayList<>();
                for (int j2 = 0; j2 < listSize2; ++j2) {
                    // Elements use the same reader call as a scalar of their type: e for int here,
                    // then f for long, c for float, d for double and a for boolean below.
                    obj.numbers.add(valReader.e());
                }
                break;
case "amounts":
                valReader.j();
                int listSize3 = valReader.e();
                obj.amounts = new ArrayList<>();
                for (int j3 = 0; j3 < listSize3; ++j3) {
                    obj.amounts.add(valReader.f());
                }
                break;
case "rates":
                valReader.j();
                int listSize4 = valReader.e();
                obj.rates = new ArrayList<>();
                for (int j4 = 0; j4 < listSize4; ++j4) {
                    obj.rates.add(valReader.c());
                }
                break;
case "prices":
                valReader.j();
                int listSize5 = valReader.e();
                obj.prices = new ArrayList<>();
                for (int j5 = 0; j5 < listSize5; ++j5) {
                    obj.prices.add(valReader.d());
                }
                break;
case "flags":
                valReader.j();
                int listSize6 = valReader.e();
                obj.flags = new ArrayList<>();
                for (int j6 = 0; j6 < listSize6; ++j6) {
                    obj.flags.add(valReader.a());
                }
                break;
case "nested_models":
                // The value from j is not compared with anything, so decode does not check the
                // header that encode wrote.
                valReader.j();
                int listSize7 = valReader.e();
                obj.nested_models = new ArrayList<>();
                for (int j7 = 0; j7 < listSize7; ++j7) {
                    // Each element is read as a separate byte value and decoded alone by
                    // InnerModel.
                    obj.nested_models.add(InnerModel.decode(valReader.b()));
                }
                break;
            }
        }
        return obj;
    }

    public byte[] encode() {
        b_2.b_3 writer = new b_2.b_3();
        // 15 counts the entries written below. Adding a field means raising it, otherwise decode
        // stops before the new entry.
        writer.f(15);
        // field id
        writer.k("id");
        b_2.b_3 nested_id = new b_2.b_3();
        nested_id.k(id);
        byte[] nested_id_data = nested_id.a();
        writer.f(nested_id_data.length);
        writer.j(nested_id_data);
        // field name
        writer.k("name");
        b_2.b_3 nested_name = new b_2.b_3();
        nested_name.k(name);
        byte[] nested_name_data = nested_name.a();
        writer.f(nested_name_data.length);
        writer.j(nested_name_data);
        // field age
        writer.k("age");
        b_2.b_3 nested_age = new b_2.b_3();
        nested_age.f(age);
        byte[] nested_age_data = nested_age.a();
        writer.f(nested_age_data.length);
        writer.j(nested_age_data);
        // field score
        writer.k("score");
        b_2.b_3 nested_score = new b_2.b_3();
        nested_score.g(score);
        byte[] nested_score_data = nested_score.a();
        writer.f(nested_score_data.length);
        writer.j(nested_score_data);
        // field rate
        writer.k("rate");
        b_2.b_3 nested_rate = new b_2.b_3();
        nested_rate.d(rate);
        byte[] nested_rate_data = nested_rate.a();
        writer.f(nested_rate_data.length);
        writer.j(nested_rate_data);
        // field price
        writer.k("price");
        b_2.b_3 nested_price = new b_2.b_3();
        nested_price.e(price);
        byte[] nested_price_data = nested_price.a();
        writer.f(nested_price_data.length);
        writer.j(nested_price_data);
        // field active
        writer.k("active");
        b_2.b_3 nested_active = new b_2.b_3();
        nested_active.b(active);
        byte[] nested_active_data = nested_active.a();
        writer.f(nested_active_data.length);
        writer.j(nested_active_data);
        // field inner_model
        writer.k("inner_model");
        b_2.b_3 nested_inner_model = new b_2.b_3();
        // inner_model must be non-null because encode is called on it directly.
        nested_inner_model.c(inner_model.encode());
        byte[] nested_inner_model_data = nested_inner_model.a();
        writer.f(nested_inner_model_data.length);
        writer.j(nested_inner_model_data);
        // field tags
        writer.k("tags");
        b_2.b_3 nested_tags = new b_2.b_3();
        // Header values passed to m in this method are 1 for String, 2 for Integer, 3 for Long, 4
        // for Float, 5 for Double, 6 for Boolean and 8 for InnerModel elements.
        nested_tags.m(1);
        // Every list field must be non-null, since size() is called on each. An empty list still
        // writes its header and a size of 0.
        nested_tags.f(tags.size());
        for (String v : tags) {
            nested_tags.k(v);
        }
        byte[] nested_tags_data = nested_tags.a();
        writer.f(nested_tags_data.length);
        writer.j(nested_tags_data);
        // field numbers
        writer.k("numbers");
        b_2.b_3 nested_numbers = new b_2.b_3();
        // For numbers [7, 9] the slot holds m(2), f(2), f(7), f(9). decode calls j, reads 2 with
        // e, then calls e twice, giving 7 and 9.
        nested_numbers.m(2);
        nested_numbers.f(numbers.size());
        for (Integer v : numbers) {
            nested_numbers.f(v);
        }
        byte[] nested_numbers_data = nested_numbers.a();
        writer.f(nested_numbers_data.length);
        writer.j(nested_numbers_data);
        // field amounts
        writer.k("amounts");
        b_2.b_3 nested_amounts = new b_2.b_3();
        nested_amounts.m(3);
        nested_amounts.f(amounts.size());
        for (Long v : amounts) {
            nested_amounts.g(v);
        }
        byte[] nested_amounts_data = nested_amounts.a();
        writer.f(nested_amounts_data.length);
        writer.j(nested_amounts_data);
        // field rates
        writer.k("rates");
        b_2.b_3 nested_rates = new b_2.b_3();
        nested_rates.m(4);
        nested_rates.f(rates.size());
        for (Float v : rates) {
            nested_rates.d(v);
        }
        byte[] nested_rates_data = nested_rates.a();
        writer.f(nested_rates_data.length);
        writer.j(nested_rates_data);
        // field prices
        writer.k("prices");
        b_2.b_3 nested_prices = new b_2.b_3();
        nested_prices.m(5);
        nested_prices.f(prices.size());
        for (Double v : prices) {
            nested_prices.e(v);
        }
        byte[] nested_prices_data = nested_prices.a();
        writer.f(nested_prices_data.length);
        writer.j(nested_prices_data);
        // field flags
        writer.k("flags");
        b_2.b_3 nested_flags = new b_2.b_3();
        nested_flags.m(6);
        nested_flags.f(flags.size());
        for (Boolean v : flags) {
            nested_flags.b(v);
        }
        byte[] nested_flags_data = nested_flags.a();
        writer.f(nested_flags_data.length);
        writer.j(nested_flags_data);
        // field nested_models
        writer.k("nested_models");
        b_2.b_3 nested_nested_models = new b_2.b_3();
        nested_nested_models.m(8);
        nested_nested_models.f(nested_models.size());
        for (InnerModel v : nested_models) {
            // Each element adds its full InnerModel encoding as one byte value, matching the
            // InnerModel.decode call in decode.
            nested_nested_models.c(v.encode());
        }
        byte[] nested_nested_models_data = nested_nested_models.a();
        writer.f(nested_nested_models_data.length);
        writer.j(nested_nested_models_data);
        return writer.a();
    }

    /**
     * The lists and the nested model are kept by reference, not copied.
     */
    public EchoObj(String id, String name, int age, long score, float rate, double price, boolean active, InnerModel inner_model, List<String> tags, List<Integer> numbers, List<Long> amounts, List<Float> rates, List<Double> prices, List<Boolean> flags, List<InnerModel> nested_models) {
        this.id = id;
        this.name = name;
        this.age = age;
        this.score = score;
        this.rate = rate;
        this.price = price;
        this.active = active;
        this.inner_model = inner_model;
        this.tags = tags;
        this.numbers = numbers;
        this.amounts = amounts;
        this.rates = rates;
        this.prices = prices;
        this.flags = flags;
        this.nested_models = nested_models;
    }
}
