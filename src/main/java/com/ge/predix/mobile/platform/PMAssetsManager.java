/*
 * Declares a file-presence check and asset copy and removal operations that report their outcome
 * through AssetsCallback as a success flag and an optional IOException.
 */
package com.ge.predix.mobile.platform;

import java.io.IOException;

/**
 * PMAssetsManager is used to copy and remove assets.
 */
public interface PMAssetsManager {
	
	public interface AssetsCallback  {
		
		public void onComplete(boolean success, IOException exception);
	}

	public boolean isFilePresent(String path);
	
	public void copyAssets(String assetPath, String destinationPath, AssetsCallback callback);

	public void removeAssets(String assetPath, AssetsCallback callback);
	
}
