/*
 * Writes LocalDateTime as the text yyyy-MM-dd HH:mm:ss.
 */
package com.github.seltatec.cache.redis;

import java.time.format.DateTimeFormatter;

public class LocalDateTimeSerializer extends com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer {
    /**
     * Shared with LocalDateTimeDeserializer, so text is read back in the pattern it was written;
     * fractions of a second are dropped.
     */
    static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public LocalDateTimeSerializer() {
        super(FORMATTER);
    }
}
