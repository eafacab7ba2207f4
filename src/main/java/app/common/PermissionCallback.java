package app.common;

/**
 * Result of a runtime permission request.
 */
public interface PermissionCallback
{
	/**
	 * Runs at once in requestPermissions when everything is already granted.
	 */
	void onGranted();

	void onRejected();
}
