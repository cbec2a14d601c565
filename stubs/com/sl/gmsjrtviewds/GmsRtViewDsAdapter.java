// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

/** The base of a data source's adapter, which GmsRtViewDs creates by class name and drives. */
public abstract class GmsRtViewDsAdapter {
	/** The data source that created this adapter. */
	protected GmsRtViewDs ds;

	protected abstract void initializeData();

	protected abstract void startData();

	protected abstract ConnectStatus attemptConnection(GmsRtViewDsConnInfo connInfo);

	/** Nothing to release in the stand-in host; adapters call it from their own closeConnection. */
	protected void closeConnection(GmsRtViewDsConnInfo connInfo) {
	}

	protected abstract void registerData(GmsRtViewDataObject dataObject);

	protected abstract void unregisterData(GmsRtViewDataObject dataObject);

	protected abstract void updateDataObject(GmsRtViewDataObject dataObject);

	protected abstract void terminateData();

	protected abstract void validate(GmsRtViewDataObject dataObject);

	protected abstract GmsRtViewDsCommandStatus executeCommand(GmsRtViewDsCommand command);
}
