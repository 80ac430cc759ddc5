/*
 * Offers a popup button that lists the plot's data series as checkable items grouped by graph,
 * followed by Show All and Hide All entries. The button is enabled only while Context holds a
 * PlotSeriesVisibilityModel, and a lookup listener keeps that state current. createPopupMenu
 * builds a new menu from the model's series info on each call. Ticking an item sets that series'
 * visibility. The Show All and Hide All entries tick or untick every series item in the menu, then
 * tell the model.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.PlotSeriesVisibilityModel;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JPopupMenu;

import org.openide.util.Lookup;
import org.openide.util.LookupListener;

public final class PlotSeriesSelector extends PopupButton {

    private final Lookup.Result<PlotSeriesVisibilityModel> lookupResult;

    public PlotSeriesSelector() {
        super( UIUtils.loadIcon("/buttons/select_data.png") );
        setToolTipText("Select Data Series");

        lookupResult = Context.lookupResult(PlotSeriesVisibilityModel.class);
        LookupListener listener = e -> {
            setEnabled(Context.lookup(PlotSeriesVisibilityModel.class)!=null);
        };
        lookupResult.addLookupListener( listener );
        // Called once by hand so the enabled state is correct before any lookup change arrives.
        listener.resultChanged(null);

    }

    @Override
    protected JPopupMenu createPopupMenu() {

        // This expects a model to be present, which the button's enabled state tracks.
        PlotSeriesVisibilityModel visibilityModel = Context.lookup(PlotSeriesVisibilityModel.class);

        JPopupMenu menu = new JPopupMenu();
        List<PlotSeriesVisibilityModel.SeriesInfo> info = visibilityModel.getSeriesInfoData();
        // With no series, an empty menu is returned.
        if (!info.isEmpty()) {
            // Rows are the model's presenter count plus three, for the separator and the two
            // ShowAll entries.
            menu.setLayout(new GridLayout(visibilityModel.getMenuPresentersCount()+3, 1) );

            populateMenu(menu, info);
            menu.add(new JPopupMenu.Separator());
            menu.add(new ShowAllItem(visibilityModel, true));
            menu.add(new ShowAllItem(visibilityModel, false));
        }
        return menu;
    }

    private void populateMenu(JPopupMenu menu, List<PlotSeriesVisibilityModel.SeriesInfo> info) {
        // info is non-empty here; a separator is added whenever the graph ID changes, so one
        // graph's series stay grouped only if they are adjacent in the list.
        int currGraph = info.get(0).getGraphID();
        for (PlotSeriesVisibilityModel.SeriesInfo currInfo : info) {
            if (currInfo.getGraphID() != currGraph) {
                menu.addSeparator();
                currGraph = currInfo.getGraphID();
            }
            menu.add(new ShowSeriesItem(currInfo));
        }
    }



    private static final class ShowSeriesItem extends PopupMenuItem {
        private final PlotSeriesVisibilityModel.SeriesInfo info;
        private ShowSeriesItem(PlotSeriesVisibilityModel.SeriesInfo info) {
            super(info.getLabel(), info.isVisible(), info.getPaint());
            this.info = info;
            // Series without data are listed but cannot be toggled.
            setEnabled( info.hasData() );
        }
        @Override
        protected void performItemAction() {
            info.setVisible(isSelected());
        }
    }

    private static final class ShowAllItem extends CustomJCheckBox {
        private final PlotSeriesVisibilityModel visibilityModel;
        private ShowAllItem(PlotSeriesVisibilityModel model, boolean show) {
            super((show?"Show":"Hide")+" All Series", true);
            this.visibilityModel = model;
            initListeners(show);
        }
        private void initListeners(boolean show) {
            addActionListener(e -> {
                // Sibling series items are ticked or unticked to match, then the model changes all
                // series at once.
                for (Component c : getParent().getComponents()) {
                    if (c instanceof ShowSeriesItem) {
                        ((ShowSeriesItem)c).setSelected(show);
                    }
                }
                visibilityModel.showAll(show);
            });
        }
    }



}
