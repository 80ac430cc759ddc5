/*
 * Defines a fluent setter contract for compile events in two forms: a plain interface whose
 * setters return CompileEventBuilder, and a self-typed Extension whose setters return the concrete
 * type E, so a chain of calls keeps access to a subtype's extra methods. Base implements Extension
 * by storing each value in a nullable field and returning this_(). Building an actual event from
 * those fields is left to subclasses. Because the fields start as null, a subclass can tell a
 * value that was never set from an explicit false or zero. Each no-argument flag setter delegates
 * to its boolean overload with true.
 */
package com.lanmeno.jvm.compile;

public interface CompileEventBuilder {
    public CompileEventBuilder compiler(String compiler);
    public CompileEventBuilder tier(CompilationTier tier);
    public CompileEventBuilder id(int id);
    public CompileEventBuilder methodName(String methodName);
    public CompileEventBuilder signature(String sig);
    public CompileEventBuilder score(int score);
    public CompileEventBuilder bytes(int bytes);
    public CompileEventBuilder osr();
    public CompileEventBuilder osr(boolean osr);
    public CompileEventBuilder osr(int entryBci);
    public CompileEventBuilder native_();
    public CompileEventBuilder native_(boolean native_);
    public CompileEventBuilder synchronized_();
    public CompileEventBuilder synchronized_(boolean synced);
    public CompileEventBuilder handlesExceptions();
    public CompileEventBuilder handlesExceptions(boolean catches);
    public CompileEventBuilder blocking();
    public CompileEventBuilder blocking(boolean blocks);

    /**
     * The recursive bound E extends Extension<E> lets every setter declare the implementing type
     * as its return type instead of the interface.
     */
    public static interface Extension<E extends Extension<E>> {
        public E compiler(String compiler);
        public E tier(CompilationTier tier);
        public E id(int id);
        public E methodName(String methodName);
        public E signature(String sig);
        public E score(int score);
        public E bytes(int bytes);
        public E osr();
        public E osr(boolean osr);
        public E osr(int entryBci);
        public E native_();
        public E native_(boolean native_);
        public E synchronized_();
        public E synchronized_(boolean synced);
        public E handlesExceptions();
        public E handlesExceptions(boolean catches);
        public E blocking();
        public E blocking(boolean blocks);
    }

    /**
     * Base implements only Extension, not CompileEventBuilder, so a subclass must add that
     * interface itself if it needs to be used through it.
     */
    @SuppressWarnings("unchecked")
    static abstract class Base<E extends Extension<E>> implements Extension<E> {
        protected String compiler;
        protected CompilerId compilerId;
        protected CompilationTier tier;
        /**
         * Held as a CompilationId, which id(int) wraps through CompilationId.of.
         */
        protected CompilationId id;
        protected String methodName;
        protected String sig;
        protected Integer score;
        protected Integer bytes;
        /**
         * These are boxed, so null means the flag was never set, as distinct from an explicit
         * false.
         */
        protected Boolean osr, native_, synchronized_, handlesExceptions, blocking;
        protected Integer entryBci;

        @Override public E compiler(String compiler) { this.compiler = compiler; return this_(); }
        /**
         * Neither interface declares this setter, so it can only be called through Base or a
         * subclass; CompilerId.fromInt converts the raw int.
         */
        public E compilerId(int compilerId) { this.compilerId = CompilerId.fromInt(compilerId); return this_(); }
        @Override public E tier(CompilationTier tier) { this.tier = tier; return this_(); }
        @Override public E id(int id) { this.id = CompilationId.of(id); return this_(); }
        @Override public E methodName(String qName) { this.methodName = qName; return this_(); }
        @Override public E signature(String sig) { this.sig = sig; return this_(); }
        @Override public E osr() { return osr(true); }
        @Override public E osr(boolean osr) { this.osr = osr; return this_(); }
        /**
         * Sets the flag and the entry bytecode index together; a later call to osr(boolean)
         * changes only the flag and leaves entryBci as it was.
         */
        @Override public E osr(int entryBci) { this.osr = true; this.entryBci = entryBci; return this_(); }
        @Override public E score(int score) { this.score = score; return this_(); }
        @Override public E bytes(int bytes) { this.bytes = bytes; return this_(); }
        @Override public E native_() { return native_(true); }
        @Override public E native_(boolean native_) { this.native_ = native_; return this_(); }
        @Override public E synchronized_() { return synchronized_(true); }
        @Override public E synchronized_(boolean synced) { this.synchronized_ = synced; return this_(); }
        @Override public E handlesExceptions() { return handlesExceptions(true); }
        @Override public E handlesExceptions(boolean catches) { this.handlesExceptions = catches; return this_(); }
        @Override public E blocking() { return blocking(true); }
        @Override public E blocking(boolean blocks) { this.blocking = blocks; return this_(); }

        /**
         * The unchecked cast holds only if each subclass names itself as E, for example class X
         * extends Base<X>; any other type argument would cause a ClassCastException at the
         * caller's call site.
         */
        @SuppressWarnings("unchecked")
        protected final E this_() { return (E) this; }
    }
}
