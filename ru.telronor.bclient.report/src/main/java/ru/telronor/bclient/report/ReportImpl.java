/*
 * Loads a compiled .jasper file from the bundle's reports folder and fills it with the given
 * objects as bean data plus the parameters. The filled report then opens in a viewer window. Every
 * failure, including the missing-report exception thrown inside the try, is rethrown wrapped in a
 * ReportException with the catch block's message.
 */
package ru.telronor.bclient.report;

import com.jasperassistant.designer.viewer.ViewerApp;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

class ReportImpl implements IReport {
	public void prepareDocsForPrintAndPreview(String jrxmlName, Collection<Object> printObjectCollection, Map parameters) throws ReportException{
		try {
			// An empty collection returns without loading or showing anything; a null collection
			// throws, which ends up wrapped as a ReportException.
			if (printObjectCollection.size() == 0) return;
			// the first object's class names the document type in the error message
			Object first = printObjectCollection.iterator().next();
			InputStream is = FileLocator.openStream(Activator.getDefault().getBundle(), new Path("reports/" + jrxmlName+".jasper"), false);
			if (is == null) {
				throw new ReportException("Нет возможности напечатать данный вид документа (" + first.getClass().getName() + ")",null);
			}
			JasperPrint jasperPrint;
			try {
				jasperPrint = JasperFillManager.fillReport(is, parameters, new JRBeanCollectionDataSource(printObjectCollection));
			} finally {
				// Closed right after filling, whether filling succeeds or throws.
				is.close();
			}
			ViewerApp viewer = new ViewerApp();
			viewer.getReportViewer().setDocument(jasperPrint);
			viewer.open();
		}
		catch (Exception e) {
			throw new ReportException("Ошибка при печати документа", e);
		}
	}	
}
