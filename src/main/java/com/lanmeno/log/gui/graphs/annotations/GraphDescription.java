package com.lanmeno.log.gui.graphs.annotations;

import com.lanmeno.log.gui.graphs.spi.GraphDescriptionFilter;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.spi.LogRecordLabelConverter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One graph of a {@link GraphsDescription}: a title and the series plotted against the log time.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GraphDescription {

    String title();

    /**
     * Orders the graphs within their category: a lower position comes first, equal positions keep
     * the declaration order.
     */
    int position() default 0;

    /**
     * The units every series value is converted to.
     */
    LogUnits units();

    /**
     * The label of the value axis; empty means the abbreviation of the units.
     */
    String ylabel() default "";

    /**
     * Turns the values into axis labels. The default keeps the numbers.
     */
    Class<? extends LogRecordLabelConverter> label_converter() default DefaultLabelConverter.class;

    /**
     * Decides whether the graph is offered for a model. The default offers it always.
     */
    Class<? extends GraphDescriptionFilter> filter() default DefaultGraphDescriptionFilter.class;

    GraphSeries[] series();

    /**
     * Stands for "no label converter"; it is never instantiated.
     */
    abstract class DefaultLabelConverter implements LogRecordLabelConverter {
    }

    final class DefaultGraphDescriptionFilter implements GraphDescriptionFilter {
        @Override
        public boolean isApplicable(LogModel model) {
            return true;
        }
    }
}
