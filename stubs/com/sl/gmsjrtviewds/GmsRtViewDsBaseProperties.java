// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

/**
 * A data source's base properties. Of these the stand-in host uses only the adapter's class name;
 * the key, description and option file serve the real host's menus and files.
 */
public class GmsRtViewDsBaseProperties {
	private String adapterClassName;

	public void setDsKey(String dsKey) {
	}

	public void setAdapterClassName(String adapterClassName) {
		this.adapterClassName = adapterClassName;
	}

	public String getAdapterClassName() {
		return adapterClassName;
	}

	public void setDsDescription(String description) {
	}

	public void setOptionFileName(String fileName) {
	}
}
