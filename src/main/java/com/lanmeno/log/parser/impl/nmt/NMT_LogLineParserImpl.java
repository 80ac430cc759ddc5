package com.lanmeno.log.parser.impl.nmt;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.nmt.records.NMT_LogRecord;
import com.lanmeno.log.parser.support.LogDataFieldsAccessor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the NMT_LogRecordField fields of a record, in their order, from the tokens of a line. A
 * field with units takes a size such as "2048KB" converted into them; a bare number is taken to be
 * in them.
 *
 * @param <T> the record type
 */
public final class NMT_LogLineParserImpl<T extends NMT_LogRecord> implements NMT_LogLineParser {

    private static final Pattern SIZE = Pattern.compile("(\\d+)(\\D*)");

    private final Class<T> klass;

    public NMT_LogLineParserImpl(Class<T> klass) {
        this.klass = klass;
    }

    @Override
    public NMT_LogRecord parseLine(List<String> tokens) {
        final List<Field> fields = NMT_LogRecord.getRecordFields(klass);
        if (tokens.size() > fields.size()) {
            return null;
        }

        final T record;
        try {
            record = klass.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger(NMT_LogLineParserImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        for (int i = 0; i < tokens.size(); i++) {
            final Field field = fields.get(i);
            final String text = inFieldUnits(tokens.get(i), LogRecord.getFieldUnits(field));
            if (text == null) {
                return null;
            }
            LogDataFieldsAccessor.getInstance().setFieldValueFromString(record, field, text);
            if (!record.isFieldDefined(field)) {
                return null;
            }
        }
        return record;
    }

    /**
     * @return the token as a number in the given units, the token itself for a field without
     * units, or null if it is no number in units that convert into them
     */
    private static String inFieldUnits(String token, LogUnits units) {
        if (units == LogUnits.UNSPECIFIED) {
            return token;
        }
        final Matcher matcher = SIZE.matcher(token);
        if (!matcher.matches()) {
            return null;
        }
        for (LogUnits tokenUnits : LogUnits.values()) {
            if (tokenUnits.getAbbreviation().equals(matcher.group(2))) {
                try {
                    return String.valueOf(Math.round(tokenUnits.convertTo(Long.parseLong(matcher.group(1)), units)));
                } catch (IllegalArgumentException ex) {
                    return null;
                }
            }
        }
        return null;
    }
}
