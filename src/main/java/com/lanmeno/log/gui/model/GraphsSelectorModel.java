/*
 * Singleton that records which set of charts is shown (all, favorites or scratchpad) and whether
 * chart enumeration is on, and keeps four shared Swing actions in step with that state. Each mode
 * action calls setActiveMode. That method enables the two mode actions that are not active,
 * enables the enumerate action only in ALL mode, and notifies listeners. State persists as
 * "MODE:boolean", and toExternalString throws when the scratchpad is active.
 */
package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.support.AbstractModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public final class GraphsSelectorModel extends AbstractModel implements PersistentModel {

    public enum Mode {
        ALL,
        FAVORITES,
        SCRATCHPAD
    }

    /**
     * Created before the actions during static initialisation, so the constructor must not touch
     * them; updateActionsState is reached only through setActiveMode.
     */
    private static final GraphsSelectorModel model = new GraphsSelectorModel();

    public static final Action favoriteGraphs = new GraphsSelectorAction("Favorite Charts", Mode.FAVORITES);
    public static final Action allGraphs = new GraphsSelectorAction("All Charts", Mode.ALL);
    public static final Action scratchpad = new GraphsSelectorAction("Scratchpad", Mode.SCRATCHPAD);
    public static final EnumerateGraphsAction enumerateGraphsAction = new EnumerateGraphsAction("Enumerate Charts");

    /**
     * Null until setActiveMode or initFromExternalString first runs.
     */
    private Mode active;
    private boolean enumerationEnabled = true;

    private GraphsSelectorModel() {
    }

    public static GraphsSelectorModel getModel() {
        return model;
    }

    public void setActiveMode(Mode mode) {
        this.active = mode;
        updateActionsState();
        fireChange();
    }

    public Mode getActiveMode() {
        return this.active;
    }

    public boolean isEnumerationEnabled() {
        return this.enumerationEnabled;
    }


    @Override
    public String getPersistentID() {
        return "ActiveGraphsSelectorMode";
    }

    @Override
    public void initFromExternalString(String data) {
        // Missing, empty or unknown data falls back to ALL. "FAVORITES:false" selects favorites
        // and turns enumeration off, while "bogus" selects ALL and leaves enumeration unchanged.
        Mode m = Mode.ALL;
        if (data != null && !data.isEmpty()){
            String[] chunks = data.split(":");
            if (chunks.length > 0) {
                try {
                    m = Mode.valueOf(chunks[0]);
                } catch(Exception ignore) {
                }
            }
            if (chunks.length > 1) {
                enumerationEnabled = Boolean.parseBoolean(chunks[1]);
            }
        }
        // Also refreshes the actions and fires a change, so loading the state updates the UI.
        setActiveMode(m);
    }

    @Override
    public String toExternalString() {
        if (active == Mode.SCRATCHPAD){
            throw new InternalError();
        }
        return String.join(":", active.name(), Boolean.toString(enumerationEnabled));
    }

    private static void updateActionsState() {
        favoriteGraphs.setEnabled(model.active != Mode.FAVORITES);
        allGraphs.setEnabled(model.active != Mode.ALL);
        scratchpad.setEnabled(model.active != Mode.SCRATCHPAD);
        enumerateGraphsAction.setEnabled(model.active == Mode.ALL);
    }

    private static class GraphsSelectorAction extends AbstractAction {

        private final Mode mode;

        public GraphsSelectorAction(String name, Mode mode) {
            super(name);
            this.mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            model.setActiveMode(mode);
        }
    }

    public static class EnumerateGraphsAction extends AbstractAction {

        public EnumerateGraphsAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Flips the flag directly, with no call to updateActionsState, since no action's
            // enabled state depends on it.
            model.enumerationEnabled = !model.enumerationEnabled;
            model.fireChange();
        }

        public JMenuItem getMenuPresenter() {
            // The check box asks the model on every isSelected call instead of keeping its own
            // state, so it shows toggles made from any source.
            return new JCheckBoxMenuItem(this) {
                @Override
                public boolean isSelected() {
                    return GraphsSelectorModel.model.isEnumerationEnabled();
                }
            };
        }

    }
}
