/*
 * Describes the InfluxDB data source to the GmsRtViewDs base class by filling in the objects
 * handed to its init hooks: the source key, adapter class, description and options file, the
 * controls that are turned on, the three fields that make up a data request, and the Host and Port
 * fields of a connection. The hooks only set properties and keep no state of their own.
 */
package com.sl.influxdb;

import com.sl.gmsjrtviewds.GmsRtViewDataObject;
import com.sl.gmsjrtviewds.GmsRtViewDs;
import com.sl.gmsjrtviewds.GmsRtViewDsBaseProperties;
import com.sl.gmsjrtviewds.GmsRtViewDsConnInfo;
import com.sl.gmsjrtviewds.GmsRtViewDsControlProperties;
import com.sl.gmsjrtviewds.GmsRtViewDsOptions;

/*******************************************************************************
* RtvInfluxDBDs
******************************************************************************/
public class RtvInfluxDBDs extends GmsRtViewDs {
  /**
   * Field names shared by initDataObjectExemplar, where each is added as a field and then listed
   * as a data key column field.
   */
  static final String DATAKEY_CONN  = "Connection";
  static final String DATAKEY_DB    = "Database";
  static final String DATAKEY_QUERY = "Query";

/*******************************************************************************
* initDsBaseProperties
******************************************************************************/
protected void initDsBaseProperties(GmsRtViewDsBaseProperties dsProps)
{
  dsProps.setDsKey("influxdb");
  // Given as a string, so the compiler does not check it; moving or renaming the adapter class
  // needs this name changed too.
  dsProps.setAdapterClassName("com.sl.influxdb.RtvInfluxDBDsAdapter");
  dsProps.setDsDescription("InfluxDB Datasource");
  dsProps.setOptionFileName("INFLUXDBOPTIONS.ini");

  System.out.println("INFLUXDB initDsBaseProperties()");
}

/*******************************************************************************
* initDsControlProperties
******************************************************************************/
protected void initDsControlProperties(GmsRtViewDsControlProperties dsControlProps)
{
  dsControlProps.setRowFilteringEnabled(false);
  dsControlProps.setColumnFilteringEnabled(true);
  dsControlProps.enableUpdateModes (GmsRtViewDs.NO_UPDATE_MODES);
  dsControlProps.setCommandsEnabled (true);
  dsControlProps.setOptionTabClassName (null);
  dsControlProps.setAttachDataDialogClassName (null);
  dsControlProps.setCommandDialogClassName (null);
  dsControlProps.setResourceBundleName ("com.sl.influxdb.influxdb");
}

/*******************************************************************************
* initDataObjectExemplar
******************************************************************************/
protected void initDataObjectExemplar(GmsRtViewDataObject dataExemplar)
{
  dataExemplar.addField(RtvInfluxDBDs.DATAKEY_CONN);
  dataExemplar.addField(RtvInfluxDBDs.DATAKEY_DB);
  // Only the query field gets the __textarea editor; the other two are added with no editor name.
  dataExemplar.addField(RtvInfluxDBDs.DATAKEY_QUERY, "__textarea");
  // All three fields, in this order, form the data key.
  dataExemplar.setDataKeyColumnFields(new String[]{DATAKEY_CONN, DATAKEY_DB, DATAKEY_QUERY});
}

/*******************************************************************************
* initConnInfoExemplar
******************************************************************************/
protected void initConnInfoExemplar(GmsRtViewDsConnInfo connInfoExemplar)
{
  // Host and Port are both plain text fields, with no default value given here.
  connInfoExemplar.addField("Host", "__textfield");
  connInfoExemplar.addField("Port", "__textfield");
}

/*******************************************************************************
* initDsOptionsExemplar
******************************************************************************/
protected void initDsOptionsExemplar(GmsRtViewDsOptions optionsExemplar)
{
}
}
