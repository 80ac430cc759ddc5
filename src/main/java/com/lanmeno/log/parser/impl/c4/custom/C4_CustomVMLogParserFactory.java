/*
 * Builds the parser for raw VM console logs by first rewriting each log into an ".xlog" file with
 * timestamped lines and then parsing that file with line parsers registered from a bundled JSON
 * resource. createParser stores the UI handler and builds the file model. The model's constructor
 * registers the parsers, and its modifyFile override does the conversion. It asks the user before
 * reusing an existing converted file and runs the conversion inside a progress dialog.
 */
package com.lanmeno.log.parser.impl.c4.custom;

import com.lanmeno.log.model.api.LogModelType;
import com.lanmeno.log.parser.spi.ParserFactory;
import com.lanmeno.log.parser.spi.UserInteractionHandler;
import com.lanmeno.log.parser.support.SingleModifiableFileLogModel;
import com.lanmeno.log.utils.CommonUtils;
import com.lanmeno.tools.compile2xlog.impl.LogTransformer;
import com.lanmeno.zing.GulpZing;
import com.lanmeno.zing.ZingConsoleLog;

import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CancellationException;

public final class C4_CustomVMLogParserFactory extends ParserFactory<C4_CustomLogLineParser> {

  private UserInteractionHandler ui;

  public C4_CustomVMLogParserFactory() {
    super(Confidence.HIGH, new String[][] {
        { " 1 installed at ", "COMPILE_STARTH " }
    });
  }

  @Override
  public String getDisplayName() {
    return LogModelType.PRINT_COMPILATION.getFriendlyName();
  }

  @Override
  public C4_CustomLogLineParser createParser(Path path, UserInteractionHandler ui) {
    // The handler is stored before the model is built because modifyFile reads this field to ask
    // questions and show progress.
    this.ui = ui;
    VM_SingleFileLogModel modifiedLogFileModel = new VM_SingleFileLogModel(LogModelType.PRINT_COMPILATION.getModelId(), path);
    // A model that could not prepare its file gives null instead of a parser.
    if(modifiedLogFileModel.hasFailed()) return null;
    return new C4_CustomLogLineParser(modifiedLogFileModel);
  }

  private final class VM_SingleFileLogModel extends SingleModifiableFileLogModel {
    public VM_SingleFileLogModel(String id, Path file) {
      super(id, file);
      // The parser definitions come from the classpath; if the resource is missing, construction
      // stops with an unchecked exception.
      InputStream resourceAsStream = C4_CustomVMLogParserFactory.class.getResourceAsStream("/graphJsons/vm.json");
      if (resourceAsStream == null) {
        throw new RuntimeException("graphJsons/vm.json not found in GCLogAnalyzer jar");
      } else {
        C4_CustomLineParsersSupport.createAndRegisterParsersFromString(id, CommonUtils.inputStreamToString(resourceAsStream));
      }
    }
    
    @Override
    protected Path modifyFile(Path file) {
      // The output goes beside the input when its directory is writable, otherwise into the system
      // temp directory under the same name plus ".xlog".
      Path transformedVMFile = Files.isWritable(file.getParent()) ? Paths.get(file.toAbsolutePath().toString() + ".xlog") : Paths.get(System.getProperty("java.io.tmpdir"), file.getFileName() + ".xlog");
      if (Files.exists(transformedVMFile)) {
        UserInteractionHandler.Response response = ui.confirm("Pre-processed VM log file already exists", "File " + transformedVMFile.getFileName() + " already exists. Do you want to open it ?");
        // YES reuses the old output and CANCEL aborts parser creation. Any other answer overwrites
        // the file.
        switch (response) {
          case YES:
            return transformedVMFile;
          case CANCEL:
            throw new CancellationException();
          default:
            // proceed to reprocess and overwrite existing file
            break;
        }
      }
      boolean success = ui.runTaskAroundProgressDialog(() -> {
        ZingConsoleLog zingConsoleLog = GulpZing.gulpConsole(file.toFile());
        try (PrintWriter printWriter = FileUtils.getWriter(transformedVMFile)) {
          LogTransformer transformer = new LogTransformer();
          // Each output line is prefixed with VM time in seconds to three decimals, e.g. 1234 ms
          // gives "1.234: [line]".
          transformer.process(zingConsoleLog, (vmTime, line) -> String.format("%.3f: [%s]", vmTime.toMilliseconds() / 1000.0, line), printWriter);
        }
      }, "Parsing raw log : " + file.getFileName());
      if (success) {
        return transformedVMFile;
      }
      // A failed or aborted task yields null rather than a partial file path.
      return null;
    }
  }
}
