package app.score;

/** Hears about edits made in an automation lane view. */
public interface AutomationListener {
}
