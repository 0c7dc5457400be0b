package com.snc.sa.analytics.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.BaseEncoding;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticsException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * The message and payload formats shared with the instance.
 */
public class AnalyticsUtil {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(AnalyticsUtil.class);
    /**
     * Properties in the JSON that the target class lacks are skipped instead of failing the read,
     * so JSON with extra fields still maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * @return the object as JSON, with its bean property names
     */
    public static String serializeObject(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException ex) {
            throw new AnalyticsException("Failed to serialize " + object.getClass().getName(), ex);
        }
    }

    /**
     * @return the object read from JSON, or null when the text does not parse
     */
    public static Object deserializeObject(String json, Class<?> clazz) {
        // Callers must handle null: a parse or mapping failure is logged and swallowed here,
        // unlike serializeObject, which throws.
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException ex) {
            fLog.error("Failed to deserialize " + clazz.getName(), ex);
            return null;
        }
    }

    /**
     * Undoes an observation payload's encoding: Base64 of the GZIP of UTF-8 text.
     */
    public static String decodeDecompress(String payload) {
        // The basic Base64 decoder rejects line breaks and other characters outside its alphabet
        // with IllegalArgumentException. Bytes that are not GZIP fail with an IOException. Both
        // become AnalyticsException, and the stream is closed either way.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(payload)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException ex) {
            throw new AnalyticsException("Failed to decode and decompress the payload", ex);
        }
    }

    /**
     * @return {"payload": payload, "checksum": hex MD5 of the payload}
     */
    public static String createJsonWithChecksumForString(String payload) {
        JSONObject obj = new JSONObject();
        obj.put("payload", payload);
        // The checksum is the lowercase hex MD5 of the payload's UTF-8 bytes; "abc" gives
        // 900150983cd24fb0d6963f7d28e17f72.
        obj.put("checksum", md5(payload));
        return obj.toString();
    }

    /**
     * @return the payload when its checksum matches, else null
     */
    public static String getPayloadFromJson(JSONObject obj) {
        // A missing payload gives null and a missing checksum gives an empty string, so either
        // fails the check. The comparison is case-sensitive, so an uppercase hex checksum is
        // rejected.
        String payload = obj.optString("payload", null);
        if (payload == null || !md5(payload).equals(obj.optString("checksum"))) {
            fLog.error("Payload checksum does not match");
            return null;
        }
        return payload;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The 16 digest bytes become 32 lowercase hex characters, which getPayloadFromJson
            // compares exactly.
            return BaseEncoding.base16().lowerCase().encode(digest);
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform is required to provide MD5, so this is not expected to be
            // reached.
            throw new IllegalStateException(ex);
        }
    }
}
