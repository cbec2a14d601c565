// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

import com.sl.gmsjrt.GmsTabularData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

/**
 * A data source as the host sees it. A subclass declares itself through the five init hooks; the
 * public methods below do what the host does with it: set it up, add connections, attach data
 * objects, update them and run commands.
 */
public abstract class GmsRtViewDs {
	/** For enableUpdateModes: the data source accepts no updates. */
	public static final int NO_UPDATE_MODES = 0;

	private GmsRtViewDsBaseProperties baseProperties = new GmsRtViewDsBaseProperties();
	private GmsRtViewDsControlProperties controlProperties = new GmsRtViewDsControlProperties();
	private GmsRtViewDataObject dataExemplar = new GmsRtViewDataObject();
	private ResourceBundle resourceBundle;
	private GmsRtViewDsAdapter adapter;
	private LinkedHashMap<String, GmsRtViewDsConnInfo> connections = new LinkedHashMap<String, GmsRtViewDsConnInfo>();
	private String defaultConnection;
	private ArrayList<GmsRtViewDataObject> attached = new ArrayList<GmsRtViewDataObject>();
	private HashMap<GmsRtViewDataObject, GmsTabularData> stored = new HashMap<GmsRtViewDataObject, GmsTabularData>();

	protected abstract void initDsBaseProperties(GmsRtViewDsBaseProperties dsProps);

	protected abstract void initDsControlProperties(GmsRtViewDsControlProperties dsControlProps);

	protected abstract void initDataObjectExemplar(GmsRtViewDataObject dataExemplar);

	protected abstract void initConnInfoExemplar(GmsRtViewDsConnInfo connInfoExemplar);

	protected abstract void initDsOptionsExemplar(GmsRtViewDsOptions optionsExemplar);

	/**
	 * Sets the data source up: runs the init hooks, loads the resource bundle, creates the adapter
	 * from its class name and starts it.
	 */
	public void start() throws Exception {
		initDsBaseProperties(baseProperties);
		initDsControlProperties(controlProperties);
		initDataObjectExemplar(dataExemplar);
		initConnInfoExemplar(new GmsRtViewDsConnInfo(null));
		initDsOptionsExemplar(new GmsRtViewDsOptions());
		resourceBundle = ResourceBundle.getBundle(controlProperties.getResourceBundleName());
		adapter = (GmsRtViewDsAdapter) Class.forName(baseProperties.getAdapterClassName()).newInstance();
		adapter.ds = this;
		adapter.initializeData();
		adapter.startData();
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	/** A new data object with the exemplar's fields, all empty. */
	public GmsRtViewDataObject newDataObject() {
		GmsRtViewDataObject dataObject = new GmsRtViewDataObject();
		for (String fieldName : dataExemplar.getFieldNames()) {
			dataObject.addField(fieldName);
		}
		return dataObject;
	}

	/** Keeps the connection only when the adapter's attempt succeeds; the first kept is the default. */
	public ConnectStatus addConnection(GmsRtViewDsConnInfo connInfo) {
		ConnectStatus status = adapter.attemptConnection(connInfo);
		if (status == ConnectStatus.SUCCEEDED) {
			connections.put(connInfo.getName(), connInfo);
			if (defaultConnection == null) defaultConnection = connInfo.getName();
		}
		return status;
	}

	public void attachData(GmsRtViewDataObject dataObject) {
		adapter.validate(dataObject);
		adapter.registerData(dataObject);
		attached.add(dataObject);
	}

	public void updateData() {
		for (GmsRtViewDataObject dataObject : attached) {
			adapter.updateDataObject(dataObject);
		}
	}

	public GmsRtViewDsCommandStatus executeCommand(String commandString) {
		return adapter.executeCommand(new GmsRtViewDsCommand(commandString));
	}

	/** The table last stored for the data object, or null. */
	public GmsTabularData getData(GmsRtViewDataObject dataObject) {
		return stored.get(dataObject);
	}

	public GmsRtViewDsConnInfo getConnInfoFromName(String name) {
		return connections.get(name);
	}

	public String getDefaultConnection() {
		return defaultConnection;
	}

	public Collection<String> getConnInfoNames() {
		return new ArrayList<String>(connections.keySet());
	}

	public void storeData(GmsRtViewDataObject dataObject, GmsTabularData data) {
		stored.put(dataObject, data);
	}
}
