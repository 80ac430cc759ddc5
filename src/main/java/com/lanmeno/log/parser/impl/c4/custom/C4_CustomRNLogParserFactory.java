/*
 * Builds a parser for ReadyNow profile logs in two stages: the raw profile is first converted into
 * a text log with one timestamped line per event, and that text is then parsed with the custom C4
 * record parsers described by the bundled rn.json. createParser stores the interaction handler and
 * builds the file model, whose constructor registers those parsers. It returns a line parser that
 * also takes the absolute time base from the first usable VM_START line. The conversion in
 * modifyFile either reuses or rewrites an .xlog file and runs under a progress dialog.
 */
package com.lanmeno.log.parser.impl.c4.custom;

import com.lanmeno.jvm.compile.CompilationBuilder;
import com.lanmeno.jvm.compile.CompilationId;
import com.lanmeno.jvm.deopt.UncommonTrapBuilder;
import com.lanmeno.jvm.deopt.UncommonTrapId;
import com.lanmeno.jvm.klass.KlassBuilder;
import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.klassloader.KlassLoaderBuilder;
import com.lanmeno.jvm.klassloader.KlassLoaderId;
import com.lanmeno.jvm.method.MethodBuilder;
import com.lanmeno.jvm.method.PersistentMethodId;
import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.LogModelType;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.spi.ParserFactory;
import com.lanmeno.log.parser.spi.UserInteractionHandler;
import com.lanmeno.log.parser.support.SingleModifiableFileLogModel;
import com.lanmeno.log.utils.CommonUtils;
import com.lanmeno.tools.profile2xlog.impl.LogTransformer;
import com.lanmeno.zing.GulpZing;
import com.lanmeno.zing.ZingProfileLog;
import com.lanmeno.zing.profilelog.CompilationModelBuilder;
import com.lanmeno.zing.profilelog.KlassLoaderModelBuilder;
import com.lanmeno.zing.profilelog.KlassModelBuilder;
import com.lanmeno.zing.profilelog.MethodModelBuilder;
import com.lanmeno.zing.profilelog.ProfileLogProcessor;
import com.lanmeno.zing.profilelog.UncommonTrapModelBuilder;

import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;

public final class C4_CustomRNLogParserFactory
        extends ParserFactory<C4_CustomLogLineParser> {

    private UserInteractionHandler ui;

    public C4_CustomRNLogParserFactory() {
        // HIGH confidence and a single group of two marker strings are handed to the base factory
        // for recognising the file.
        super(Confidence.HIGH, new String[][]{{"# ZingProfile", "CLASS_LOADH"}});
    }

    @Override
    public String getDisplayName() {
        return LogModelType.READY_NOW.getFriendlyName();

    }

    @Override
    public C4_CustomLogLineParser createParser(Path path, UserInteractionHandler ui) {
        // The handler is kept in a field because the inner model's modifyFile asks the user
        // through it, and it is set before the model is built.
        this.ui = ui;

        final RN_SingleFileLogModel modifiedLogFileModel = new RN_SingleFileLogModel(LogModelType.READY_NOW.getModelId(), path);
        // A model whose file handling failed yields no parser.
        if (modifiedLogFileModel.hasFailed()) {
            return null;
        }

        return new C4_CustomLogLineParser(modifiedLogFileModel) {

            private static final String VM_START_TIME_PREFIX = "VM_START ";

            @Override
            protected LogLineWithTime parseLogLineImpl(CharSequence line) {
                // The absolute time base is taken from the VM_START line.
                if (Objects.isNull(state.getLogTimeModel().getAbsoluteTimestampBase())) {
                    if (line.toString().contains(VM_START_TIME_PREFIX)) {
                        String vmStartTimeLine = line.toString();
                        // Takes the text after the prefix and drops the last character. Lines
                        // written by modifyFile have the form 12.345: [VM_START T], so the cut
                        // leaves T without the closing bracket.
                        String vmStartTime = vmStartTimeLine.substring(vmStartTimeLine.indexOf(VM_START_TIME_PREFIX) + VM_START_TIME_PREFIX.length(), vmStartTimeLine.length() - 1);
                        AbsoluteTimestamp jvm_start_time;
                        ZoneId timeZoneId;
                        final LogTimeModel logTimeModel = state.getLogTimeModel();
                        try {
                            jvm_start_time = AbsoluteTimestamp.parse(vmStartTime);
                            // The zone is guessed from the epoch time together with the raw text,
                            // and it is set after the timestamp has been processed.
                            timeZoneId = CommonUtils.guessTimeZone(jvm_start_time.toEpochTime(), vmStartTime);
                            logTimeModel.processAbsoluteTimestamp(jvm_start_time);
                            logTimeModel.setTimeZoneId(timeZoneId);
                        } catch (ParseException ex) {
                            // Intentionally ignore this exception.
                        }

                    }
                }

                return super.parseLogLineImpl(line);
            }
        };
    }

    private final class RN_SingleFileLogModel extends SingleModifiableFileLogModel {

        public RN_SingleFileLogModel(String id, Path file) {
            super(id, file);
            // The record definitions ship as a resource. Registering them here, under the model
            // id, means the C4 parsers know the ReadyNow records before the returned parser reads
            // any line.
            final InputStream resourceAsStream = C4_CustomRNLogParserFactory.class.getResourceAsStream("/graphJsons/rn.json");
            if (resourceAsStream == null) {
                throw new RuntimeException("graphJsons/rn.json not found in GCLogAnalyzer jar");
            }
            C4_CustomLineParsersSupport.createAndRegisterParsersFromString(id, CommonUtils.inputStreamToString(resourceAsStream));
        }

        @Override
        protected Path modifyFile(Path file) {
            final Path transformedRNFile;
            // The output goes beside the input as name.xlog when its directory is writable, and
            // otherwise into the system temporary directory under the file name plus .xlog.
            if (Files.isWritable(file.getParent())) {
                transformedRNFile = Paths.get(file.toAbsolutePath().toString() + ".xlog");

            } else {
                transformedRNFile = Paths.get(System.getProperty("java.io.tmpdir"), file.getFileName() + ".xlog");

            }

            if (Files.exists(transformedRNFile)) {
                final UserInteractionHandler.Response response = ui.confirm("Pre-processed RN log file already exists", "File "
                        + transformedRNFile.getFileName() + " already exists. Do you want to open it ?");

                // YES reuses the existing file and CANCEL aborts the open, while any other answer
                // falls through to regenerate it.
                switch (response) {
                    case YES:
                        return transformedRNFile;
                    case CANCEL:
                        throw new CancellationException();
                    default:
                        break;
                }
            }
            // The conversion runs under a progress dialog, and its boolean result decides between
            // returning the new path and returning null.
            boolean success = ui.runTaskAroundProgressDialog(() -> {
                ZingProfileLog zingProfileLog = GulpZing.gulpProfile(file.toFile());

                // The first pass over the profile fills these id-keyed maps, so the transformer
                // can resolve references between loaders, classes, methods, compilations and traps
                // while it writes.
                final Map<KlassLoaderId, KlassLoaderBuilder> loaderById = new HashMap<>();
                final Map<PersistentKlassId, KlassBuilder> klassById = new HashMap<>();
                final Map<CompilationId, CompilationBuilder> compilationById = new HashMap<>();
                final Map<PersistentMethodId, MethodBuilder> methodById = new HashMap<>();
                final Map<UncommonTrapId, UncommonTrapBuilder> trapById = new HashMap<>();

                // First pass to fill id-to-object map
                zingProfileLog.process(ProfileLogProcessor.compositeOf(
                        new KlassLoaderModelBuilder(loaderById),
                        new KlassModelBuilder(klassById),
                        new CompilationModelBuilder(compilationById),
                        new MethodModelBuilder(methodById),
                        new UncommonTrapModelBuilder(trapById)
                ));

                // Now assemble
                final LogTransformer transformer = new LogTransformer(
                        loaderById, klassById, compilationById, methodById, trapById);

                // Each event line is prefixed with the VM time in seconds to three decimals and
                // wrapped in brackets, so 12345 ms becomes 12.345: [line].
                try (PrintWriter printWriter = FileUtils.getWriter(transformedRNFile)) {
                    transformer.process(zingProfileLog,
                            (vmTime, line) -> String.format("%.3f: [%s]", vmTime.toMilliseconds() / 1000d, line),
                            printWriter);
                }
            }, "Parsing raw log : " + file.getFileName());
            if (success) {
                return transformedRNFile;
            }
            return null;
        }


    }

}
