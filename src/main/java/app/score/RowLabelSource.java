package app.score;

/** Gives the rows of a note editor their labels (drum names or pitch numbers). */
public interface RowLabelSource {
}
