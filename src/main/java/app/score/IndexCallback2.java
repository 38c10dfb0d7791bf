package app.score;

/** Gets the index of the entry picked in a choice menu. */
public interface IndexCallback2 {
    void accept(int index);
}
