/*
 * Describes one C4 GC log made of one or more files, handing name, size, stream and path queries
 * to C4_LogFilesSupport over a fixed file list. The log UID is not derived here; it stays null
 * until setLogUID is called, which the parser does on teardown.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogModelType;
import com.lanmeno.log.parser.impl.c4.utils.C4_LogFilesSupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class C4_LogModel extends LogModel {

	private final List<C4_LogFilesSupport.C4_GCLogFile> logFiles;

	private String logUID;

	C4_LogModel(final List<C4_LogFilesSupport.C4_GCLogFile> logFiles) {
		super(LogModelType.C4.getModelId());
		// Collections.unmodifiableList is a read-only view, so callers cannot change the list
		// through this model, but later changes to the passed list still show through.
		this.logFiles = Collections.unmodifiableList(logFiles);
	}

	@Override
	protected String calculateLogName() {
		return C4_LogFilesSupport.getGCLogName(logFiles);
	}

	@Override
	protected long calculateLogSize() throws IOException {
		return C4_LogFilesSupport.getSize(logFiles);
	}

	@Override
	public InputStream newInputStream() throws IOException {
		return C4_LogFilesSupport.newInputStream(logFiles);
	}

	@Override
	public List<Path> getPaths() {
		// Builds a new list on every call, in the same order as the files.
		return logFiles.stream().map(C4_LogFilesSupport.C4_GCLogFile::getPath).collect(Collectors.toList());
	}

	public List<C4_LogFilesSupport.C4_GCLogFile> getGCLogFiles() {
		return logFiles;
	}

	@Override
	public String getLogUID() {
		// Null until setLogUID has been called.
		return logUID;
	}

	public void setLogUID(String logUID) {
		this.logUID = logUID;
	}

}
