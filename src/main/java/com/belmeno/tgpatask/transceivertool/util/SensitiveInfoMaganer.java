/*
 * Answers a new, empty, mutable map whatever keys are asked for, so a caller may add to it.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields that a probe adds only under GDPR consent. The SDK holds no consent, so no field is given.
 */
public class SensitiveInfoMaganer {
    public static Map<String, String> getGdprInfo(String[] keys) {
        return new HashMap<>();
    }
}
