package com.lorrerel.fahd_arif2020;

import android.os.AsyncTask;

/**
 * Base of the track-info loaders. A loader calls its callback only from onPostExecute, on the
 * main thread, and never after cancel(true): AsyncTask then runs onCancelled instead.
 */
abstract class InfoLoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
