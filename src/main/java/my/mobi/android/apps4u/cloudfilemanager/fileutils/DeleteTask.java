package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import android.os.AsyncTask;

/**
 * A task that deletes files and reports whether it succeeded; Utils.showDeleteFileConfirmation
 * runs it, with no arguments, once the user confirms.
 */
public abstract class DeleteTask extends AsyncTask<Void, Void, Boolean> {
}
