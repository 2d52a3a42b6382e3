package app.telvenix.ui;

import app.model.Image;
import app.model.QuestionBank;
import app.ui.AuthorCollection;
import app.ui.BaseTableModel;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.ExtensionFileFilter;
import app.ui.ImageListPanel;
import app.ui.RowSorter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
   This class displays a list of images available in an author collection and allows

   selection of one or more, as well as the creation and deletion of new images.
*/
public class ImagePanel extends BasePanel implements ActionListener, ListSelectionListener {

    /* UI components */
    JTable table;
    JButton addButton;
    JButton removeButton;
    ImageTableModel tableModel;
    RowSorter rowMapper;

    /** The AuthorCollection that we display images from */
    AuthorCollection images;

    /** The QuestionBank that may contain these images */
    QuestionBank imageOwner;

    /* The Map used to hold the images */
    HashMap imageMap;
    ArrayList imageList;

    Comparator nameComparator;

    /* The panel that displays the currently-selected image */
    ImageListPanel imageView;

    /* Scrollbar for the table */
    JScrollPane tableScroll;

    /* The last selected row in the table */
    int lastSelectedRow = -1;

    /* Should we suppress handling selection events? */
    boolean suppressSelection = false;

    /** The shared file chooser used for picking image files. */
    public static JFileChooser fileChooser = new JFileChooser();

    static {
        /* Fill in the file types we want when looking for an image file */
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension( "jpg");
        filter.addExtension( "gif");
        filter.setDescription( "JPG & GIF Images");
        // The chooser opens with this filter as its default.
        fileChooser.setFileFilter(filter);
    }

    /**
       Create a new ImagePanel showing the images of the given

       QuestionBank.
    */
    public ImagePanel(QuestionBank owner) {
        // create components
        tableModel = new ImageTableModel();
        // The table displays through rowMapper rather than tableModel directly, so every selected
        // row index is in sorter order.
        rowMapper = new RowSorter(tableModel);
        table = ComponentFactory.createTable(rowMapper);
        rowMapper.attachHeader( table.getTableHeader());

        imageView = new ImageListPanel();
        imageView.addMouseListener( new MouseAdapter() {
                public void mouseClicked( MouseEvent e) {
                    if( e.getClickCount() == 2) {
                        handleDoubleClick( e);
                    }
                }
            });;

        nameComparator = new Comparator() {
                public int compare( Object o, Object o1) {
                    Image i = (Image)o;
                    Image i1 = (Image)o1;
                    // String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
                    return i.getName().compareTo( i1.getName());
                }
            };

        tableScroll = new JScrollPane( table);
        tableScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        tableScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);


        addButton = ComponentFactory.createButton( "Add New");
        addButton.setMnemonic('A');
        addButton.setToolTipText("Add a new Image");

        removeButton = ComponentFactory.createButton( "Remove");
        removeButton.setMnemonic('R');
        removeButton.setToolTipText("Remove selected Image");

        // add listeners
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        // Multiple rows may be selected for Remove and getSelectedImages, even though the view
        // shows only a single image.
        table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnSelectionAllowed( false);
        table.getSelectionModel().addListSelectionListener( this);

        // layout components on panel
        layoutComponents();
        // This must follow table creation because it calls update, which fires a data change on
        // tableModel. Until then, imageMap is null and the table has no rows.
        setImageOwner( owner);
    }

    /**
       Change the set of images being displayed.
    */
    public void setImageOwner( QuestionBank owner) {
        // remove as observer from old
        if( imageOwner != null) {
            // On the first call, from the constructor, there is no previous collection to detach
            // from. Later calls stop the old bank's updates from rebuilding this panel.
            images.deleteObserver( this);
        }
        // and add a listener to the new images
        imageOwner = owner;
        images = owner.getImgs();
        images.addObserver( this);
        // and redraw the list
        update( images, null);
    }

    /**
       Layout the various components and set up their

       constraints.
    */
    private void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints constraints;

        // create constraints for labels
        // they'll change gridy as we go
        constraints = ComponentFactory.createConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);

        constraints.anchor = GridBagConstraints.WEST;
        add( ComponentFactory.createLabel( "Images"), constraints);

        constraints = ComponentFactory.createConstraints( 0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.BOTH);
        add( tableScroll, constraints);
        tableScroll.setPreferredSize( new Dimension( 400, 100));

        constraints = ComponentFactory.createConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        add( ComponentFactory.createLabel( "Image View"), constraints);

        constraints = ComponentFactory.createConstraints( 0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.BOTH);
        add( ComponentFactory.createScrollPane( imageView), constraints);

        constraints = ComponentFactory.createConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        add( addButton, constraints);
        constraints = ComponentFactory.createConstraints( 1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        add( removeButton, constraints);

        // Automatic resizing is off so the widths below hold. The ID column stays between 30 and
        // 40 pixels, and the Name column starts at 300.
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF);

        TableColumn tcol = table.getColumnModel().getColumn( 0);
        tcol.setMinWidth( 30);
        tcol.setMaxWidth( 40);
        tcol.setPreferredWidth( 30);
        tcol = table.getColumnModel().getColumn( 1);
        tcol.setPreferredWidth( 300);
    }

    /**
       Handle the table selection.
    */
    public void valueChanged( ListSelectionEvent e) {

        int[] selectedRows = table.getSelectedRows();

        // ignore multiple interval selections!
        // they lose the synchronization between the selected images...
        if( !e.getValueIsAdjusting() && selectedRows.length <= 1 ) {
            int curRow = table.getSelectedRow();
            if( curRow != lastSelectedRow) {
                // After a removal, the old row can lie past the end of the shrunken list. It is
                // then not converted, and the view is just cleared.
                if( lastSelectedRow < imageList.size()) {
                    // Table rows are view indexes of the sorter and must go through toModelIndex
                    // before indexing imageList. A -1, meaning no row, is passed through
                    // unconverted.
                    showSelectedImage( (lastSelectedRow  == -1 ? -1 : rowMapper.toModelIndex( lastSelectedRow)),
                                       (curRow == -1 ? -1 : rowMapper.toModelIndex( curRow)));
                } else {
                    // must be clearing
                    imageView.setImageData( null);
                }
            }
            // This row is kept in view order, so the next event can tell whether the selection
            // actually moved.
            lastSelectedRow = curRow;
        } else if( selectedRows.length > 1) {
            // clear the view
            imageView.setImageData( null);
        }
    }

    /**
       Handle the Add and Remove buttons.
    */
    public void actionPerformed(ActionEvent e) {
        if( e.getSource() == addButton ) {

            String newImageName =
                JOptionPane.showInputDialog(this, "Please enter the new Image name", "");

            if( newImageName == null || newImageName.trim().length() == 0) {
                return;
            }

            // The new image is created before the file is chosen. A cancelled or failed load
            // leaves it without loaded data, but it is still added below.
            Image newImage = imageOwner.createNewImg( newImageName);
            // load the image
            loadImageFile( newImage);

            // try to preserve the current selection
            int selRow = table.getSelectedRow();
            Image selectedImage = null;
            if( selRow != -1) {
                // The selected Image is captured before the add because the insert re-sorts
                // imageList. Adding "Apple" ahead of "Banana" moves Banana from model index 0 to
                // 1.
                selectedImage = (Image)imageList.get( rowMapper.toModelIndex( selRow));
            }

            // While this flag is set, showSelectedImage ignores the selection events raised as the
            // table refreshes during the add.
            suppressSelection = true;
            // now add it to the question bank (which will fire off an image update)
            imageOwner.addNewImage( newImage);

            suppressSelection = false;
            // and try to restore the selection
            int saveSelectedRow = -1;
            if( selectedImage != null) {
                // This is a model index into the rebuilt list, or -1 if the image is no longer
                // present.
                saveSelectedRow = imageList.indexOf( selectedImage);
            }
            if( selectedImage != null) {
                showSelectedImage( -1, saveSelectedRow);
                selectImages( Collections.singleton( selectedImage));
            }
        } else if( e.getSource() == removeButton) {
            // confirm removal of images
            int result = JOptionPane.showConfirmDialog
                ( this,
                  "Are you sure you want to remove this Image?",
                  "Remove Image",
                  JOptionPane.YES_NO_OPTION );
            if( result == JOptionPane.YES_OPTION ) {
                // remove selected images
                Set images = getSelectedImages();

                // follow the selection stuff
                suppressSelection = true;
                // The set was gathered before any removal, because each removal can rebuild
                // imageList and shift the selected rows.
                for( Iterator i = images.iterator(); i.hasNext(); ) {
                    Image image = (Image)i.next();
                    imageOwner.removeImage( image);
                }
                suppressSelection = false;
            }
        }
    }

    /**
       Called when the selection changes in the image table.
    */
    private void showSelectedImage( int lastSelectedRow, int selectedRow) {
        if( suppressSelection) {
            return;
        }
        if( lastSelectedRow == -1) {
            // nothing was selected before
            if( selectedRow != -1) {
                // something is now selected
                Image image = (Image)imageList.get( selectedRow);
                // add it to the image view
                imageView.setImageData( image.getData());
            }
        } else {
            // something was selected
            if( selectedRow != -1) {
                // and something is still selected
                // load the new one into the image panel
                Image image = (Image)imageList.get( selectedRow);
                // add it to the image view
                imageView.setImageData( image.getData());
            } else {
                // was selected but nothing is now
                // must be removing
                // clear the image panel
                imageView.setImageData( null);
            }
        }
    }

    /**
       The update method for the Observable interface.

       Fired off when one or more images are added/removed
       to the image source.
    */
    public void update(Observable o, Object arg) {
        images = (AuthorCollection)o;
        // getRowCount reads imageMap while getValueAt reads imageList. Both are rebuilt here
        // together, so their sizes always match.
        imageMap = (HashMap) images.getItem();
        // imageList is rebuilt and re-sorted by name on every update, so a model index is only
        // valid until the next change to the collection. Hold Image objects, not indexes, across
        // an update.
        imageList = new ArrayList( imageMap.values());
        Collections.sort( imageList, nameComparator);
        tableModel.fireTableDataChanged();
    }

    /**
       Get a Set of the selected Images held by this ImagePanel.
    */
    public Set getSelectedImages() {
        // get'em
        Set result = new HashSet( 2);
        // Collecting into a HashSet drops the table order of the selection.
        int[] selectedRows = table.getSelectedRows();
        for( int i=0; i<selectedRows.length; ++i ) {
            // Selected view rows are mapped back to model order before indexing imageList.
            int actualIndex = rowMapper.toModelIndex( selectedRows[ i]);
            Image u = (Image)imageList.get( actualIndex);
            result.add(u);
        }
        return result;
    }

    /**
       Select the images in the given set
    */
    public void selectImages( Set s) {
        if( s == null) {
            return;
        }

        // Each image is added to the existing selection, which is never cleared first.
        for( Iterator i = s.iterator(); i.hasNext( ); ) {
            Image cur = (Image) i.next();
            // find the list index of this image
            int listIndex = imageList.indexOf( cur);
            // and convert to current table order
            int rowIndex = rowMapper.toViewIndex( listIndex);
            // add it to the selection
            table.getSelectionModel().addSelectionInterval( rowIndex, rowIndex);
        }
    }

    /**
       Select the images in the given array. Null items are skipped
    */
    public void selectImageArray( Image[] as) {

        if( as == null) {
            return;
        }

        for( int j=0; j<as.length; ++j ) {
            Image cur =as[ j];
            if( cur != null ) {
                // find the list index of this image
                int listIndex = imageList.indexOf( cur);
                // and convert to current table order
                int rowIndex = rowMapper.toViewIndex( listIndex);
                // add it to the selection
                table.getSelectionModel().addSelectionInterval( rowIndex, rowIndex);
            }
        }
    }

    /**
       Handle double clicks on the image view -- reload the

       selected image from a file
    */
    public void handleDoubleClick( MouseEvent e) {
        int selectedRow = table.getSelectedRow();
        if( selectedRow == -1) {
            return;
        }
        // With several rows selected, getSelectedRow gives the lowest one, so that image is the
        // one reloaded.
        Image img = (Image)imageList.get( rowMapper.toModelIndex( selectedRow));
        if( img != null) {
            loadImageFile( img);
            // add it to the image view
            imageView.setImageData( img.getData());
        }
    }

    /**
       Load a disk image file into the given Image
    */
    private void loadImageFile( Image image) {
        // ask for a file-to-load
        String file = chooseImageFile( this);
        if( file == null) {
            // user cancelled
            return;
        }
        // read it in
        byte[] data = null;
        try {
            FileInputStream fis = new FileInputStream( file);
            // The array is sized from available(), so an empty file yields zero bytes and is
            // reported below instead of being stored.
            data = new byte[ fis.available()];
            fis.read( data);
            // and close it
            fis.close();
        } catch( Exception e) {
            JOptionPane.showMessageDialog( this,
                                           "Unable to open File " + file + ".",
                                           "Select Image file",
                                           JOptionPane.ERROR_MESSAGE);
            return;
        }

        // On an empty read the image keeps its previous data.
        if( data == null || data.length == 0 ) {
            JOptionPane.showMessageDialog( this,
                                           "Unable to read File " + file + ".",
                                           "Select Image file",
                                           JOptionPane.ERROR_MESSAGE);
        } else {
            image.setData( data);
            imageOwner.setChanged( true);
        }
    }

    /**
       Show a file chooser and ask for a image file to read in

       Returns null if cancelled or any other failure
    */
    public static String chooseImageFile( Component c) {

        // Only files can be picked. A directory or a path that does not exist still makes this
        // return null.
        fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY);

        int reply = fileChooser.showOpenDialog( c);
        if( reply == JFileChooser.APPROVE_OPTION) {

            String fname = "";

            File file = fileChooser.getSelectedFile();

            if( file.exists()) {
                if( file.isDirectory()) {
                    return null;
                } else {

                    try {
                        // The path is made canonical. If that throws an exception, the choice is
                        // treated as a failure and null is returned.
                        fname = file.getCanonicalPath();
                    } catch( Exception e) {
                        return null;
                    }
                    return fname;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
       Test code for images
    */
    public static void showTestDialog(String[] args) throws Exception {
        QuestionBank bank = new QuestionBank( "asdf", true, null, 1, 26);

        JFrame j = new JFrame();
        j.setTitle( "asdf");
        j.setSize( 400, 400);

        ImagePanel panel = new ImagePanel( bank);

        boolean b = DialogUtil.showDialog(j, panel, "Images", null);

        if( b ) {
            // print out results
            Set images = panel.getSelectedImages();
                System.out.println( images);
        }
        // This ends the whole JVM, so it suits only standalone testing.
        System.exit( 0);
    }

    /**
       A TableModel listing the images by ID and name.
    */
    private class ImageTableModel extends BaseTableModel {

        // they're hard-coded here...
        String[] columnNames = { "ID", "Name" };

        /**
           Create a new ImageTableModel
        */
        public ImageTableModel() {
        }

        /**
           Get the name of a column
        */
        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
           Get the number of rows, i.e. the number of images

           in this TableModel
        */
        public int getRowCount() {
            // This is null before the first update.
            if( imageMap == null ) {
                return 0;
            }
            return imageMap.size();
        }


        /**
           Get the number of columns -- 2

           A: id
           B: name
        */
        public int getColumnCount() {
            return 2;
        }

        /**
           Get the value at a particular slot in the table

           Return two-column data, in order Id, Name
        */
        public Object getValueAt(int row, int col) {
            // The row here is a model index into the name-sorted imageList.
            Image image = (Image)imageList.get( row);
            if( col == 0) {
                // The numeric id is turned into a String for display.
                return image.getId() + "";
            } else {
                return image.getName();
            }
        }

        /**
           Check to see if an entry in the table is editable

           Only the Name is editable
        */
        public boolean isCellEditable(int row, int col) {
            if( col==1) {
                return true;
            } else {
                return false;
            }
        }


        /**
           Set the value at the given cell.

           An edit is being made.
        */
        public void setValueAt(Object aObj, int row, int col) {
            (  (Image)imageList.get( row)).setName( aObj + "");
            // A rename can change the sort order, and imageList is only re-sorted when update
            // runs.
            images.notifyObservers();
            // This marks the owning bank as modified.
            imageOwner.setChanged( true);
        }
    }

}
