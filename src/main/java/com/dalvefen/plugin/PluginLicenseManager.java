/*
 * Contract for a plugin's license handler: report its feature and busy state, check out and check
 * in.
 */
package com.dalvefen.plugin;

import com.scigress.install.License;

public interface PluginLicenseManager {
	public License.Feature getFeature();

	@Override
	public String toString();

	public boolean isBusy() throws PluginLicenseException;

	public void checkout() throws PluginLicenseException;

	public void checkin();
}
