package ringtone;

/** The editor, as RingtoneActions reports to it on the main thread. */
public interface EditActivityListener {
    void onEditFinished();

    void onActionFailed();

    /** A new version of the clip was written at path. */
    void onPathChanged(String path);
}
