// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

/**
 * A data source's control properties. The stand-in host uses only the resource bundle's name; the
 * rest steer the real host's dialogs and update modes, which the stand-in doesn't have.
 */
public class GmsRtViewDsControlProperties {
	private String resourceBundleName;

	public void setRowFilteringEnabled(boolean enabled) {
	}

	public void setColumnFilteringEnabled(boolean enabled) {
	}

	public void enableUpdateModes(int modes) {
	}

	public void setCommandsEnabled(boolean enabled) {
	}

	public void setOptionTabClassName(String className) {
	}

	public void setAttachDataDialogClassName(String className) {
	}

	public void setCommandDialogClassName(String className) {
	}

	public void setResourceBundleName(String resourceBundleName) {
		this.resourceBundleName = resourceBundleName;
	}

	public String getResourceBundleName() {
		return resourceBundleName;
	}
}
