package app.telvenix.ui;

import app.ui.AuthorCollection;
import app.ui.BasePanel;
import app.ui.BaseTableModel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.ContentEditPanel;
import app.ui.RowSorter;
import app.model.Author;
import app.model.QuestionBank;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * A panel that allows the user to modify the users information.
 */

public class AuthorPanel extends BasePanel
implements ActionListener, ListSelectionListener
{

	// UI Components
	JTable authorTable;
	JButton addButton;
	JButton removeButton;
	AuthorTableModel tableModel;
	RowSorter sortedModel;

	// This is the data...
	AuthorCollection authors; // This is the true location/container object of all
	// the authors.
	QuestionBank bankManager;

	HashMap authorMap; // This is a map of id > Author
	ArrayList authorList; // The is a list of all authors
	Comparator authorComparator; // For sorting the list above.

	JScrollPane scrollPane;
	ContentEditPanel infoPane; // displays the other information related to the
	// author
	int selectedRow = -1; // For use by the valueChange...
	/**
	 * While true, refreshDetails returns at once. This stops selection events raised while an add
	 * or remove rebuilds authorList from saving or prompting against rows of the changing list.
	 */
	boolean updatingSelection = false;

	public AuthorPanel( QuestionBank bm )
	{
		tableModel = new AuthorTableModel();
		sortedModel = new RowSorter( tableModel );
		authorTable = ComponentFactory.createTable( sortedModel );
		sortedModel.attachHeader( authorTable.getTableHeader() );
		infoPane = new ContentEditPanel("Other Information", true);
		infoPane.setContent(null, "", false, false);

		// Orders by name with String.compareTo, so the order is case-sensitive and a null name
		// throws.
		authorComparator = new Comparator()
		{

			@Override
			public int compare( Object arg0, Object arg1 )
			{
				return ((Author) arg0).getName().compareTo(
						((Author) arg1).getName() );
			}
		};

		scrollPane = new JScrollPane( authorTable );
		scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
		scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		addButton = ComponentFactory.createButton( "Add New" );
		addButton.setMnemonic( KeyEvent.VK_A );
		addButton.setToolTipText( "Add a new Author" );
		removeButton = ComponentFactory.createButton( "Remove" );
		removeButton.setMnemonic( KeyEvent.VK_R );
		removeButton.setToolTipText( "Remove selected Author" );

		addButton.addActionListener( this );
		removeButton.addActionListener( this );

		authorTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		authorTable.setColumnSelectionAllowed( false );
		authorTable.getSelectionModel().addListSelectionListener( this );
		buildLayout();
		// Must run last. update() sorts with authorComparator and fires events on tableModel, so
		// both must already exist.
		assignBankManager( bm );

	}

	/**
	 * Causes this panel to listen to changes to the given banks author
	 * collection.
	 */
	public void assignBankManager( QuestionBank bm )
	{
		// Remove current manager if any.
		if ( this.bankManager != null )
		{
			// Detach from the old collection first, or its changes would keep rebuilding this
			// panel's list.
			authors.deleteObserver( this ); // Stop listening to the old collection.
		}

		this.bankManager = bm;
		authors = bankManager.getAuthors();
		authors.addObserver( this );
		// Loads the current authors now. Observers only hear about later changes.
		update( authors, null );
	}

	private void buildLayout()
	{
		setLayout( new GridBagLayout() );

		GridBagConstraints con = ComponentFactory.createConstraints( 0, 0, 1,
				1, 0, 0, GridBagConstraints.NONE );
		con.anchor = GridBagConstraints.WEST;
		add( ComponentFactory.createLabel( "Authors" ), con );

		con = ComponentFactory.createConstraints( 0, 1, 2, 1, 1, 1,
				GridBagConstraints.BOTH );
		add( scrollPane, con );
		scrollPane.setPreferredSize( new Dimension( 400, 100 ) );

		con = ComponentFactory.createConstraints( 0, 2, 2, 1, 1, 1,
				GridBagConstraints.BOTH );
		add( infoPane, con );
		infoPane.setPreferredSize( new Dimension( 400, 100 ) );

		con = ComponentFactory.createConstraints( 0, 3, 1, 1, 0, 1,
				GridBagConstraints.NONE );
		add( addButton, con );

		con = ComponentFactory.createConstraints( 1, 3, 1, 1, 0, 1,
				GridBagConstraints.NONE );
		add( removeButton, con );

		// With auto-resize off, the Name column keeps its 300 px width and the scroll pane scrolls
		// horizontally.
		authorTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
		TableColumn col = authorTable.getColumnModel().getColumn( 0 );
		// The ID column stays between 30 and 40 px.
		col.setMinWidth( 30 );
		col.setMaxWidth( 40 );
		col.setPreferredWidth( 30 );
		authorTable.getColumnModel().getColumn( 1 ).setPreferredWidth( 300 );
	}

	@Override
	public void valueChanged( ListSelectionEvent e )
	{
		int[] rows = authorTable.getSelectedRows();
		// Intermediate drag events are ignored. Only settled selections save or show details.
		if ( e.getValueIsAdjusting() == false && rows.length == 1 )
		{
			int row = authorTable.getSelectedRow();
			if ( row != selectedRow )
			{
				// send out any changes we need to make
				// but only do it if the selected row is not out of bounds
				if ( selectedRow < authorList.size() )
				{
					// if previous is out of bounds and curr is not
					if ( selectedRow == -1 && row != -1 )
					{
						refreshDetails( -1, sortedModel.toModelIndex( row ) );
					}
					// else curr is -1
					else if ( row == -1 )
					{
						refreshDetails( sortedModel.toModelIndex( selectedRow ),
								-1 );
					}
					// else both are valid
					else
					{
						refreshDetails( sortedModel.toModelIndex( selectedRow ),
								sortedModel.toModelIndex( row ) );
					}
				}
				else
				{
					infoPane.setContent(null, "",
							false, false);
				}
			}
			// Recorded after refreshDetails, so the next change knows whose edits to save.
			selectedRow = row;
		}
		else if ( e.getValueIsAdjusting() == false && rows.length == 0 )
		{
			int row = -1;
			if ( row != selectedRow )
			{
				// send out any changes we need to make
				// but only do it if the selected row is not out of bounds
				if ( selectedRow < authorList.size() )
				{
					// if previous is out of bounds and curr is out of bounds
					if ( selectedRow == -1 )
					{
						refreshDetails( -1, -1 );
					}
					// else previous is in bounds and curr is out of bounds
					else
					{
						refreshDetails( sortedModel.toModelIndex( selectedRow ),
								-1 );
					}
				}
				else
				{
					infoPane.setContent(null, "",
							false, false);
				}
			}
			selectedRow = row;
		}
		else if ( rows.length > 1 )
		{
			infoPane.setContent(null, "", false,
					false);
		}
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{

		if ( e.getSource() == addButton )
		{
			String name = JOptionPane.showInputDialog( this,
					"Please enter the new Author name", "Add New User",
					JOptionPane.ERROR_MESSAGE );

			String password = JOptionPane
					.showInputDialog( this, "Please enter the password",
							"Add New User", JOptionPane.ERROR_MESSAGE );

			// Both prompts are always shown. A cancelled or blank name or password adds nothing.
			if ( ( name != null ) && ( name.trim().length() > 0 ) )
			{
				if ( ( password != null ) && ( password.trim().length() > 0 ) )
				{
					Author newAuthor = bankManager.createNewAuthor(
							name.trim(), password.trim() );
					// Find the selected row
					int row = authorTable.getSelectedRow( );
					Author selAuthor = null;

					if ( row != -1 )
						selAuthor = (Author) authorList.get( sortedModel
								.toModelIndex( row ) );

					// Set before addNewAuthor so selection events during the rebuild are ignored.
					// It is cleared on both outcomes.
					updatingSelection = true;

					// A false result is reported as a lack of rights.
					if ( bankManager.addNewAuthor( newAuthor ) )
					{

						updatingSelection = false;

						int selAuthorRow = -1;
						if ( selAuthor != null )
						{
							// Looked up by object because the sorted rebuild may have moved the
							// author. If the author is missing, indexOf gives -1 and
							// refreshDetails(-1, -1) does nothing.
							selAuthorRow = authorList.indexOf( selAuthor );
						}

						if ( selAuthor != null )
							refreshDetails( selAuthorRow, -1 );
					}
					else
					{
						updatingSelection = false;
						//Author doesn't have rights
						JOptionPane
								.showMessageDialog(
										this,
										"You do not have rights to add a new User",
										"ETS Authentication",
										JOptionPane.ERROR_MESSAGE );
					}

				}
			}

		}
		else if ( e.getSource() == removeButton )
		{
			// Remove button
			if ( JOptionPane
					.showConfirmDialog(
							this,
							"Are you sure you want to remove this Author?\r\n(Questions associated with this section will not be removed.)",
							"Remove Author", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
			{

				// Selected rows are turned into Author objects before any removal, so the loop
				// does not depend on row indices.
				Set auths = getSelectedAuthors();
				updatingSelection = true;
				Iterator itr = auths.iterator();
				Author auth;
				while ( itr.hasNext() )
				{
					auth = (Author) itr.next();
					// One refused removal does not stop the rest.
					if ( bankManager.removeAuthor( auth ) == false )
					{
						JOptionPane.showMessageDialog(this, "Can't remove administrator.", "Remove Author", JOptionPane.ERROR_MESSAGE);
					}
				}

				updatingSelection = false;
			}
		}
	}

	/**
	 * Both arguments are model rows into authorList, and -1 means none. Edits in the details pane
	 * belong to oldRow. If its stored info was empty they are saved without asking; otherwise the
	 * user is asked first. Values are trimmed before comparing, so whitespace-only changes are
	 * ignored.
	 */
	private void refreshDetails( int oldRow, int newRow )
	{
		if ( updatingSelection )
			return;
		// Are we switching from an undefined row
		if ( oldRow == -1 )
		{
			// the new value may be well define or not
			if ( newRow != -1 )
			{
				Author auth = (Author) authorList.get( newRow );

				String info = auth.getOtherinfo() == null ? "" : auth
						.getOtherinfo();

				infoPane
						.setContent(null, info, false,
								( info.length()==0 ) );
			}
		}
		else
		{
			// the new value may be well define or not
			if ( newRow != -1 )
			{
				//One row selected..
				//Copy the existing text, they might want to delete or modify this.
				String currInfo = infoPane.getContent();
				
				if ( currInfo == null )
				{
					currInfo = "";
				}
				else
				{
					currInfo = currInfo.trim();
				}

				// Drops the same "* " marker that getValueAt puts before administrator names.
				if ( currInfo.startsWith( "* " ) )
				{
					currInfo = currInfo.substring( 2 );
				}

				Author auth = (Author) authorList.get( oldRow );

				String oldInfo = auth.getOtherinfo();

				if ( oldInfo == null )
				{
					oldInfo = "";
				}
				else
				{
					oldInfo = oldInfo.trim();
				}

				if (currInfo.length()!=0 || oldInfo.length()!=0)
				{
					if ( currInfo.equals( oldInfo ) == false )
					{
						if ( oldInfo.length() != 0 )
						{
							if ( JOptionPane.showConfirmDialog( this,
									"You have changed author details for "
											+ auth.getName() + ".\r\nDo you want to save?", "Author Details",
									JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
							{
								auth.setOtherinfo( currInfo );
								bankManager.setChanged( true );
							}
						}
						else
						{
							auth.setOtherinfo( currInfo );
							bankManager.setChanged( true );
						}
					}
				}
				// Now show the new row details
				auth = (Author) authorList.get( newRow );
				String info = auth.getOtherinfo() == null ? "" : auth
						.getOtherinfo();

				infoPane
						.setContent(null, info, false,
								( info.length()==0 ) );
			}
			// Here new row is -1
			else
			{

				// Get the stored info from the list and compare it with the user
				// text.

				String currInfo = infoPane.getContent();
				if ( currInfo == null )
				{
					currInfo = "";
				}
				else
				{
					currInfo = currInfo.trim();
				}

				Author auth = (Author) authorList.get( oldRow );

				String oldInfo = auth.getOtherinfo();

				if ( oldInfo == null )
				{
					oldInfo = "";
				}
				else
				{
					oldInfo = oldInfo.trim();
				}

				if (currInfo.length()!=0 || oldInfo.length()!=0)
				{
					if ( currInfo.equals( oldInfo ) == false )
					{
						if ( oldInfo.length() != 0 )
						{
							if ( JOptionPane.showConfirmDialog( this,
									"You have changed Author Information for "
											+ auth.getName() + ".\r\nDo you want to save?", "Section Details",
									JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
							{
								auth.setOtherinfo( currInfo );
								bankManager.setChanged( true );
							}
						}
						else
						{
							auth.setOtherinfo( currInfo );
							bankManager.setChanged( true );
						}
					}
				}

				// Clear the details
				infoPane
						.setContent(null, "", false,
								true );
			}
		}
	}

	// ------------------------------ Observer method

	@Override
	public void update( Observable o, Object arg )
	{
		// Rebuilds the name-sorted list from the map on every change. An index into authorList is
		// a model row. View rows must go through sortedModel.toModelIndex before indexing it.
		authorMap = (HashMap) authors.getItem();
		authorList = new ArrayList( authorMap.values() );
		Collections.sort( authorList, authorComparator );
		updatingSelection = true; tableModel.fireTableDataChanged(); updatingSelection = false;
	}

	private class AuthorTableModel extends BaseTableModel
	{

		String[] columnNames =
		{
				"ID", "Name"
		};

		public AuthorTableModel()
		{

		}

		@Override
		public String getColumnName( int columnIndex )
		{
			return columnNames[columnIndex];
		}

		@Override
		public int getRowCount()
		{
			// Zero rows until update() has loaded the map.
			if ( authorMap == null ) return 0;
			return authorMap.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public Object getValueAt( int row, int col )
		{
			Author auth = (Author) authorList.get( row );
			if ( col == 0 )
			{
				return "" + auth.getId();
			}
			else
			{
				if ( auth.isAdmin() )
				{
					return "* " + auth.getName();
				}
				return auth.getName();
			}

		}

		@Override
		public boolean isCellEditable( int row, int col )
		{
			// We can only modify the author name
			if ( col == 1 ) { return true; }
			return false;
		}

		@Override
		public void setValueAt( Object aValue, int row, int col )
		{
			// First snag the item
			Author auth = (Author) authorList.get( row );
			
			//Check if the user really has rights to do this
			if (bankManager.loggedinuser!=null &&
					(auth.getId() == bankManager.loggedinuser.getId() || bankManager.loggedinuser.isAdmin()) )
			{
				// Keeps the administrator marker from being saved into the name.
				if ( ( "" + aValue ).startsWith( "* " ) )
				{
					aValue = ( "" + aValue ).substring( 2 );
				}
				auth.setName( "" + aValue );
				// Lets observers, including this panel, refresh and re-sort after the rename.
				authors.notifyObservers();
				bankManager.setChanged( true );
			}
			else
			{
				//Author doesn't have rights
				JOptionPane.showMessageDialog(AuthorPanel.this,
						"You do not have rights to update this User", "ETS Authentication",
						JOptionPane.ERROR_MESSAGE );
			}
		}
	}

	public Set getSelectedAuthors()
	{
		// A set, so each author appears once whatever rows map to it. Order is not kept.
		Set s = new HashSet( 2 );

		int[] rows = this.authorTable.getSelectedRows();
		int row;
		for ( int aIndex : rows )
		{
			row = this.sortedModel.toModelIndex( aIndex );

			s.add( this.authorList.get( row ) );
		}
		return s;
	}

	public static void showDemo( String[] args ) throws Exception
	{

		QuestionBank bank = new QuestionBank("asdf", true, null, 1, 26);
		
		JFrame frame = new JFrame();
		frame.setTitle( "asdf" );
		frame.setSize( 400, 400 );

		AuthorPanel panel = new AuthorPanel( bank );
		if ( DialogUtil.showDialog( frame, panel, "Authors", null ) )
		{
			// Do what you want with the selected authors

			Set set = panel.getSelectedAuthors();
			System.out.println( set );
		}
		// Ends the JVM whether the dialog was confirmed or not.
		System.exit( 0 );
	}
}
