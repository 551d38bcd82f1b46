/*
 * Workbench view that shows the shared document-type model as a tree; selecting an entry asks the
 * model to run that entry's action. createPartControl builds the viewer with workbench content and
 * label providers, which reach the model through the registered adapter factory, and then binds
 * the model root as input. Folder icons follow expansion: expanding or collapsing a folder stores
 * its opened flag and redraws it, and the label provider picks the open or closed icon from that
 * flag. Any change reported by the model root refreshes the whole tree, and dispose unregisters
 * the adapter factory.
 */
package ru.telronor.bclient.views;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import ru.telronor.bclient.ApplicationAdapterFactory;
import ru.telronor.bclient.model.DocType;
import ru.telronor.bclient.model.DocTypeFolder;
import ru.telronor.bclient.model.DocTypeModel;
import ru.telronor.bclient.model.DocTypesEntry;
import ru.telronor.bclient.model.DocTypesGroup;
import ru.telronor.bclient.model.IDocTypesListener;

public class DocTypesView extends ViewPart {

	public static final String ID = "ru.telronor.bclient.views.doctypes"; //$NON-NLS-1$

	private DocTypeModel model;

	private TreeViewer treeViewer;
	
	/**
	 * A single factory instance is kept so that dispose unregisters exactly the factory that
	 * createPartControl registered.
	 */
	private IAdapterFactory adapterFactory = new ApplicationAdapterFactory();


	public DocTypesView() {

	}

	public void createPartControl(Composite parent) {
		model = DocTypeModel.getModel();
		treeViewer = new TreeViewer(parent, SWT.BORDER | SWT.V_SCROLL);
		// Assign viewer as the selection provider of the view's site.
		getSite().setSelectionProvider(treeViewer);
		
		// Registered before the providers are set, because the workbench providers get children,
		// labels and images for elements through adapters.
		Platform.getAdapterManager().registerAdapters(adapterFactory, DocType.class);

		treeViewer.setContentProvider(new BaseWorkbenchContentProvider() );
		treeViewer.setLabelProvider(new WorkbenchLabelProvider() {
			 @Override
		        protected ImageDescriptor decorateImage(ImageDescriptor input, Object element) {
				 // A null element gets no image. Folders ignore the incoming descriptor and get
				 // the open or closed folder icon from their opened flag, while other elements
				 // keep the standard decoration.
				 if(element == null)
					 return null;
				 else if(element instanceof DocTypeFolder) {
					 if(((DocTypeFolder)element).isOpened())
						 return AbstractUIPlugin.imageDescriptorFromPlugin("ru.telronor.bclient", "icons/folder-open.png");
					 else
						 return AbstractUIPlugin.imageDescriptorFromPlugin("ru.telronor.bclient", "icons/folder.png");					 	
				 } else
					 return super.decorateImage(input, element);
			 }
		});
		treeViewer.addTreeListener(new ITreeViewerListener() {			

			private void update(Object element, boolean state) {
				if(element != null && (element instanceof DocTypeFolder)) {
					DocTypeFolder folder = (DocTypeFolder)element;
					folder.setOpened(state);
					// Redraws only this element's label so its icon matches the new opened state;
					// the tree structure is not rebuilt.
					treeViewer.update(element, null);
				}					
			}
			
			public void treeCollapsed(TreeExpansionEvent event) {
				update(event.getElement(), false);								
			}

			public void treeExpanded(TreeExpansionEvent event) {
				update(event.getElement(), true);								
			}} );
		treeViewer.setInput(model.getRoot());
		model.getRoot().addDocTypesListener(new IDocTypesListener() {

			public void docTypesChanged(DocTypesGroup parent, DocTypesEntry source) {
				// Refreshes the whole tree, whatever group or entry changed.
				treeViewer.refresh();				
			}} );
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				if(event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
					// Only the first selected element counts, and only DocTypesEntry items trigger
					// an action, so folders and other nodes are ignored.
					if(thisSelection.getFirstElement() instanceof DocTypesEntry)
						model.executeAction((DocTypesEntry)thisSelection.getFirstElement());
				}
			}});
		treeViewer.expandAll();
		initializeToolBar();


	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	/**
	 * It is necessary to remove the adapter factories.
	 */
	public void dispose() {
		// Unregistered before super.dispose so the factory does not outlive the view.
		Platform.getAdapterManager().unregisterAdapters(adapterFactory);
		super.dispose();
	}

	private void initializeToolBar() {
	}

}
