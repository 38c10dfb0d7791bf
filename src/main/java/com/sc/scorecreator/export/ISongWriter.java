/*
 * Exporter interface with a write step that produces output and a close step.
 */
package com.sc.scorecreator.export;

public interface ISongWriter{
	void write();
	void close();
}
