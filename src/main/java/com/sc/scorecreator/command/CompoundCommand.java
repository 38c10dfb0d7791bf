/*
 * Groups several commands into one undoable step. Children run in list order and are undone in
 * reverse, and the score is then rendered once if a renderer is set.
 */
package com.sc.scorecreator.command;

import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.List;

public class CompoundCommand extends Command {

    /**
     * Must be set through setChildCommands before execute or undo, because neither constructor
     * creates the list.
     */
    protected List<Command> childCommands;

    public CompoundCommand() {
    }

    public CompoundCommand(SongRenderer renderer) {
        super(renderer);
    }

    public List<Command> getChildCommands() {
        return childCommands;
    }

    public void setChildCommands(List<Command> childCommands) {
        this.childCommands = childCommands;
    }

    @Override
    public void execute() {
        for (Command command : childCommands) {
            command.execute();
        }

        if (renderer != null) {
            renderer.render();
        }

    }

    @Override
    public void undo() {
        // Reverse order unwinds the changes in layers: children A then B are undone as B then A.
        for (int i = childCommands.size() - 1; i >= 0; i--) {
            childCommands.get(i).undo();
        }

        if (renderer != null) {
            renderer.render();
        }

    }

    @Override
    public void redo() {
        execute();
    }
}
