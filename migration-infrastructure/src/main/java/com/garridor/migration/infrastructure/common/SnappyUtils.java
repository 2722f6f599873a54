/*
 * Snappy compression between strings and byte arrays, mapping null input to an empty result and
 * I/O failures to ErrorException.
 */
package com.garridor.migration.infrastructure.common;

import com.garridor.migration.infrastructure.common.exception.ErrorException;

import java.io.IOException;
import java.util.Objects;

import org.xerial.snappy.Snappy;

public class SnappyUtils {

    public static byte[] compress(String value) {
        if (Objects.isNull(value)) {
            // Null maps to an empty array; uncompress maps only a null array, not an empty one,
            // back to an empty string.
            return "".getBytes();
        }
        try {
            return Snappy.compress(value);
        } catch (IOException e) {
            throw ErrorException.error("Snappy数据压缩失败, ObjClass = [" + value.getClass().getName() + "]", e);
        }
    }

    public static String uncompress(byte[] val) {
        if (Objects.isNull(val)) {
            return "";
        }
        try {
            return Snappy.uncompressString(val);
        } catch (IOException e) {
            throw ErrorException.error("Snappy数据解压失败, Val = [" + val + "]", e);
        }
    }
}
