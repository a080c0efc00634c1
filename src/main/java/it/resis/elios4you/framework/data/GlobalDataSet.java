package it.resis.elios4you.framework.data;

/**
 * The application-wide data set (demo mode, communication failure).
 */
public class GlobalDataSet {

	private static final GlobalDataSet instance = new GlobalDataSet();

	private final DataSet dataSet = new DataSet();

	public static GlobalDataSet getInstance() {
		return instance;
	}

	public DataSet getDataSet() {
		return dataSet;
	}
}
