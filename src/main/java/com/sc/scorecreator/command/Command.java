/*
 * Abstract base for undoable edits: subclasses implement execute, undo and redo, and may hold a
 * renderer to redraw the score and a result map that callers read back through its getter.
 */
package com.sc.scorecreator.command;

import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.Map;

public abstract class Command {

    protected SongRenderer renderer;

    /**
     * Both constructors leave this null; only setCommandResult fills it.
     */
    protected Map<String, Object> commandResult;

    public Command() {
    }

    public Command(SongRenderer renderer) {
        this.renderer = renderer;
    }

    public abstract void execute();

    public abstract void undo();

    public abstract void redo();

    public SongRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(SongRenderer renderer) {
        this.renderer = renderer;
    }

    public Map<String, Object> getCommandResult() {
        return commandResult;
    }

    public void setCommandResult(Map<String, Object> commandResult) {
        this.commandResult = commandResult;
    }
}
