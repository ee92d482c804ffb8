/*
 * Loads the list of trees off the main thread for a loader manager and wraps either the list or
 * the thrown exception in one ErrorableAsyncResult. The last result is kept in a field and handed
 * back at once whenever loading starts again. It is fetched anew only when content changed or
 * nothing is cached yet.
 */
package com.jalbetix.shoebox.viewing;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalbetix.shoebox.communication.TreeClient;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.utils.ErrorableAsyncResult;
import com.jalbetix.shoebox.utils.ExceptionReporter;

import java.util.List;

public class TreeLoader extends AsyncTaskLoader<ErrorableAsyncResult<List<Tree>>> {
	ErrorableAsyncResult<List<Tree>> trees;
	
	public TreeLoader(Context context) {
		super(context);
	}
	
	@Override
	protected void onStartLoading() {
		if (trees != null) {
			deliverResult(trees);
		}
		if (takeContentChanged() || trees == null) {
			forceLoad();
		}
	}
	
	@Override
	public void deliverResult(ErrorableAsyncResult<List<Tree>> trees) {
		this.trees = trees;
		if (isStarted()) {
			super.deliverResult(trees);
		}
	}
	
	@Override
	public ErrorableAsyncResult<List<Tree>> loadInBackground() {
		ErrorableAsyncResult<List<Tree>> result;
		try {
			// Any exception becomes an error result rather than propagating, so the caller always
			// receives a value.
			result = new ErrorableAsyncResult<List<Tree>>(TreeClient.getTrees());
		} catch (Exception e) {
			ExceptionReporter.reportException(e);
			e.printStackTrace();
			result = new ErrorableAsyncResult<List<Tree>>(e);
		}
		return result;
	}
	
}
