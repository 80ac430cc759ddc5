package com.lanmeno.log.gui.support;

import com.lanmeno.log.model.api.FieldDescription;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.utils.TextToHTML;

import java.lang.reflect.Field;

/**
 * Tooltips of the fields of log records.
 */
public final class RecordFieldTooltipSupport {

    private RecordFieldTooltipSupport() {
    }

    /**
     * The field's readable name, its value with units, and its short description when it says more
     * than the name; multi-line values keep their lines.
     *
     * @return the HTML tooltip, or null for no field
     */
    public static String getHTMLTooltip(LogRecord record, Field field) {
        if (record == null || field == null) {
            return null;
        }
        final FieldDescription description = record.getFieldDescription(field);
        final String value = record.getFieldValueAsString(field);
        final StringBuilder sb = new StringBuilder("<html><b>").append(TextToHTML.escape(description.name())).append("</b>: ");
        sb.append(value == null ? "-" : TextToHTML.escape(value).replace("\n", "<br>"));
        if (value != null && description.units() != LogUnits.UNSPECIFIED) {
            sb.append(' ').append(TextToHTML.escape(description.units().getAbbreviation()));
        }
        final String shortDescription = description.shortDescription();
        if (shortDescription != null && !shortDescription.equals(description.name())) {
            sb.append("<br>").append(TextToHTML.toItalic(shortDescription));
        }
        return sb.append("</html>").toString();
    }
}
