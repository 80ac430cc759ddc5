/*
 * Process-wide singleton holding the preferred chart type, persisted as the enum constant name
 * under the "ChartType" ID. Each call to the setter notifies listeners through fireChange.
 */
package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.support.AbstractModel;

public class ChartTypeSelectorModel extends AbstractModel implements PersistentModel {

    private static final ChartTypeSelectorModel model = new ChartTypeSelectorModel();

    public static enum CHART_TYPE {
        LINE,
        SCATTER
    }

    private static final CHART_TYPE DEFAULT = CHART_TYPE.LINE;
    private CHART_TYPE currentChartType = DEFAULT;

    public static ChartTypeSelectorModel getModel() {
        return model;
    }

    @Override
    public String getPersistentID() {
        return "ChartType";
    }

    @Override
    public void initFromExternalString(String data) {
        // Null restores LINE, and a name that is not a constant makes valueOf throw
        // IllegalArgumentException. Unlike the setter, this fires no change.
        currentChartType = data == null ? DEFAULT : CHART_TYPE.valueOf(data);
    }

    @Override
    public String toExternalString() {
        return getPreferredPlotType().toString();
    }

    public void setPreferredPlotType(CHART_TYPE chartType)  {
        this.currentChartType = chartType;
        fireChange();
    }

    public CHART_TYPE getPreferredPlotType() {
        return currentChartType;
    }

}
