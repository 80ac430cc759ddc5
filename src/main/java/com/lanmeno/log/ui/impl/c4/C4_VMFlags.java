/*
 * Loads flag documentation for a VM release from a remote text listing and wraps command-line
 * flags in entries that render them as colored or documented HTML with tooltips. init creates one
 * instance per release string, cached in a static map, and submits the fetch to a daemon thread
 * pool. Callbacks registered while that fetch runs are posted to the Swing event thread when it
 * ends, whether it succeeded or not. Entries from decorateFlagWithDocumentation read the shared
 * Future without blocking, so they show the plain value until the data arrives. The fetch tries
 * the exact version first and falls back to a per-line listing, recording in knownZVMRelease which
 * one was used.
 */
package com.lanmeno.log.ui.impl.c4;

import com.lanmeno.log.gui.markup.api.HTMLMarkup;
import com.lanmeno.log.gui.model.spi.TextProvider;
import com.lanmeno.log.gui.model.spi.TooltipProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Recollected data for VM and its flags.
 *
 */
public final class C4_VMFlags {
    /**
     * Base address; the worker appends the version string directly to form each listing URL.
     */
    private static final String ZVM_FLAGS_URL__USES_VM_VERSION = "https://cdn.vmflags.example/gcla2/zvm-flags/";
    /**
     * Group 1 keeps everything up to the build suffix and drops the rest of the release string; a
     * release string that does not match gets no fetch at all.
     */
    private static final Pattern versionPattern = Pattern.compile("(.*zing_.*-b[0-9]*).*");
    
    /**
     * Daemon threads, so a pending fetch does not keep the JVM from exiting; the cached pool
     * starts a new thread whenever none is idle.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool( r->new Thread(r, "VMFlags fetcher") {
        { setDaemon(true); }
    });    
    /**
     * Entries are added only by init under this map's lock, so at most one fetch is started per
     * release string.
     */
    private static final Map<String, C4_VMFlags> cache = new HashMap<>();
    /**
     * Callbacks waiting for a release's fetch to end, keyed like cache and guarded by its own
     * monitor; a release's whole list is removed when its hooks run.
     */
    private static final Map<String, List<Runnable>> continuations = new HashMap<>();    
    
    /**
     * Result of the background fetch; a null result means no listing was loaded.
     */
    private final Future<Map<String, VMFlag>> flags;
    /**
     * Set only when the listing for the exact version loaded; stays false after a fallback listing
     * or a failed fetch. The worker sets it before returning its map.
     */
    private final AtomicBoolean knownZVMRelease;
    private final String vm_release;

    private C4_VMFlags(Future<Map<String, VMFlag>> flags, String vm_release, AtomicBoolean knownZVMRelease) {
        this.flags = flags;
        this.vm_release = vm_release;
        this.knownZVMRelease = knownZVMRelease;
    }

    /**
     * Holding the cache lock across lookup, hook registration and submit makes concurrent callers
     * for the same release share one fetch. A null onLoad queues nothing.
     */
    static C4_VMFlags init(String vm_release, Runnable onLoad) {
        synchronized(cache) {
            C4_VMFlags result;
            if ((result = cache.get(vm_release)) != null) { // was already initiated
                // A hook is queued only while loading. Once the fetch is done, onLoad is not
                // invoked, so callers must read the data directly.
                if (!result.flags.isDone()) {
                    registerOnLoadHook(vm_release, onLoad);
                }
                return result;
            }

            // Registered before the worker is submitted, so the worker cannot drain the hooks
            // before this one is in the list.
            registerOnLoadHook(vm_release, onLoad);
            AtomicBoolean knownZVMRelease = new AtomicBoolean(false);
            Callable<Map<String, VMFlag>> worker = () -> {
                Map<String, VMFlag> flags = null;
                Matcher m = versionPattern.matcher(vm_release);
                try {
                    if (m.matches()) {
                        // A null from fetchFlags (read error or malformed line) triggers the
                        // fallback listing; an empty but readable listing counts as success.
                        if ((flags = fetchFlags(m.group(1))) == null) {
                            if (vm_release.startsWith("1.7.0")) {
                                flags = fetchFlags("1.7-latest");                            
                            } else if (vm_release.startsWith("1.8.0")) {
                                flags = fetchFlags("1.8-latest");
                            } else {
                                // vm_version == "11.10.0.1-rc1" or like this
                                flags = fetchFlags(vm_release.substring(0, 2) + "-latest");
                            }
                        } else {
                            knownZVMRelease.set(true);
                        }
                    }
                    return flags;
                } finally {
                    // Runs in finally, so waiting hooks are posted even when the fetch throws;
                    // invokeLater defers each one to the Swing event thread.
                    processRegisteredOnLoadHooks(vm_release);
                }
            };
            
            result = new C4_VMFlags(pool.submit(worker), vm_release, knownZVMRelease);
            cache.put(vm_release, result);
            return result;
        }
    }
    
    /**
     * Appends onLoad to the release's list, creating the list on first use.
     */
    private static void registerOnLoadHook(String vm_release, Runnable onLoad) {
        if (onLoad != null) {
            synchronized(continuations) {
                if (!continuations.containsKey(vm_release)) {
                    continuations.put(vm_release, new ArrayList<>(Collections.singletonList(onLoad)));
                } else {
                    continuations.get(vm_release).add(onLoad);
                }
            }
        }
    }
    
    /**
     * Takes the list out under the lock and posts the hooks outside it, so hooks registered
     * afterwards start a new list; a release with no hooks does nothing.
     */
    private static void processRegisteredOnLoadHooks(String vm_release) {
        List<Runnable> list;
        synchronized(continuations) {
            if (!continuations.containsKey(vm_release)) {
                return;
            }
            list = continuations.remove(vm_release);
        }
        list.forEach( SwingUtilities::invokeLater);
    }

    /**
     * Every entry reads this instance's future, so all of them see the same loaded data; the call
     * does not wait for loading.
     */
    public AbstractVMFlagEntry decorateFlagWithDocumentation(String flag_name, String value) {
        return new DocDecoratedVMFlagEntry(flag_name, value);
    }
    
    /**
     * vmFlag is expected without its leading dash, which is added for display; the name comes from
     * Utils.getVMFlagName.
     */
    public AbstractVMFlagEntry decorateFlagWithColor(String vmFlag) {
        String flagName = Utils.getVMFlagName(vmFlag);
        return new ColorDecoratedVMFlagEntry(flagName, "-" + vmFlag);
    }

    /**
     * Each line must read name|type|kind|doc, and the limit of 4 keeps any further bars inside
     * doc: "Foo|bool|product|Enables foo" yields a VMFlag named Foo of type bool and kind product.
     * One line with fewer fields discards the whole listing by returning null, as does any
     * IOException; a later line with the same name replaces an earlier one.
     */
    private static Map<String, VMFlag> fetchFlags(String version) {
        Map<String, VMFlag> result = new HashMap<>();
        try {
            URL url = new URL(ZVM_FLAGS_URL__USES_VM_VERSION + version);
            // Decoded with the platform default charset.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(url.openStream()), Charset.defaultCharset()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] split = line.split("\\|", 4);
                    if (split.length != 4) {
                        return null;
                    }
                    result.put(split[0], new VMFlag(split[0], split[1], split[2], split[3]));
                }
            }
            return result;
        } catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * Returns the input unchanged when it does not match versionPattern.
     */
    public static String releaseToVMVersion(String releaseVersion) {
        // if releaseVersion == "zing_11.10.0.1-b13-product something"
        // return        "zing_11.10.0.1-b13"
        Matcher m = versionPattern.matcher(releaseVersion);
        return m.matches() ? m.group(1) : releaseVersion;
    }
       

    /**
     * By default the raw value is both the text and the HTML and no tooltip is given; the private
     * constructor limits subclasses to those nested in this class.
     */
    public static abstract class AbstractVMFlagEntry implements TooltipProvider, TextProvider {
        final String flagName;
        final String value;

        private AbstractVMFlagEntry(String flagName, String value) {
            this.flagName = flagName;
            this.value = value;
        }

        public String getValue() {
            return value;
        }
        
        @Override
        public String asHtml() {
            return value;
        }

        @Override
        public String asText() {
            return value;
        }
        
        @Override
        public String toString() {
            return asText();
        }
        
        @Override
        public String getTooltipAtChar(int charIndex) {
            return null;
        }        
    }
    

    /**
     * Colors by the value's prefix only and never consults the loaded flag data.
     */
    private class ColorDecoratedVMFlagEntry extends AbstractVMFlagEntry {
        private static final String XX_FLAG_COLOR    = "#0A0AE7";
        private static final String X_FLAG_COLOR     = "#FF5F1F";       
        private static final String AGENT_FLAG_COLOR = "#B000B5";

        private ColorDecoratedVMFlagEntry(String flagName, String value) {
            super(flagName, value);
        }
        
        @Override
        public String asHtml() {
            boolean isSelected = false;
            // The -XX test must come before -X, which would also match it. Only the part through
            // the flag name is colored: for "-XX:Max=5" with name "Max", flag is "-XX:Max" and
            // "=5" stays plain, while "-XX:+UseFoo" is colored whole.
            if (value.startsWith("-XX")) {
                String flag = value.substring(0, value.indexOf(flagName) + flagName.length());
                return value.replace(flag, HTMLMarkup.addHTMLColor(XX_FLAG_COLOR, flag, true));
            } else if (value.startsWith("-X")) {
                return HTMLMarkup.addHTMLColor(X_FLAG_COLOR, value, true);
            } else if (value.startsWith("-agent") || value.startsWith("-javaagent")) {
                return HTMLMarkup.addHTMLColor(AGENT_FLAG_COLOR, value, true);
            }
            return value;
        }        
    }
        

    /**
     * Being an inner class, it reads the enclosing instance's future, release string and
     * knownZVMRelease. Tooltip and HTML are computed lazily and held in atomic references so
     * concurrent callers settle on one stored value.
     */
    private class DocDecoratedVMFlagEntry extends AbstractVMFlagEntry {
        private final AtomicReference<String> tooltip = new AtomicReference<>();
        private final AtomicReference<String> html = new AtomicReference<>();
            
        private static final String WARNING_COLOR      = "#cd6155";
        private static final String UNKNOWN_FLAG_COLOR = "#d48c21";
        private static final String KNOWN_FLAG_COLOR   = "#0a0ae7";  

        private DocDecoratedVMFlagEntry(String flagName, String value) {
            super(flagName, value);
        }

        /**
         * Never blocks: returns null while loading or when no listing loaded, and returns a
         * placeholder with null type, kind and doc when the listing lacks this name.
         */
        public VMFlag getFlag() {
            if (flags.isDone()) {
                try {
                    Map<String, VMFlag> m = flags.get();
                    if (m == null) {
                        return null;
                    }
                    VMFlag flag = m.get(flagName);
                    return flag == null ? VMFlag.unknown(flagName) : flag;
                } catch (InterruptedException ex) {
                    // Clears the interrupt status and falls through to null.
                    Thread.interrupted();
                } catch (ExecutionException ex) {
                    Logger.getLogger(C4_VMFlags.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return null;
        }

        public boolean isKnownZVMRelease() {
            return knownZVMRelease.get();
        }

        /**
         * Only characters before the first '=' get the tooltip: for "Foo=5", indexes 0 to 2 do and
         * 3 onward return null. A null description is not cached, because compareAndSet leaves the
         * reference null, so it is tried again once the data loads.
         */
        @Override
        public String getTooltipAtChar(int charIndex) {
            int eq_idx = value.indexOf("=");
            if (eq_idx < 0) eq_idx = value.length();
            if (charIndex >= 0 && charIndex < eq_idx) {
                String result = tooltip.get();
                if (result == null) {
                    result = getDescription(getFlag());
                    tooltip.compareAndSet(null, result);
                }
                return result;
            }
            return null;
        }

        /**
         * A known flag (non-null type) renders as "[kind] type name" with its doc on a new line,
         * while a placeholder gets a message that depends on whether the exact release listing was
         * used. The warning footer is added whenever a fallback listing supplied the data.
         */
        private String getDescription(VMFlag flag) {
            if (flag == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            if (flag.type != null) {
                sb.append("<html>[").append(flag.kind).append("] "); // manageable or product flag
                sb.append(flag.type).append(" "); // bool or intx
                sb.append("<b>").append(flag.name).append("</b>");
                sb.append("<br>").append(flag.doc).append(".");
            } else {
                sb.append("<html>");
                sb.append("<b>").append(flag.name).append("</b>");
                if (isKnownZVMRelease()) {
                    sb.append(" is not supported by ").append(vm_release).append(". The flag was ignored.");
                } else {
                    sb.append(" is not known by the latest released ZVM version.");
                }
            }
            if (!isKnownZVMRelease()) {
                sb.append("<br><hr><font color='").append(WARNING_COLOR).append("'>")
                  .append("Version ").append(vm_release)
                  .append(" is not known by this version of LogAnalyzer.")
                  .append("<br>Description is taken from the latest released ZVM version ")
                  .append(" and could be inaccurate for this log!</font>");
            }
            return sb.toString();
        }
        
        @Override
        public String asHtml() {
            String result = html.get();
            // The first result stored is kept for all later calls. The plain value shown while
            // the flags load is not stored, so it is decorated once they have loaded.
            if (result == null) {
                VMFlag flag = getFlag();
                result = getHtml(flag);
                if (flag != null) {
                    html.compareAndSet(null, result);
                }
            }
            return result;
        }

        /**
         * Splits value at the first '=' only when it is past index 0, so "Foo=5" gives name "Foo"
         * and param "=5". The asterisk marks data from a fallback listing. A flag absent from the
         * listing, or whose doc contains "IGNORED!", is struck through, with the strike opened
         * inside the colored name and closed after param.
         */
        private String getHtml(VMFlag flag) {
            if (flag == null) {
                return value;
            }

            StringBuilder content = new StringBuilder();
            String name, param;
            int idx = value.indexOf('=');
            if (idx > 0) {
                name = value.substring(0, idx);
                param = value.substring(idx);
            } else {
                name = value;
                param = "";
            }
            boolean isSelected = false;
            if (!isKnownZVMRelease()) {
                name += HTMLMarkup.addHTMLColor(WARNING_COLOR, "<sup><small>*</small></sup>", !isSelected);
            }

            if ((flag.type == null) || flag.doc.contains("IGNORED!")) {
                content.append(HTMLMarkup.addHTMLColor(UNKNOWN_FLAG_COLOR, "<strike>" + name, !isSelected)).append(param).append("</strike>");
            } else {
                content.append(HTMLMarkup.addHTMLColor(KNOWN_FLAG_COLOR, name, !isSelected)).append(param);
            }
            return content.toString();
        }        
    }

    
    /**
     * One line of a listing; a placeholder from unknown has only a name, and a null type is what
     * marks a flag as unknown elsewhere.
     */
    public static final class VMFlag {
        public final String kind;
        public final String type;
        public final String name;
        public final String doc;

        /**
         * Parameter order differs from field order; fetchFlags passes the split fields in this
         * order.
         */
        private VMFlag(String name, String type, String kind, String doc) {
            this.kind = kind;
            this.type = type;
            this.name = name;
            this.doc  = doc;
        }
        
        private static VMFlag unknown(String name) {
            return new VMFlag(name, null, null, null);
        }
    }
    
 
    public static final class Utils {
        /**
         * Returns the text after the first '=', so "XX:Max=5" gives "5"; with no '=' indexOf is -1
         * and the whole string comes back. Any exception returns the input instead.
         */
        public static String getXXFlagValue(String xxFlag) {
            try {
                return getXXFlagValueUnsafe(xxFlag);
            } catch (Exception e) {
                return xxFlag;
            }
        }

        private static String getXXFlagValueUnsafe(String xxFlag) {
            return xxFlag.substring(xxFlag.indexOf('=')+1);
        }

        /**
         * Input carries no leading dash, and index 3 is the character after "XX:", so "XX:+UseFoo"
         * gives "UseFoo", "XX:Max=5" gives "Max" and "XX:Foo" gives "Foo". For the listed colon
         * options the name is the part before the colon, so "Xlog:gc" gives "Xlog"; any other
         * input, such as "Xmx4g", is its own name.
         */
        public static String getVMFlagName(String vmFlag) {
            String flagName;
            if (vmFlag.startsWith("XX")) {
                if ((vmFlag.charAt(3) == '+') || (vmFlag.charAt(3) == '-') ) {
                    flagName = vmFlag.substring(4);
                } else {
                    int eq = vmFlag.indexOf('=');
                    if (eq < 0) {
                        flagName = vmFlag.substring(3);
                    } else {
                        flagName = vmFlag.substring(3, eq);
                    }
                }
            } else if (vmFlag.startsWith("Xlog:") || vmFlag.startsWith("Xloggc:") || vmFlag.startsWith("agent:") || vmFlag.startsWith("javaagent:")) {
                flagName = vmFlag.substring(0, vmFlag.indexOf(":"));
            } else {
                flagName = vmFlag;
            }            
            return flagName;
        }        
    }
}
