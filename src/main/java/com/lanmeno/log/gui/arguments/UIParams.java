/*
 * Immutable bundle of startup settings assembled through the nested Builder: callers chain the
 * with-methods, then build() copies the current values into a new UIParams. The two lists are
 * copied and wrapped read-only, so later edits to the caller's lists don't reach a built instance,
 * and an unset or null list becomes an empty list.
 */
package com.lanmeno.log.gui.arguments;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UIParams {

    public final List<URI> uris;
    /**
     * Null when the builder never set it; unlike the lists it gets no default.
     */
    public final Integer fontSize;
    public final List<String> commandLineOptions;
    public final boolean enableExperimentalFeatures;
    public final String processMatchedSequences;

    private UIParams(Builder builder) {
        this.fontSize = builder.fontSize;
        this.uris = unmodifyableList(builder.uris);
        this.enableExperimentalFeatures = builder.enableExperimentalFeatures;
        this.commandLineOptions = unmodifyableList(builder.commandLineOptions);
        this.processMatchedSequences = builder.processMatchedSequences;
    }

    /**
     * Copies before wrapping, so the result is a snapshot of the builder's list rather than a view
     * of it.
     */
    private static <T> List<T> unmodifyableList(List<T> list) {
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private List<URI> uris;
        private Integer fontSize;
        private List<String> commandLineOptions;
        private boolean enableExperimentalFeatures;
        private String processMatchedSequences;

        private Builder() {
        }

        /**
         * Can be called more than once; each call takes a fresh copy of the builder's current
         * values.
         */
        public UIParams build() {
            return new UIParams(this);
        }

        public Builder withFontSize(Integer fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder withCommandLineOptions(List<String> commandLineOptions) {
            this.commandLineOptions = commandLineOptions;
            return this;
        }

        public Builder withURIs(List<URI> uris) {
            this.uris = uris;
            return this;
        }

        public Builder withExperimentalFeatures(boolean enableExperimentalFeatures) {
            this.enableExperimentalFeatures = enableExperimentalFeatures;
            return this;
        }

        public Builder withProcessMatchedSequences(String processMatchedSequences) {
            this.processMatchedSequences = processMatchedSequences;
            return this;
        }

    }
}
