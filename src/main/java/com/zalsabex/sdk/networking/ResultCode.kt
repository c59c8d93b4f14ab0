/*
 * Maps the backend's numeric result field to named constants and back. The Gson adapter reads a
 * number into its constant and writes a constant as its number, so a code with no constant reads
 * as null rather than failing.
 */
package com.zalsabex.sdk.networking

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** The numeric "result" field of the payment and token-store replies. */
enum class ResultCode(val code: Int) {
    SUCCESS(0),
    ERR_PARSE(1),
    ERR_PARAMS(2),
    ERR_TOKEN(3),
    ERR_SCOPE(4),
    NO_AUTH(5),
    INVALID_SIGNATURE(6),
    ERR_SUBS_BINDING(7),
    PENDING_TRANSACTION(8);

    companion object {
        /** The code's constant; null for a code no constant has. */
        @JvmStatic
        fun fromCode(code: Int): ResultCode? = values().firstOrNull { it.code == code }
    }
}

/** Reads and writes a [ResultCode] as its number. */
class ResultCodeAdapter : TypeAdapter<ResultCode?>() {
    override fun write(out: JsonWriter, value: ResultCode?) {
        if (value == null) out.nullValue() else out.value(value.code)
    }

    override fun read(reader: JsonReader): ResultCode? = ResultCode.fromCode(reader.nextInt())
}
