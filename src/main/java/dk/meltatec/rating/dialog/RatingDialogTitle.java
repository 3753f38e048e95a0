/*
 * Joins the two strings with a space and ends them with a question mark; a null part appears as
 * the text null.
 */
package dk.meltatec.rating.dialog;

/**
 * The title of a RatingDialog: a leading phrase followed by the name of the app that is rated.
 */
public class RatingDialogTitle {
    private final String partOne;
    private final String appName;

    public RatingDialogTitle(String partOne, String appName) {
        this.partOne = partOne;
        this.appName = appName;
    }

    /** For example "How do you like" and "Color Negative Viewer" give "How do you like Color Negative Viewer?". */
    public String getText() {
        return partOne + " " + appName + "?";
    }
}
