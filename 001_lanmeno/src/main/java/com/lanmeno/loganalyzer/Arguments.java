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

/**
 * Object created by command options
 */
public final class Arguments extends CommandLineArguments {

    /**
     * Positional arguments left after option parsing, converted to URIs at the end of validate.
     * Empty when no log file was given.
     */
    public final List<URI> uris = new ArrayList<>();

    @ArgsSwitch(keys = {"-h", "--help"}, help = "Print out usage information and exit")
    public boolean help = false;

    @ArgsSwitch(keys = {"-v", "--version"}, help = "Print out version information and exit")
    public boolean version = false;

    @ArgsParam(keys = "--generate-html", param = "dir", isOptional=true, help = "Generate simple HTML page with all the graphs extracted from the GC Log and exit")
    public String htmlDumpDir;

    @ArgsParam(keys = "--image-size", param = "dimensions", isOptional=true, help = "Resize generated PNG image files to the specified dimensions")
    public String dimensions;

    @ArgsParam(keys = {"--process-matched-sequences", "-m"}, param = "yes|no|ask", isOptional=true, help = "Either process a single log file or all logs from the same run (rotated sequences) found")
    public String processMatchedSequences;

    @ArgsParam(keys="--dump-raw-data", param="file", isOptional=true, help="Dump all data extracted from the log in json format and exit")
    public String dumpRawDataFile;

    @ArgsParam(keys = "--font-size", param = "font", isOptional=true, help = "Font Size of UI elements")
    public Integer fontSize;

    @ArgsParam(keys = "--custom-json", param = "file", isOptional=true, help = "Custom definitions of parsers and charts")
    public String customJson;

    @ArgsSwitch(keys = {"-e", "--experimental"}, help = "Enable experimental features (if any)")
    public boolean enableExperimentalFeatures = false;

    public int width = 1024;
    public int height = 768;

    public URI customJsonUri;

    public Arguments(String[] arguments, String jarName, String helpResource) {
        super(arguments, jarName, helpResource);
    }

    /**
     * Strings containing "://" are used as URIs as written. Anything else is a local path made
     * absolute and normalized, so "logs/../gc.log" becomes a file: URI under the working
     * directory. Null maps to null.
     */
    private static URI toURI(String uri) {
        return uri == null ? null : uri.contains("://") ? URI.create(uri) : Paths.get(uri).toAbsolutePath().normalize().toUri();
    }

    @Override
    protected void validate(List<String> remaining) throws ArgumentException {
        // Checked first, so --version prints and exits even when other options are invalid.
        if (version) {
            System.out.println(Version.VERSION);
            System.exit(0);
        }
        if (htmlDumpDir == null && dimensions != null) {
            throw new ArgumentException("--image-size requires --generate-html");
        }
        if (dimensions != null) {
            // The format is <width>x<height>: "1280x720" gives width 1280 and height 720. The
            // separator may not be at index 0, so "x720" fails. The split is at the first 'x', so
            // in "12x3x4" the height part is "3x4".
            int separator = dimensions.indexOf('x');
            boolean parsed = false;
            if (separator > 0) {
                try {
                    Integer w = TextUtils.parseInt(dimensions.subSequence(0, separator));
                    Integer h = TextUtils.parseInt(dimensions.subSequence(separator + 1, dimensions.length()));
                    // A null from either parse counts as failure, like a NumberFormatException.
                    // Width and height keep 1024 and 768 unless both parses succeed.
                    if (w != null && h != null) {
                        width = w;
                        height = h;
                        parsed = true;
                    }
                } catch (NumberFormatException ignored) {
                    // do nothing
                }

            }
            if (!parsed) {
                throw new ArgumentException("dimensions should be specified in the following format: <width>x<height>, where <width> and <height> are integer numbers");
            }
        }
        // Without --custom-json, custom.json in the config directory is used only when readable. A
        // missing file is not an error.
        if (customJson == null) {
            Path customJsonPath = Config.getConfigDir().resolve("custom.json");
            if (Files.isReadable(customJsonPath)) {
                // Automatically applied if file is present
                customJsonUri = customJsonPath.toUri();
            }
        } else {
            try {
                // The string is parsed only to check its scheme: no scheme or "file" is accepted,
                // any other scheme is rejected.
                URI customUri = new URI(customJson);
                if (customUri.getScheme() == null || "file".equals(customUri.getScheme())) {
                    // Only local files are supported
                    Path customJsonFile = Paths.get(customJson);
                    if (Files.isReadable(customJsonFile)) {
                        customJsonUri = customJsonFile.toUri();
                    } else {
                        throw new ArgumentException("Cannot read: " + customJson);
                    }
                } else {
                    throw new ArgumentException("Unsupported uri scheme for --custom-json: " + customUri.getScheme());
                }
            } catch (URISyntaxException ex) {
                throw new ArgumentException("Wrong parameter for --custom-json: " + customJson);
            }
        }
        // The range is inclusive, so 6 and 32 are accepted.
        if (fontSize != null && (fontSize < 6 || fontSize > 32)) {
            throw new ArgumentException("Value " + fontSize + " of the --font-size parameter is not within its valid range 6 to 32.");
        }
        // Check if the flags are correct
        for (String arg : remaining) {
            // Unrecognized options stay in remaining, so anything starting with '-' is rejected
            // here. A log file name beginning with '-' cannot be passed.
            if (arg.startsWith("-")) {
                throw new ArgumentException("Unknown option: " + arg);
            }
        }
        // UI mode means neither --generate-html nor --dump-raw-data was given, the same rule
        // Main.start uses.
        if (processMatchedSequences != null && htmlDumpDir == null && dumpRawDataFile == null) {
            System.err.println("Warning: --process-matched-sequences/-m flag is ignored when GCLA2 is started in UI mode");
        }
        // Runs last, so uris is filled only after every check above has passed.
        uris.addAll(remaining.stream().map(Arguments::toURI).collect(Collectors.toList()));
    }

    @Override
    protected String describeEnumConstant(Enum<?> value) {
        // Describe the time zone and time unit options.
        if (DisplayTimeModel.TZone.class.equals(value.getDeclaringClass())) {
            DisplayTimeModel.TZone v = (DisplayTimeModel.TZone) value;
            switch (v) {
                case FILE:
                    return "TimeZone from the GC Log File (default).";
                case UTC:
                    return "Coordinated Universal Time.";
                case SYSTEM:
                    return "System TimeZone (currently set to " + ZoneId.systemDefault()
                            + "). Could be set with -Duser.timezone=<zone> java option.";
                case USER:
                    return null;
                default:
                    // Reached only if a TZone constant has no case here.
                    throw new InternalError();
            }
        }
        if (DisplayTimeModel.Units.class.equals(value.getDeclaringClass())) {
            DisplayTimeModel.Units v = (DisplayTimeModel.Units) value;
            switch (v) {
                case ABSOLUTE:
                    return "Absolute time in TimeZone" +
                           ", specified with the --time-zone (default time zone is 'file').";
                case AUTO:
                    return "Elapsed time in human-readable format.";
                case SECONDS:
                    return "Elapsed time in seconds (default).";
                case MINUTES:
                    return "Elapsed time in minutes.";
                case HOURS:
                    return "Elapsed time in hours.";
                default:
                    // Reached only if a Units constant has no case here.
                    throw new InternalError();
            }
        }
        // Other enums use the base description.
        return super.describeEnumConstant(value);
    }
}
