/*
 * Modal progress dialog that lists time-stamped info and error messages, newest first, in a
 * two-column table. A label above the table shows the latest message. Widgets exist only after
 * create or open has run createDialogArea and the button bar. Until then checkState makes
 * beginProcess, endProcess, info and error throw IllegalStateException. The usual sequence is
 * beginProcess, which clears the list and enables Abort, then any number of info or error calls,
 * then endProcess, which enables Close. The Save button writes the current list to a text file.
 */
package ru.telronor.bclient.common.dialogs;

import com.swtdesigner.ResourceManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.Plugin;
import ru.telronor.bclient.common.SimpleTableLabelProvider;

@Deprecated
public class ProgressDialog extends Dialog {
	private Log log = LogFactory.getLog( ProgressDialog.class );
	
	/**
	 * Each entry stamps its time at construction, which is the moment addMessage runs.
	 */
	private class DialogMessage {
		
		private int messageType;
		private Date time;
		private String message;
		public DialogMessage( int messageType, String message) {
			this.messageType = messageType;
			this.message = message;
			this.time = new Date();
		}
		
		public String getMessage() {
			return message;
		}
		
		public int getMessageType() {
			return messageType;
		}
		
		public Date getTime() {
			return time;
		}
	}
	/**
	 * Integer message kinds; addMessage gives any other value no icon.
	 */
	interface IMessageType {
		public static final int INFO = 0;
		public static final int ERROR = 1;
	}

	/**
	 * Becomes true only at the end of createDialogArea, after the label, table and viewer exist.
	 */
	private boolean dialogInitialized = false;
	/**
	 * Ordered newest first because addMessage inserts at index 0. The same instance is the viewer
	 * input, so changes show after refresh without calling setInput again.
	 */
	private List<DialogMessage> messageList;
	private Table table;
	/**
	 * Custom ids start just above IDialogConstants.CLIENT_ID (1024) to avoid clashing with the
	 * standard button ids.
	 */
	private static final int DETAIL_ID = 1025;
	private static final int SAVE_LOG_ID = 1026;
	private static final String ICONPATH_INFO = "icons/info_tsk.gif";
	private static final String ICONPATH_ERROR = "/icons/error_tsk.gif";
	private CLabel infoLabel;
	private TableViewer tableViewer;
	private DateFormat timeFormat;
	private Button detailButton;
	private Button abortButton;
	private Button closeButton;
	private Button saveLogButton;
	/**
	 * Create the dialog
	 * 
	 * @param parentShell
	 */
	public ProgressDialog(Shell parentShell) {
		super(parentShell);
		// Application-modal, resizable and maximizable, with a close box.
		this.setShellStyle( SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.MAX | SWT.RESIZE );
		
		messageList = new ArrayList<DialogMessage>();
		timeFormat = DateFormat.getTimeInstance();
	}

	/**
	 * Create contents of the dialog
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea( Composite parent ) {
		Composite container = (Composite) super.createDialogArea( parent );
		container.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		
		infoLabel = new CLabel( container, SWT.NONE );
		infoLabel.setImage( ResourceManager.getPluginImage( Plugin.getDefault(), ICONPATH_INFO ) );
		final GridData infoLabelgridData = new GridData( SWT.FILL, SWT.CENTER, true, false );
		infoLabel.setLayoutData( infoLabelgridData );
		
		tableViewer = new TableViewer( container, SWT.BORDER );
		tableViewer.setLabelProvider( new SimpleTableLabelProvider() {
			public String getColumnText(Object element, int columnIndex) {
				DialogMessage msg = (DialogMessage) element;
				switch ( columnIndex ) {
				case 0:
					return timeFormat.format( msg.getTime() );
				case 1:
					return msg.getMessage();
				default:
					return null;
				}
			}
			public Image getColumnImage(Object element, int columnIndex) {
				switch ( columnIndex ) {
				case 0:
					DialogMessage msg = (DialogMessage) element;
					// A kind that is neither INFO nor ERROR falls through to default and gets no
					// image.
					if ( msg.messageType == IMessageType.INFO )
						return ResourceManager.getPluginImage( Plugin.getDefault(), ICONPATH_INFO );
					else if ( msg.messageType == IMessageType.ERROR )
						return ResourceManager.getPluginImage( Plugin.getDefault(), ICONPATH_ERROR );
				default:
					return null;
				}
			}
		} );
		tableViewer.setContentProvider( new ArrayContentProvider() );

		table = tableViewer.getTable();
		table.setLinesVisible( true );
		table.setHeaderVisible( true );
		// The table takes extra vertical space only; its width comes from the two fixed columns,
		// 100 + 276 pixels.
		table.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, true ) );

		final TableColumn colTime = new TableColumn( table, SWT.NONE );
		colTime.setWidth( 100 );
		colTime.setText( "Время" );

		final TableColumn colMessage = new TableColumn( table, SWT.NONE );
		colMessage.setWidth( 276 );
		colMessage.setText( "Сообщение" );

		// The live list is bound, not a copy, so later additions only need a refresh.
		tableViewer.setInput( messageList );

		dialogInitialized = true;

		return container;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Detail starts disabled, and Close stays disabled until endProcess re-enables it.
		saveLogButton = createButton( parent, SAVE_LOG_ID, "Сохранить журнал", false );

		detailButton = createButton( parent, DETAIL_ID, "Подробно ...", false );
		detailButton.setEnabled( false );
		
		abortButton = createButton( parent, IDialogConstants.ABORT_ID, "Прервать", false );
		closeButton = createButton( parent, IDialogConstants.CLOSE_ID, "Закрыть", false );
		closeButton.setEnabled( false );
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Only Save and Close are handled; any other id, including Abort and Detail, is ignored
		// here.
		if ( buttonId == SAVE_LOG_ID ) {
			FileDialog dialog = new FileDialog( this.getShell(), SWT.SAVE );
			DateFormat dtFmt = new SimpleDateFormat( "yyyyMMdd" );
			Date dt = new Date();
			// The suggested name is the word for "log" followed by today's eight-digit yyyyMMdd
			// date and .txt.
			dialog.setFileName( "Журнал" + dtFmt.format( dt ) + ".txt" );
			dialog.setFilterExtensions( new String[] { "*.txt" } );
			dialog.setFilterNames( new String[] { "Текстовые файлы" } );
			
			String fn = dialog.open();
			// Null means the user cancelled the file dialog, so nothing is written.
			if ( fn == null )
				return;
			try {
				// The false flag overwrites an existing file rather than appending.
				FileWriter fw = new FileWriter( fn, false );
				try {
					BufferedWriter bw = new BufferedWriter( fw );
					try {
						bw.write( ">>Начало отчета:" );
						bw.write( IConst.CRLF );
						bw.write( IConst.CRLF );
						// ISO-style timestamp with milliseconds and a numeric zone offset, for
						// example 2 s past 10:15 at UTC+3 ends with "10:15:02.000+0300".
						DateFormat tmFmt = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
						for ( DialogMessage msg : messageList ) {
							bw.write( tmFmt.format( msg.getTime() ) );
							bw.write( " [" );
							// Any kind other than INFO is written as E.
							if ( msg.getMessageType() == IMessageType.INFO )
								bw.write( 'I' ); 
							else
								bw.write( 'E' );
							bw.write( "] " );
							bw.write( msg.getMessage() );
							bw.write( IConst.CRLF );
						}
						bw.write( IConst.CRLF );
						bw.write( "<<Конец отчета" );
						bw.flush();
					} finally { 
						bw.close();
					}
				} finally {
					fw.close();
				}
			} catch ( IOException e ) {
				// A write failure is reported through ExceptionHandler, and the dialog stays open.
				ExceptionHandler.handleException( e );
			}

		} else
			if ( buttonId == IDialogConstants.CLOSE_ID ) {
				close();
		} 
	}

	/**
	 * Return the initial size of the dialog
	 * 
	 * @return the initial size of the dialog
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, width 515 by height 294.
		return new Point( 515, 294 );
	}
	@Override
	protected void configureShell( Shell newShell ) {
		super.configureShell( newShell );
		newShell.setText( "Идет обработка" );
	}
	
	private void checkState() throws IllegalStateException {
		// Guards every method that touches widgets created in createDialogArea.
		if ( ! dialogInitialized ) throw new IllegalStateException( "Диалог не инициализирован." );
	}
	
	public void beginProcess() throws IllegalStateException {
		checkState();
		closeButton.setEnabled( false );
		abortButton.setEnabled( true );
		
		// Only the backing list is cleared; the table shows the change at the next refresh in
		// addMessage.
		messageList.clear();
	}
	
	public void endProcess() throws IllegalStateException {
		checkState();
		closeButton.setEnabled( true );
		abortButton.setEnabled( false );
	}
	
	/**
	 * Updates the summary label, prepends an entry and redraws immediately; it must run on the UI
	 * thread because it touches widgets.
	 */
	protected void addMessage( final String message, final int messageType ) throws IllegalStateException {
		checkState();
		infoLabel.setText( message );
		if ( messageType == IMessageType.INFO )
			infoLabel.setImage( ResourceManager.getPluginImage( Plugin.getDefault(), ICONPATH_INFO ) );
		else if ( messageType == IMessageType.ERROR )
			infoLabel.setImage( ResourceManager.getPluginImage( Plugin.getDefault(), ICONPATH_ERROR ) );
		else
			infoLabel.setImage( null );

		DialogMessage dm = new DialogMessage( messageType, message );
		messageList.add( 0, dm );
		// The false flag re-reads the list for added rows without recomputing labels of existing
		// rows, which never change.
		tableViewer.refresh( false );
		// Forces pending paints now, so progress stays visible even while the caller keeps the UI
		// thread busy without returning to the event loop.
		getShell().getDisplay().update();
	}
	
	/**
	 * Shows the message with the info icon and also writes it to the log at info level.
	 */
	public void info( String message ) throws IllegalStateException {
		addMessage( message, IMessageType.INFO );
		log.info( message );
	}
	
	/**
	 * Shows the message with the error icon and also writes it to the log at error level.
	 */
	public void error( String message ) throws IllegalStateException {
		addMessage( message, IMessageType.ERROR );
		log.error( message );
	}
}
