package com.lanmeno.log.gui.ui;

import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogModel;

import java.awt.BorderLayout;

import org.openide.util.lookup.ProxyLookup;

/**
 * Panel with the log view plus its time range slider below, shown while the view is filtered.
 */
@SuppressWarnings("serial")
public final class LogViewPanel extends ContentPanel {

    /**
     * The viewed log's lookup comes first, so its model and content provider are the ones found
     * in the Context while this panel is shown.
     */
    private LogViewPanel(LogModel logModel, LogView logView) {
        super(new ProxyLookup(logModel.lookup(LogFile.class).getLookup(), logView.getLookup()));
        setLayout(new BorderLayout());
        add(logView, BorderLayout.CENTER);
        add(logView.getRangeSlider(), BorderLayout.SOUTH);
    }

    public static ContentPanel create(LogModel logModel) {
        return new LogViewPanel(logModel, new LogView(logModel));
    }
}
