/*
 * Static key/value settings store kept in a properties file under a fixed folder in the user's
 * home directory. Reads go through loadProperty, which fills the shared Properties from the file
 * on first use. Writes go through storeProperty, which updates the table, fires a property change
 * on the Swing event thread and schedules the file to be rewritten one second later, replacing any
 * write still pending. init() creates the folder and loads and watches the persistent models, and
 * the typed getters fall back to a given default when a value is missing or unparsable.
 */
package com.lanmeno.log.gui.config.api;

import com.lanmeno.log.gui.model.ChartTypeSelectorModel;
import com.lanmeno.log.gui.model.FavoriteGraphsModel;
import com.lanmeno.log.gui.model.GraphsSelectorModel;
import com.lanmeno.log.gui.model.Model;
import com.lanmeno.log.gui.model.PersistentModel;
import com.lanmeno.log.gui.model.RecentOpenFilesModel;
import com.lanmeno.log.gui.model.ScratchpadsSelectionModel;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * key/value persistent configuration for application
 */
public final class Config {

    public static final String PROPERTY_LAST_SELECTED_DIR = "LAST_SELECTED_DIR";
    public static final String PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES = "USE_GC_TYPE_SPECIFIC_SHAPES";
    public static final String PROPERTY_DRAW_EVENT_PHASES = "DRAW_EVENT_PHASES";
    public static final String PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP = "SHOW_ITEM_NUM_IN_TOOLTIP";

    private Config() {
    }

    private static final String userHome = System.getProperty("user.home");
    private static final String configDirName = ".gcla2";
    private static final String configFileName = "gcla.properties";

    public static Path getConfigDir() {
        return Paths.get(userHome, configDirName);
    }

    private static File getConfigDirFile() {
        return getConfigDir().toFile();
    }

    private static File getConfigFile() {
        return getConfigDir().resolve(configFileName).toFile();
    }

    /**
     * Throws if the folder is missing and cannot be created, before any model is touched.
     */
    public static void init() {
        File configDir = getConfigDirFile();
        if (!configDir.exists()) {
            if (!configDir.mkdirs()) {
                throw new RuntimeException("Cannot create '" + configDir + "'");
            }
        }

    	// Initialize persistent models from the configuration and store them whenever they change
        ChangeListener modelsListener = e -> {
            // Any failure while saving is swallowed, so it never escapes into the model's listener
            // dispatch.
            try {
                Object source = e.getSource();
                if (source instanceof PersistentModel) {
                    PersistentModel model = (PersistentModel)source;
                    storeProperty(model.getPersistentID(), model.toExternalString());
                }
            }
            catch (Throwable ignored) {}
        };
        init(RecentOpenFilesModel.getModel(), modelsListener);
        init(FavoriteGraphsModel.getModel(), modelsListener);
   	 	init(GraphsSelectorModel.getModel(), modelsListener);
   	 	init(ScratchpadsSelectionModel.getModel(), modelsListener);
        init(ChartTypeSelectorModel.getModel(), modelsListener);
    }

    /**
     * The model receives null when nothing is stored for its id, and the listener is registered
     * only on models that are also a Model, since only those can report changes.
     */
    private static void init(PersistentModel model, ChangeListener listener) {
        model.initFromExternalString(loadProperty(model.getPersistentID()));
        if (model instanceof Model)
            ((Model)model).addChangeListener(listener);
    }

    /**
     * Unknown names fall back: with "FOO" stored and no constant FOO, valueOf throws and dflt is
     * returned. dflt supplies the enum class, so it must be non-null whenever a value is stored.
     */
    public static <T extends Enum<T>> T getProperty(String prop, T dflt) {
        String v = loadProperty(prop);
        if (v != null) {
            try {
                return Enum.valueOf(dflt.getDeclaringClass(), v);
            }
            catch (Exception e) {
                return dflt;
            }
        }
        return dflt;
    }

    public static <T extends Enum<T>> void setProperty(String prop, T val) {
        storeProperty(prop, val.name());
    }

    /**
     * Only the exact string "1" counts as active; a missing key, "0" or "true" all read as
     * inactive.
     */
    public static boolean isActive(String propertyName) {
        return "1".equals(loadProperty(propertyName));
    }

    public static void setActive(String propertyName, boolean active) {
        storeProperty(propertyName, (active ? "1" : "0"));
    }

    public static String getProperty(String propertyName) {
        return loadProperty(propertyName);
    }

    public static void setProperty(String propertyName, String propertyValue) {
        storeProperty(propertyName, propertyValue);
    }

    public static String getLastSelectedDir() {
        return loadProperty(PROPERTY_LAST_SELECTED_DIR);
    }

    public static void setLastSelectedDir(String dir) {
        storeProperty(PROPERTY_LAST_SELECTED_DIR, dir);
    }

    /**
     * Synchronized with loadProperty, so reads, writes and the rescheduling of task don't
     * interleave.
     */
    private static synchronized void storeProperty(String propertyName, String newValue) {
    	Object oldValue;
    	// A null value deletes the key; if the key was absent nothing changed, so no event is
    	// fired and no write is scheduled.
    	if (newValue == null) {
    		oldValue = props.remove(propertyName);
    		if (oldValue == null) return;
    	}
    	else {
    		oldValue = props.setProperty(propertyName, newValue);
	        // Setting a value equal to the stored one also returns early, so events and writes
	        // happen only on real changes.
	        if (newValue.equals(oldValue)) return;
    	}
    	// Listeners get the event later on the Swing event thread, not on the caller's thread;
    	// oldValue is null for a key that was new.
    	SwingUtilities.invokeLater(() -> pcs.firePropertyChange(propertyName, oldValue, newValue));
        // Cancelling without interrupting drops a write not yet started, so a burst of changes
        // within a second ends in one file write holding them all.
        if (task != null) {
            task.cancel(false);
        }
        task = exec.schedule(() -> {
            try (FileOutputStream fos = new FileOutputStream(getConfigFile())) {
                props.store(fos, configDirName);
            }
            catch (IOException ex) {
                Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
            }
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Every key lives here in memory, shared by all callers and guarded by the class lock in
     * loadProperty and storeProperty.
     */
    private static final Properties props = new Properties();
    private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(Config.class);
    private static ScheduledFuture<?> task;

    static {
        // At exit the thread is stopped once the write still pending is made, so the changes of
        // the last second are kept.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            exec.shutdown();
            try {
                exec.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    private static synchronized String loadProperty(String propertyName) {
        // The file is read only while the in-memory table is empty; a missing file is not an error
        // and simply leaves every key unset.
        if (props.isEmpty()) {
            try (FileInputStream fis = new FileInputStream(getConfigFile())) {
                props.load(fis);
            }
            catch (FileNotFoundException ex) {
            }
            catch (IOException ex) {
                Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return props.getProperty(propertyName);
    }
    
    /**
     * A value that is not a decimal integer, such as "12a", yields defaultValue, the same as a
     * missing key.
     */
    public static int getIntProperty(String propertyName, int defaultValue) {
    	Integer result = null;
    	String value = getProperty(propertyName);
    	if (value != null) {
    		try {
    			result = Integer.parseInt(value);
    		}
    		catch (NumberFormatException e) {
    		}
    	}
    	return result == null ? defaultValue : result.intValue(); 
    }
    
    /**
     * Color.decode accepts numeric forms such as "#FF0000" or "0xFF0000"; a name like "red" throws
     * and defaultValue is returned.
     */
    public static Color getColorProperty(String propertyName, Color defaultValue) {
    	Color result = null;
    	String value = getProperty(propertyName);
    	if (value != null) {
    		try {
    			result = Color.decode(value);
    		}
    		catch (NumberFormatException e) {
    		}
    	}
    	return result == null ? defaultValue : result; 
    }

	/**
	 * Applies the stored value to the model only when one exists, then saves the model's external
	 * string each time the component fires the named property.
	 */
	public static void bind(JComponent comp, String property, PersistentModel model) {
		String storedValue = loadProperty(model.getPersistentID());
		if (storedValue != null) model.initFromExternalString(storedValue);
		comp.addPropertyChangeListener(property, e -> storeProperty(model.getPersistentID(), model.toExternalString()));
	}

	/**
	 * Events come from storeProperty on the Swing event thread and carry the old and new string
	 * values of the key.
	 */
	public static void addPropertyChangeListener(String property, PropertyChangeListener listener) {
	    pcs.addPropertyChangeListener(property, listener);
	}

	public static void removePropertyChangeListener(String property, PropertyChangeListener listener) {
	    pcs.removePropertyChangeListener(property, listener);
	}
}
