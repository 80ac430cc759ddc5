/*
 * Implements a reflection-driven parser in which subclasses declare fields annotated with
 * ArgsParam, which take a value, or ArgsSwitch, which are boolean flags. parse() maps every key to
 * its field, walks the copied command line setting fields and recording the recognized tokens, and
 * then hands the unmatched tokens to the subclass's validate() before reporting required
 * parameters that are still missing. The help helpers read the same annotations: one builds a
 * one-line synopsis, another lists an enum parameter's values through the describeEnumConstant
 * hook, and printUsage prints a help resource with @JAR@ replaced by the jar name.
 */
package com.lanmeno.loganalyzer.cli;

import com.lanmeno.log.parser.support.FieldSetterSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CommandLineArguments {

    private final String help;
    private final String jarName;
    private final String[] commandLine;
    /**
     * Holds only recognized keys and their values in command-line order, and stays empty until
     * parse() runs.
     */
    private final List<String> commandLineOptions;
    
    public CommandLineArguments(final String[] commandLine, final String jarName, final String help) {
        // Copied so that later changes to the caller's array cannot alter what parse() sees.
        this.commandLine = Arrays.copyOf(commandLine, commandLine.length);
        this.jarName = jarName;
        this.help = help;
        commandLineOptions = new ArrayList<>();
    }

    /**
     * Override this method to validate the command line arguments right after they have been parsed.
     *
     * @param arguments unparsed command line parameters, if any
     * @throws ArgumentException if arguments are invalid
     */
    protected abstract void validate(final List<String> arguments) throws ArgumentException;
    
    public List<String> getCommandLine() {
        return Collections.unmodifiableList(Arrays.asList(commandLine));
    }

    public List<String> getCommandLineOptions() {
        return Collections.unmodifiableList(commandLineOptions);
    }

    public final void parse() throws ArgumentException {

        final HashMap<String, Field> paramsMap = new HashMap<>();
        final HashMap<String, Field> switchesMap = new HashMap<>();
        final HashSet<Field> requiredFields = new HashSet<>();
        
        // getDeclaredFields returns only fields declared by the runtime class itself, so annotated
        // options must be declared in the concrete subclass, not in an intermediate superclass.
        Field[] fields = getClass().getDeclaredFields();
        
        for (var fld : fields) {
            ArgsParam param = fld.getAnnotation(ArgsParam.class);
            if (param != null) {
                for (var key : param.keys()) {
                    // When two fields share a key, the later put replaces the earlier one, so only
                    // one of them can be set from the command line.
                    paramsMap.put(key, fld);
                }
                if (!param.isOptional()) {
                    requiredFields.add(fld);
                }
            } else {
                ArgsSwitch argSwitch = fld.getAnnotation(ArgsSwitch.class);
                if (argSwitch != null) {
                    for (var key : argSwitch.keys()) {
                        switchesMap.put(key, fld);
                    }
                }
            }
        }

        final List<String> remaining = new ArrayList<>();
        
        for (int i = 0; i < commandLine.length; i++) {
            var arg = commandLine[i];

            // Switches are looked up first, so a key present in both maps always acts as a switch.
            final var sw = switchesMap.get(arg);
            if (sw != null) {
                try {
                    // A switch can only be set to true from the command line and cannot be turned
                    // off there; a failure to set the field becomes an ArgumentException.
                    sw.set(this, Boolean.TRUE);
                } catch (IllegalArgumentException | IllegalAccessException ex) {
                    throw new ArgumentException(ex.getMessage());
                }
                commandLineOptions.add(arg);
            } 
            else {
                final var param = paramsMap.get(arg);
                if (param != null) {
                    // The next token is always consumed as the value, even if it starts with "-":
                    // "--font-size -v" tries to convert "-v" to a number, and a parameter given as
                    // the last token triggers this error.
                    if (++i == commandLine.length) {
                        throw new ArgumentException("Parameter " + arg + " requires an argument");
                    } 
                    // Passing "?" as the value prints that parameter's usage and exits with status
                    // 0, before validate() runs.
                    if ("?".equals(commandLine[i])) {
                        printParamUsage(param);
                        System.exit(0);
                    }
                    try {
                        // When a parameter is repeated, the last value wins and each occurrence is
                        // appended to commandLineOptions.
                        FieldSetterSupport.setField(this, param, commandLine[i]);
                        requiredFields.remove(param);
                        commandLineOptions.add(arg);
                        commandLineOptions.add(commandLine[i]);
                    } catch (IllegalArgumentException ex) {
                        String fmt = "Error processing '%s %s'. Run with '%s ?' to get list of supported values.";
                        throw new ArgumentException(String.format(fmt, arg, commandLine[i], arg));
                    }
                }
               else{
                   // The base class does not reject unmatched tokens, including dash-prefixed
                   // ones; deciding what they mean is left to validate().
                   remaining.add(arg);
               }
            }
        }
        
        // Runs before the required-field check, so an error or exit raised in validate() takes
        // precedence over the missing-parameter message.
        validate(remaining);

        if (!requiredFields.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("You need to specify following parameters:\n");
            // Each missing parameter is listed as its keys joined by '|', then its placeholder and
            // help text, as in "-f|--file file<TAB>help". setLength drops the trailing '|', and
            // the lines follow HashSet iteration order rather than declaration order.
            requiredFields.stream().map((annotatedField) -> annotatedField.getAnnotation(ArgsParam.class))
                    .filter(Objects::nonNull)
                    .forEach((paramAnn) -> 
                    {
                        for (var paramKey : paramAnn.keys()) {
                            sb.append(paramKey).append('|');
                        }
                        sb.setLength(sb.length() - 1);
                        sb.append(' ').append(paramAnn.param());
                        sb.append('\t').append(paramAnn.help());
                        sb.append('\n');
                    });
            throw new ArgumentException(sb.toString());
        }
    }
    
    /**
     * Builds the synopsis in getDeclaredFields order: optional parameters appear as "[--key param]
     * " and required ones without brackets, while switches are always bracketed as "[-h|--help] ".
     * The returned string ends with a space.
     */
    public String getCommandLineOptionsHelpLine(){
        final StringBuilder sb = new StringBuilder();
        for (var fld : getClass().getDeclaredFields()) {
            ArgsParam param = fld.getAnnotation(ArgsParam.class);
            if (param != null) {
                if (param.isOptional()) {
                    sb.append('[');
                }
                for (var key : param.keys()) {
                    sb.append(key).append('|');
                }
                sb.setLength(sb.length() - 1);
                sb.append(' ');
                sb.append(param.param());
                
                if (param.isOptional()) {
                    sb.append(']');
                }
                sb.append(' ');
            } else {
                ArgsSwitch sw = fld.getAnnotation(ArgsSwitch.class);
                if (sw != null) {
                    sb.append('[');
                    for (var key : sw.keys()) {
                        sb.append(key).append('|');
                    }
                    sb.setLength(sb.length() - 1);
                    sb.append("] ");

                }
            }
        }
        return sb.toString();
    }
    
    @SuppressWarnings("unchecked")
    public void printParamUsage(Field fld) {
        ArgsParam ap = fld.getAnnotation(ArgsParam.class);
        System.out.print(ap.keys()[0] + " <" + ap.param() + ">: ");
        System.out.println(ap.help());
        var type = fld.getType();
        if (type.isEnum()) {
            System.out.println("\nFollowing values for the parameter are supported (case-insensitive):");
            var enumType = (Class<? extends Enum>) type;
            try {
                Enum<?>[] constants = enumType.getEnumConstants();
                Arrays.sort(constants, (o1, o2) -> o1.name().compareToIgnoreCase(o2.name()));
                for (var ec : constants) {
                    String descr;
                    if ((descr = describeEnumConstant(ec)) != null) {
                        System.out.printf("\t%-30s - %s\n", ec.name().toLowerCase(), descr);
                    }
                }
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(CommandLineArguments.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Override this method to provide a description for a particular value of the enum.
     *
     * @param value enum value to describe
     * @return string describing the enum value passed, or null if the value should 
                be excluded from the help text
     */
    protected String describeEnumConstant(Enum<?> value){
        // Because the default returns null for every value, nothing is listed for an enum
        // parameter unless a subclass overrides this method.
        return null;
    }

    public void printUsage() {
        // The help resource name is resolved through the runtime class, so a relative name is
        // looked up next to the subclass. A missing resource raises NullPointerException from
        // requireNonNull, which the IOException handler does not catch.
        try (var br = new BufferedReader(new InputStreamReader(Objects.requireNonNull(getClass().getResourceAsStream(help)), Charset.defaultCharset()))) {
            br.lines().map((l) -> l.replaceAll("@JAR@", jarName)).forEach(System.out::println);
        } catch (IOException ex) {
            Logger.getLogger(CommandLineArguments.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
