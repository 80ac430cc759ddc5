/*
 * Defines the analyzer's command-line options as annotated fields, which the inherited parse()
 * fills in before it calls validate() with the tokens that matched no option. validate() then
 * checks how the options combine. It parses --image-size into width and height, works out where
 * the custom JSON file is, checks the font size and the matched-sequences value, and turns the
 * leftover tokens into log URIs. describeEnumConstant supplies the help text that printParamUsage
 * shows for the display-time enum values. The public fields only reflect the command line after
 * parse() has returned without an exception.
 */
package com.lanmeno.loganalyzer;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.parser.utils.TextUtils;
import com.lanmeno.loganalyzer.cli.ArgsParam;
import com.lanmeno.loganalyzer.cli.ArgsSwitch;
import com.lanmeno.loganalyzer.cli.ArgumentException;
import com.lanmeno.loganalyzer.cli.CommandLineArguments;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class Arguments extends CommandLineArguments {

    /**
     * Filled only as the last step of validate(), one entry per leftover token in command-line
     * order, so it stays empty if any earlier check throws.
     */
    public final List<URI> uris = new ArrayList<>();
    
    @ArgsSwitch(keys = {"-h", "--help"}, help = "Print out usage information and exit") 
    public boolean help = false;

    @ArgsSwitch(keys = {"-v", "--version"}, help = "Print out version information and exit") 
    public boolean version = false;

    @ArgsParam(keys = {"--generate-html"}, param = "dir", isOptional = true,
            help = "Generate simple HTML page with all the graphs extracted from the GC Log and exit")
    public String htmlDumpDir;
    
    @ArgsParam(keys = {"--image-size"}, param = "dimensions", isOptional = true,
            help = "Resize generated PNG image files to the specified dimensions")
    public String dimensions;

    @ArgsParam(keys = {"--process-matched-sequences", "-m"}, param = "yes|no|ask", isOptional = true,
            help = "Either process a single log file or all logs from the same run (rotated sequences) found")    
    public String processMatchedSequences;

    @ArgsParam(keys = {"--dump-raw-data"}, param = "file", isOptional = true, help = "Dump all data extracted from the log in json format and exit")    
    public String dumpRawDataFile;

    @ArgsParam(keys = {"--font-size"}, param = "font", isOptional = true, help = "Font Size of UI elements")    
    public Integer fontSize;

    @ArgsParam(keys = "--custom-json", param = "file", isOptional=true, help = "Custom definitions of parsers and charts")
    public String customJson;
    
    @ArgsSwitch(keys = {"-e", "--experimental"}, help = "Enable experimental features (if any)")
    public boolean enableExperimentalFeatures = false;
    
    /**
     * Defaults that remain in effect unless a valid --image-size value overwrites both.
     */
    public int width = 1024;
    public int height = 768;

    /**
     * Stays null when no --custom-json is given and the config directory holds no readable
     * custom.json.
     */
    public URI customJsonUri;
    
    public Arguments(final String[] arguments, final String jarName, final String helpResource) {
        super(arguments, jarName, helpResource);
    }

    /**
     * Strings containing "://" are used as URIs as written; anything else is treated as a local
     * path, made absolute against the working directory and normalized, so "logs/../gc.log"
     * becomes a file URI for gc.log in the working directory. A null input gives null.
     */
    private static URI toURI(final String uri){
        return uri == null ? null
                           : uri.contains("://") ? URI.create(uri)
                                                 : Paths.get(uri).toAbsolutePath().normalize().toUri();
    }
    
    @Override
    protected void validate(final List<String> remaining) throws ArgumentException {
        // Checked first, so --version prints and exits with status 0 even when other options would
        // fail validation.
        if (version) {
            System.out.println(Version.VERSION_STRING);
            System.exit(0);
        }
        
        if (htmlDumpDir == null && dimensions != null){
            throw new ArgumentException("--image-size requires --generate-html");
        }

        if (dimensions != null) {
            // Splits at the first 'x', and p > 0 requires at least one character before it:
            // "800x600" gives p = 3, w = 800, h = 600, while "x600" or "800" fail. A null from
            // parseInt or a NumberFormatException both leave dimensionsParsed false, so every bad
            // form ends in the same error.
            int p = dimensions.indexOf('x');
            boolean dimensionsParsed = false;
            if (p > 0) {
                try {
                    var w = TextUtils.parseInt(dimensions.subSequence(0, p));
                    var h = TextUtils.parseInt(dimensions.subSequence(p + 1, dimensions.length()));
                    if (w != null && h != null){
                        width = w;
                        height = h;
                        dimensionsParsed = true;
                    }
                } catch (NumberFormatException nfe) {
                }
            }
            if (!dimensionsParsed){
                throw new ArgumentException("dimensions should be specified in the following format: <width>x<height>, where <width> and <height> are integer numbers");
            }
        }
        
        // Without an explicit value, a readable custom.json in the config directory is used, and
        // its absence is not an error.
        if (customJson == null) {
            Path customJsonPath = Config.getConfigDir().resolve("custom.json");
            if (Files.isReadable(customJsonPath)) {
                // Automatically applied if file is present
                customJsonUri = customJsonPath.toUri();
            }
        } else {
            try {
                // A plain path such as "defs/custom.json" parses as a URI with no scheme and is
                // read through Paths.get on the raw string, while "file:" URIs go through
                // Paths.get(URI). URISyntaxException and IllegalArgumentException from either step
                // both become the single "Wrong parameter" error.
                URI customUri = new URI(customJson);
                if (customUri.getScheme() == null || "file".equals(customUri.getScheme())) {
                    // Only local files are supported
                    Path customJsonFile = customUri.getScheme() == null ? Paths.get(customJson) : Paths.get(customUri);
                    if (Files.isReadable(customJsonFile)) {
                        customJsonUri = customJsonFile.toUri();
                    } else {
                        throw new ArgumentException("Cannot read: " + customJson);
                    }
                } else {
                    throw new ArgumentException("Unsupported uri scheme for --custom-json: " + customUri.getScheme());
                }
            } catch (URISyntaxException | IllegalArgumentException ex) {
                throw new ArgumentException("Wrong parameter for --custom-json: " + customJson);
            }
        }
        
        if (fontSize != null) {
            // The allowed range is inclusive, so 6 and 32 are accepted and 5 or 33 are rejected.
            if (fontSize < 6 || fontSize > 32) {
                throw new ArgumentException("Value " + fontSize + " of the --font-size parameter is not within its valid range 6 to 32.");
            }
        }

        // Leftover tokens are those that matched no declared key during parse, so one starting
        // with "-" is an unrecognized option rather than a log location.
        for (var arg : remaining) {
            if (arg.startsWith("-")) {
                throw new ArgumentException("Unknown option: " + arg);
            }
        }
        
        if (processMatchedSequences != null) {
            // The comparison is case-insensitive through toLowerCase, but the field keeps the
            // user's original spelling, so readers of the field must lowercase it themselves.
            switch(processMatchedSequences.toLowerCase()){
                case "yes":
                case "no":
                case "ask":
                    break;
                default:
                    throw new ArgumentException("Invalid value '" + processMatchedSequences 
                         + "' for --process-matched-sequences: must be yes, no, or ask");
            }
        }
        uris.addAll(remaining.stream().map(Arguments::toURI).collect(Collectors.toList()));
    }
        
    @Override
    protected String describeEnumConstant(Enum<?> value){
        // Returning null for USER leaves that value out of the "?" listing printed by
        // printParamUsage. The InternalError after each switch is reached only by a constant that
        // its switch has no case for. Any other enum falls through to the base method.
        if (DisplayTimeModel.TZone.class.equals(value.getDeclaringClass())) {
            DisplayTimeModel.TZone v = (DisplayTimeModel.TZone)value;
            switch(v){
                case FILE: 
                    return "TimeZone from the GC Log File (default).";
                case UTC: 
                    return "Coordinated Universal Time.";
                case SYSTEM: 
                    // Appends the JVM's current default zone, so the text depends on the machine
                    // running the help.
                    return "System TimeZone (currently set to " + ZoneId.systemDefault() + 
                           "). Could be set with -Duser.timezone=<zone> java option.";
                case USER: 
                    return null;
            }
            throw new InternalError();
        } else if (DisplayTimeModel.Units.class.equals(value.getDeclaringClass())) {
            DisplayTimeModel.Units v = (DisplayTimeModel.Units)value;
            switch(v){
                case ABSOLUTE: return "Absolute time in TimeZone, specified with the --time-zone (default time zone is 'file').";
                case AUTO: return "Elapsed time in human-readable format.";
                case SECONDS: return "Elapsed time in seconds (default).";
                case MINUTES: return "Elapsed time in minutes.";
                case HOURS: return "Elapsed time in hours.";
            }
            throw new InternalError();
        }
        return super.describeEnumConstant(value);
    }
}
