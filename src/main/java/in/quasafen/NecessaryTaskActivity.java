package in.quasafen;

/**
 * Implemented by every activity that runs {@link NecessaryTaskMixin} (or
 * {@link LocationNecessaryTaskMixin}); the mixin calls back into it.
 */
public interface NecessaryTaskActivity {

	/**
	 * Called by the mixin's GCM receiver once the registration result is in.
	 */
	public void onProceed();

	/**
	 * Asks the mixin to listen for the sync-finished broadcast.
	 */
	public void initSyncObserverHandler();

	/**
	 * Stops listening for the sync-finished broadcast.
	 */
	public void removeSyncStatusObserverHandler();

	/**
	 * Called by the mixin with false when a sync has finished.
	 */
	public void onSyncStatusChanged(boolean isSyncDone);

	/**
	 * Called once the XMPP service is bound; the mixin's xmppConnectionService is set by then.
	 */
	public void onBackendServiceConnected();
}
