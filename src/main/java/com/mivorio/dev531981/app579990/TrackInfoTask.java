package com.mivorio.dev531981.app579990;

import android.os.AsyncTask;

/*
 * Base of the tasks behind the "Track info" dialog: the stream-status task (MetadataTask)
 * and the tag tasks (AssetInfoTask, HtmlInfoTask). A station keeps the running one in its
 * trackInfoTask field and cancels it when the progress dialog is cancelled or the station is
 * destroyed. Results are handed on in onPostExecute, on the UI thread, so a cancelled task
 * hands on nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
