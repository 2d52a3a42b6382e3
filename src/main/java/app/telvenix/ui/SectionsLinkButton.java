/*
 * Shows a clickable link that opens a section-picking dialog and then displays what was picked. A
 * click runs actionPerformed, which shows the shared SectionEditor through DialogUtil. Only when
 * that dialog returns true is the editor's selection copied into selectedSecs and the link text
 * rebuilt, one name per line, or set to "None" for an empty list. The demo main wires a similar
 * dialog into a frame.
 */
package app.telvenix.ui;

import app.ui.DialogUtil;
import app.util.AppGlobals;
import app.model.QuestionBank;
import app.model.Section;

import com.l2fprod.common.swing.JLinkButton;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;

public class SectionsLinkButton extends JLinkButton implements ActionListener
{

	ArrayList selectedSecs;
	QuestionBank bankManager;
	SectionEditor sectionSelector;

	public SectionsLinkButton( QuestionBank bm )
	{
		// The editor must exist before setBankManager runs, since that method calls setExam on it.
		sectionSelector = new SectionEditor(bm);
		setBankManager(bm);
		addActionListener( this );
		this.setText( "None" );
	}

	public void setBankManager( QuestionBank bm )
	{
		bankManager = bm;
		sectionSelector.setExam(bm);
	}

	public ArrayList getSelectedSections()
	{
		// Returns null until a dialog is first confirmed; a cancelled dialog leaves the previous
		// selection and text unchanged.
		return this.selectedSecs;
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		if ( DialogUtil.showDialog( this, sectionSelector, "Sections", null ) )
		{
			this.selectedSecs = sectionSelector.getSelectedSections();

			if ( selectedSecs.size() > 0 )
			{
				// HTML text puts one section name per line. Names are escaped, so they show as typed.
				String text = "<html>";
				Iterator itr = selectedSecs.iterator();
				while ( itr.hasNext() == true )
				{
					Section sec = (Section) itr.next();
					text += AppGlobals.escapeHtml(sec.getName()) + "<br>";
				}
				text += "</html>";
				this.setText( text );
			}
			else
			{
				this.setText( "None" );

			}

		}
	}

	public static void main( String[] args ) throws Exception
	{

		// The demo bank gets one section added so the selector has an entry to show.
		QuestionBank test = new QuestionBank("asdf", true, null, 1, 26);
		SectionEditor sp = new SectionEditor( test );

		Section s1 = test.createNewSection( "some section" );
		test.addNewSection( s1 );

		final JFrame frame = new JFrame();
		frame.setTitle( "asdf" );
		frame.setSize( 400, 400 );
		SectionsLinkButton linkButton = new SectionsLinkButton( test );
		frame.getContentPane().add( linkButton, BorderLayout.NORTH );
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		final JButton b = new JButton( "asdf" );
		frame.add( b, BorderLayout.SOUTH );
		b.addActionListener( new ActionListener()
		{

			@Override
			public void actionPerformed( ActionEvent e )
			{
				if ( DialogUtil.showDialog( frame, sp, "Sections", null ) )
				{
					sp.getSelectedSections();
				}
			}

		} );
		frame.setVisible( true );
	}
}
