package de.sydevia.smartdrive.business;

/**
 * Callback interface to set in each reqeust. Class that implement a request
 * have to run the jobs in a thread. Use the handler for the result in the
 * implementation class. The manager should notice nothing from a thread.
 * 
 * 
 */
@Deprecated
public interface AsyncCallback {

	/**
	 * will call before async task starts.
	 */
	@Deprecated
	public void onPreExecute();

	/**
	 * will call while async task executing.
	 * 
	 * @param fileCommand
	 *            special command from a new request
	 */
	@Deprecated
	public void onProgressUpdate(FileCommand fileCommand);

	/**
	 * will call after async task done.
	 * 
	 * @param fileCommand
	 *            that have to run in async task
	 */
	@Deprecated
	public void onPostExecute(FileCommand fileCommand);
}
