/*
 * Describes the running platform: a platform name, a version string and a numeric version code, an
 * api_env value and two storage directory paths, and serializes them in the shared keyed layout.
 * encode writes all six entries in declaration order, each value built in its own writer and
 * written as its length followed by its bytes. decode reads entries in any order, assigns the ones
 * it recognises by key and skips the rest, because each value is taken out by length first.
 */
package com.rentavio.bridge.gen.models;

import com.rentavio.bridge.b_2;

public class PlatformEnv {
    public String platform;
    public String version;
    public int version_code;
    public String api_env;
    public String storage_dir;
    public String internal_storage_dir;

    /**
     * Only decode uses this, so absent keys leave the strings null and version_code 0.
     */
    private PlatformEnv() {}

    public static PlatformEnv create(String platform, String version, int version_code, String api_env, String storage_dir, String internal_storage_dir) {
        return new PlatformEnv(platform, version, version_code, api_env, storage_dir, internal_storage_dir);
    }

    public static PlatformEnv decode(byte[] data) {
        b_2.a_2 reader = new b_2.a_2(data);
        PlatformEnv obj = new PlatformEnv();
        // Extra entries with unknown keys are consumed and ignored, and a repeated key keeps its
        // last value.
        int len = reader.e();
        for (int i = 0; i < len; ++i) {
            String key = reader.h();
            int valLen = reader.e();
            byte[] valData = reader.g(valLen);
            b_2.a_2 valReader = new b_2.a_2(valData);
            switch (key) {
case "platform":
                obj.platform = valReader.h();
                break;
case "version":
                obj.version = valReader.h();
                break;
case "version_code":
                // version_code is the only integer here and pairs with the f call in encode; the
                // other five fields use h and k.
                obj.version_code = valReader.e();
                break;
case "api_env":
                obj.api_env = valReader.h();
                break;
case "storage_dir":
                obj.storage_dir = valReader.h();
                break;
case "internal_storage_dir":
                obj.internal_storage_dir = valReader.h();
                break;
            }
        }
        return obj;
    }

    public byte[] encode() {
        b_2.b_3 writer = new b_2.b_3();
        // 6 must equal the number of entries written below, since decode loops exactly that many
        // times.
        writer.f(6);
        // field platform
        writer.k("platform");
        b_2.b_3 nested_platform = new b_2.b_3();
        nested_platform.k(platform);
        byte[] nested_platform_data = nested_platform.a();
        writer.f(nested_platform_data.length);
        writer.j(nested_platform_data);
        // field version
        writer.k("version");
        b_2.b_3 nested_version = new b_2.b_3();
        nested_version.k(version);
        byte[] nested_version_data = nested_version.a();
        writer.f(nested_version_data.length);
        writer.j(nested_version_data);
        // field version_code
        writer.k("version_code");
        b_2.b_3 nested_version_code = new b_2.b_3();
        nested_version_code.f(version_code);
        byte[] nested_version_code_data = nested_version_code.a();
        writer.f(nested_version_code_data.length);
        writer.j(nested_version_code_data);
        // field api_env
        writer.k("api_env");
        b_2.b_3 nested_api_env = new b_2.b_3();
        nested_api_env.k(api_env);
        byte[] nested_api_env_data = nested_api_env.a();
        writer.f(nested_api_env_data.length);
        writer.j(nested_api_env_data);
        // field storage_dir
        writer.k("storage_dir");
        b_2.b_3 nested_storage_dir = new b_2.b_3();
        nested_storage_dir.k(storage_dir);
        byte[] nested_storage_dir_data = nested_storage_dir.a();
        writer.f(nested_storage_dir_data.length);
        writer.j(nested_storage_dir_data);
        // field internal_storage_dir
        writer.k("internal_storage_dir");
        b_2.b_3 nested_internal_storage_dir = new b_2.b_3();
        // Last entry: a new field goes after it with its own key, nested writer and length prefix,
        // plus a case in decode and a higher count.
        nested_internal_storage_dir.k(internal_storage_dir);
        byte[] nested_internal_storage_dir_data = nested_internal_storage_dir.a();
        writer.f(nested_internal_storage_dir_data.length);
        writer.j(nested_internal_storage_dir_data);
        return writer.a();
    }

    /**
     * Stores the arguments as given; create calls this and returns the same kind of object.
     */
    public PlatformEnv(String platform, String version, int version_code, String api_env, String storage_dir, String internal_storage_dir) {
        this.platform = platform;
        this.version = version;
        this.version_code = version_code;
        this.api_env = api_env;
        this.storage_dir = storage_dir;
        this.internal_storage_dir = internal_storage_dir;
    }
}
