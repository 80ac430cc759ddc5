/*
 * Compiles Java source text held in memory with the platform's system compiler and defines the
 * resulting classes in a private class loader, with nothing written to disk. compile hands a
 * JavaInputFile to the compiler through FileManagerImpl, which captures each emitted class's bytes
 * in a ClassOutputFile keyed by class name. loadClass then has ClassLoaderImpl define a class from
 * those bytes, or reuse it if it is already defined. The file manager and loader are shared state
 * that reset replaces together, so compile must run before loadClass, and reset must run before a
 * loaded class name is compiled again.
 */
package com.lanmeno.log.parser.impl.support;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Run-time in-memory compiler and loader of generated custom parser classes.
 */
public final class CustomParsersCompiler implements Closeable {
    private FileManagerImpl fileManager;
    private ClassLoaderImpl classLoader;
    private final JavaCompiler compiler;

    /**
     * Returns null instead of throwing when the runtime provides no system compiler, so callers
     * must check the result.
     */
    public static CustomParsersCompiler create() {
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        return jc == null ? null : new CustomParsersCompiler(jc);
    }

    private CustomParsersCompiler(JavaCompiler jc) {
        compiler = jc;
        // reset reads compiler, so the field must be assigned before this call.
        reset();
    }

    /**
     * Forgets every class compiled so far, so that classes of the same names can be compiled and
     * loaded anew (a class loader cannot define a class twice).
     */
    public void reset() {
        // The three nulls select the default diagnostic listener, locale and charset for the
        // standard file manager.
        fileManager = new FileManagerImpl(compiler.getStandardFileManager(null, null, null));
        // The new loader sees only the new, empty class map; classes from an earlier loader stay
        // with that loader.
        classLoader = new ClassLoaderImpl(fileManager);
    }

    @Override
    public void close() throws IOException {
        // ForwardingJavaFileManager delegates close to the standard file manager it wraps.
        fileManager.close();
    }

    public <T> Class<? extends T> loadClass(String fullName) throws ClassNotFoundException {
        // Throws ClassNotFoundException when no class of that name was produced since the last
        // reset, for example after a failed compile.
        return classLoader.loadClass(fullName, fileManager);
    }

    public void compile(String classFullName, String code) {
        // Compilation errors are not thrown: diagnostics and the compiler's other output go to
        // standard error.
        DiagnosticCollector<? super JavaFileObject> diag = new DiagnosticCollector<>();
        StringWriter warnings = new StringWriter();
        JavaCompiler.CompilationTask task = compiler.getTask(
                warnings,
                fileManager,
                diag,
                Arrays.asList("-source", "1.8"),
                null, // no need for explicit annotation processing
                Arrays.asList(new JavaInputFile(classFullName, code)));
        // call returns false when compilation reports any error.
        if (!task.call()) {
            System.err.println("Error while compiling generated class:");
            diag.getDiagnostics().forEach(System.err::println);
            System.err.println(warnings.toString());
        }
    }

    private static final class FileManagerImpl extends ForwardingJavaFileManager<JavaFileManager> {
        /**
         * Keys are the names the compiler passes, such as a.b.Outer$Inner for nested classes,
         * which match the names the JVM later asks the loader for.
         */
        private final Map<String, ClassOutputFile> files = new HashMap<>();

        @SuppressWarnings("SameParameterValue")
        public FileManagerImpl(JavaFileManager fileManager) {
            super(fileManager);
        }

        @Override
        public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location,
                                                   String className,
                                                   JavaFileObject.Kind kind,
                                                   FileObject sibling)
                throws IOException {
            // Each request gets a fresh buffer, so emitting a class name again replaces the
            // earlier entry.
            ClassOutputFile klass = new ClassOutputFile(className);
            files.put(className, klass);
            return klass;
        }

        private ClassOutputFile getClass(String className) throws ClassNotFoundException {
            if (files.containsKey(className)) {
                return files.get(className);
            }
            throw new ClassNotFoundException();
        }
    }

    private static final class ClassLoaderImpl extends ClassLoader {
        private final FileManagerImpl fileManager;

        private ClassLoaderImpl(FileManagerImpl fileManager) {
            this.fileManager = fileManager;
        }

        /**
         * The JVM asks here for the classes the loaded ones name, such as their nested classes.
         */
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Parent-first delegation in ClassLoader.loadClass reaches this only when the parent
            // loaders have no class of that name.
            return loadClass(name, fileManager);
        }

        @SuppressWarnings("unchecked")
        public <T> Class<T> loadClass(String fullName, FileManagerImpl fileManager)
                throws ClassNotFoundException {
            // Checking first avoids a second defineClass for the same name, which would throw
            // LinkageError.
            Class<?> clazz = findLoadedClass(fullName);
            if (clazz == null) {
                ClassOutputFile klass = fileManager.getClass(fullName);
                byte[] bytes = klass.outputStream.toByteArray();
                // Defines from the whole buffer; for example, 1200 written bytes give
                // defineClass(name, bytes, 0, 1200).
                clazz = defineClass(fullName, bytes, 0, bytes.length);
            }
            return (Class<T>) clazz;
        }
    }

    private static final class JavaInputFile extends SimpleJavaFileObject {
        private final String code;

        public JavaInputFile(String fullName, String code) {
            super(URI.create("string:///" + fullName.replace('.','/') + Kind.SOURCE.extension),Kind.SOURCE);
            this.code = code;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
            // The source is already text, so there is nothing to decode and the flag has no
            // effect.
            return code;
        }
    }

    private static final class ClassOutputFile extends SimpleJavaFileObject {
        private final ByteArrayOutputStream outputStream;

        public ClassOutputFile(String name) {
            super(URI.create("mem:///" + name.replace('.','/') + Kind.CLASS.extension),Kind.CLASS);
            outputStream = new ByteArrayOutputStream();
        }

        public ByteArrayOutputStream getOutputStream() {
            return outputStream;
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            // The compiler writes class bytes straight into the buffer that the loader later
            // reads.
            return outputStream;
        }
    }
}
