/*
 * Runs its child commands as one compound step and redraws the score through the renderer after
 * execute and after undo, skipping the redraw when no renderer was given.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.CompoundCommand;
import com.sc.scorecreator.render.helper.SongRenderer;

public class MeasureInfoEditingCommand extends CompoundCommand {

    public MeasureInfoEditingCommand(SongRenderer renderer) {
        super(renderer);
    }

    @Override
    public void execute() {
        super.execute();
        if (renderer != null) {
            renderer.render();
        }
    }

    @Override
    public void undo() {
        super.undo();
        if (renderer != null) {
            renderer.render();
        }
    }
}
