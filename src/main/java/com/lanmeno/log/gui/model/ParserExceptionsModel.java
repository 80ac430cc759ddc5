package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.support.AbstractModel;
import com.lanmeno.log.parser.api.ParserException;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems met while parsing the log opened last. Filled on the parsing thread; listeners are
 * called on that thread.
 */
public final class ParserExceptionsModel extends AbstractModel {

    private static final ParserExceptionsModel model = new ParserExceptionsModel();

    private final List<ParserException> exceptions = new ArrayList<>();

    private ParserExceptionsModel() {
    }

    public static ParserExceptionsModel getModel() {
        return model;
    }

    public void clear() {
        synchronized (this) {
            exceptions.clear();
        }
        fireChange();
    }

    public void addException(ParserException exception) {
        synchronized (this) {
            exceptions.add(exception);
        }
        fireChange();
    }

    public synchronized List<ParserException> getExceptions() {
        return new ArrayList<>(exceptions);
    }
}
