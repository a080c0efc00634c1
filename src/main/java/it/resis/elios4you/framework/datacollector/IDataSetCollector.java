/*
 * Gives access to the data set that a collector fills.
 */
package it.resis.elios4you.framework.datacollector;

import it.resis.elios4you.framework.data.DataSet;

public interface IDataSetCollector {
	DataSet getDataSet();
}
