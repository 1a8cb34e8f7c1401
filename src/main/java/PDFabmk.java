/*
 * Copies every page of a source PDF into a new PDF and adds a bookmark outline read from a text
 * file, either from a Swing window or, given three command-line arguments, without showing the
 * window. The window's three path fields are filled by file choosers or by drag and drop, and the
 * add button calls putBMK. putBMK first calls readData, which parses the text file into the shared
 * static arrays pageNum, pageLevel and contents and into the info strings; it then imports the
 * pages one at a time and hangs outline entries on matching pages. All state is static, so
 * readData resets np and the info strings at the start of each run.
 */
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PDFabmk extends JFrame implements ActionListener{
	/**
	 * Capacity of the three bookmark arrays, which are indexed by np.
	 */
	final static int MAXPAGE=10000;
	static JButton btorg, btidx,btdst,btgo;
	static JTextField tforg, tfidx, tfdst;
	/**
	 * Holds the last chooser directory or the last dropped file; an empty path makes the choosers
	 * open at their default location.
	 */
	static File cpath=new File("");
	static JCheckBox cbshow=new JCheckBox("起動時にしおりを表示させる",true);
	static JProgressBar pbar= new JProgressBar(1,100);
	static String title= new String("");
	static String subtitle= new String("");
	static String author= new String("");
	static String keywords= new String("");
	static String creator= new String("");
	/**
	 * Number of parsed bookmark entries; the same index in pageNum, pageLevel and contents
	 * describes one entry.
	 */
	static int np;
	static int[] pageNum=new int[MAXPAGE];
	static int[] pageLevel=new int[MAXPAGE];
	static String[] contents=new String[MAXPAGE];
	public static void main(String args[]){
		// The window is built even for command-line runs, because the constructor creates the
		// fields that the drop targets, putBMK's progress bar and the check box rely on.
		PDFabmk testWin = new PDFabmk();
		testWin.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		testWin.setBounds(10,10,360,220); 
		testWin.setTitle("PDF add Bookmark");
		new DropTarget(tforg,new dtAdapter(tforg));
		new DropTarget(tfidx,new dtAdapter(tfidx));
		new DropTarget(tfdst,new dtAdapter(tfdst));
		// Arguments are the source PDF, the bookmark file and the output path; a missing input or
		// a failed run exits with status 1.
		if(args.length==3) {
			if(!(new File(args[0])).exists()) {
				System.out.println("Error: "+args[0]+" は存在しません。"); System.exit(1);
			}
			if(!(new File(args[1])).exists()) {
				System.out.println("Error: "+args[1]+" は存在しません。"); System.exit(1);
			}
			if(!putBMK(args[0],args[1],args[2],true)) System.exit(1);
			System.exit(0);
		}
		else testWin.setVisible(true);
	}
	/**
	 * Puts the path of a dropped file into its field; when several files are dropped, the last one
	 * stays in the field and in cpath.
	 */
	private static class dtAdapter extends DropTargetAdapter{
		private JTextField x;
		dtAdapter(JTextField x){
			super();
			this.x=x;
		}
		@Override
		public void drop(DropTargetDropEvent e) {
			try {
				Transferable tr=e.getTransferable();
				DataFlavor[] flavors=tr.getTransferDataFlavors();
				for(int i=0;i<flavors.length;i++) {
					if(flavors[i].isFlavorJavaFileListType()) {
						e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
						List listOfFiles= (List)tr.getTransferData(flavors[i]);
						for(int j=0;j<listOfFiles.size();j++){
							cpath=(File)listOfFiles.get(j);
							x.setText(cpath.getAbsolutePath());
						}
					}
				}
			}
			catch(IOException io) {
				io.printStackTrace();
			}
			catch(UnsupportedFlavorException ufe) {
				ufe.printStackTrace();
			}
			finally{
				// The drop is reported as complete even when reading the transfer data threw.
				e.dropComplete(true);
			}
		}
	}
	PDFabmk(){
		Panel mainPanel, sub[]=new Panel[4];
		JLabel title[]=new JLabel[3]; 
		getContentPane().setLayout(new GridLayout(6,1));
		sub[0]=new Panel();
		sub[0].setLayout(new FlowLayout());
		title[0]=new JLabel("元PDFファイル");
		title[0].setPreferredSize(new Dimension(100,25));
		sub[0].add(title[0]);
		tforg=new JTextField("",15); sub[0].add(tforg);
		btorg=new JButton("参照"); btorg.addActionListener(this); 
		btorg.setPreferredSize(new Dimension(60,25));
		sub[0].add(btorg);
		getContentPane().add(sub[0]);
		sub[1]=new Panel();
		sub[1].setLayout(new FlowLayout());
		title[1]=new JLabel("しおりファイル");
		title[1].setPreferredSize(new Dimension(100,25));
		sub[1].add(title[1]);
		tfidx=new JTextField("",15); sub[1].add(tfidx);
		btidx=new JButton("参照"); btidx.addActionListener(this);
		sub[1].add(btidx);
		getContentPane().add(sub[1]);
		sub[2]=new Panel();
		sub[2].setLayout(new FlowLayout());
		title[2]=new JLabel("保存先ファイル");
		title[2].setPreferredSize(new Dimension(100,25));
		sub[2].add(title[2]);
		tfdst=new JTextField("",15); sub[2].add(tfdst);
		btdst=new JButton("参照"); btdst.addActionListener(this);
		sub[2].add(btdst);
		getContentPane().add(sub[2]);
		getContentPane().add(cbshow);
		sub[3]=new Panel();
		sub[3].setLayout(new FlowLayout());
		pbar.setValue(0); pbar.setPreferredSize(new Dimension(140,25));
		sub[3].add(pbar);
		btgo=new JButton("しおり追加"); btgo.addActionListener(this); 
		btgo.setPreferredSize(new Dimension(140,25)); sub[3].add(btgo);
		getContentPane().add(sub[3]);
		mainPanel=new Panel();
		mainPanel.setLayout(new FlowLayout());
		mainPanel.add(new JLabel("   ver. 1.00  by T.Sato 2011/01/28",JLabel.RIGHT));
		getContentPane().add(mainPanel);
	}
	// bookmark line: page number, then spaces/tabs whose count gives the level, then the heading
	static void getContents(String str){
		int i, sp, n;
		for(i=n=0; i<str.length() && str.charAt(i)>='0' && str.charAt(i)<='9';i++)
			n=n*10+"0123456789".indexOf(str.charAt(i));
		pageNum[np]=n;
		for(sp=0; i<str.length() && (str.charAt(i)==' '||str.charAt(i)=='\t');i++) sp++;
		pageLevel[np]=sp-1;
		contents[np++]=str.substring(i);
	}
	// lines starting with t/s/a/k/c set document info, 'o' shows the outline on open, digits give bookmarks
	static void readData(String fname, boolean fg) throws IOException{
		title=""; subtitle=""; author=""; keywords=""; creator="";
		boolean optShow=false;
		np=0;
		try{
			FileReader fr=new FileReader(fname);
			BufferedReader br=new BufferedReader(fr);
			String str;
			while((str=br.readLine())!=null){
				if(str.equals("")) continue;
				switch(str.charAt(0)){
				case 't': 
					title=str.substring(2); break;
				case 's': 
					subtitle=str.substring(2); break;
				case 'a': 
					author=str.substring(2); break;
				case 'k': 
					keywords=str.substring(2); break;
				case 'c': 
					creator=str.substring(2); break;
				case 'o':
					// The 'o' line only counts in command-line runs (fg true). In those runs the
					// check box is then set to whether such a line appeared, which putBMK reads
					// later.
					if(fg) optShow=true;
					break;
				default:
					if(str.charAt(0)>='1' && str.charAt(0)<='9') getContents(str);
				}
			}
			br.close(); fr.close();
			if(fg) cbshow.setSelected(optShow);
		}
		catch(IOException i){
			// putBMK reports the failure and stops the run.
			throw i;
		}
	}
	/**
	 * bmk[k] holds the latest outline entry at level k, so each level-k entry becomes a child of
	 * the most recent level k-1 entry. Returns true on success and false after any reported
	 * failure.
	 */
	static boolean putBMK(String fname, String fidx, String spath,boolean fg){
		PdfOutline[] bmk=new PdfOutline[100];
		FileOutputStream fos=null;
		// ".pdf" is appended unless the name already ends with it, ignoring case; names shorter
		// than four characters fail regionMatches and also get the suffix.
		if(!spath.regionMatches(true,spath.length()-4,".pdf",0,4)) 
			spath+=".pdf";
		pbar.setStringPainted(false);
		try{
			readData(fidx,fg);
			PdfReader reader = new PdfReader(fname);
			int n = reader.getNumberOfPages();

			Map<String,String> info=reader.getInfo();
			// Page 1's size only opens the document; each page's own size is set inside the loop.
			Document document = new Document(reader.getPageSize(1));
			PdfWriter writer=PdfWriter.getInstance(document, fos=new FileOutputStream(spath));
			document.open();
			// Non-empty values from the bookmark file win; empty ones fall back to the source
			// PDF's info dictionary, and to "" where neither has the value.
			document.addTitle(!title.equals("")?title:info.getOrDefault("Title",""));
			document.addAuthor(!author.equals("")?author:info.getOrDefault("Author",""));
			document.addSubject(!subtitle.equals("")?subtitle:info.getOrDefault("Subject",""));
			document.addKeywords(!keywords.equals("")?keywords:info.getOrDefault("Keywords",""));
			document.addCreator(!creator.equals("")?creator:info.getOrDefault("Creator",""));
			if(cbshow.isSelected()) writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
			PdfContentByte cb = writer.getDirectContent();
			// paintImmediately is needed because the copy runs on the calling thread, which in the
			// window is the event thread, so ordinary repaints would wait until the run ends.
			pbar.setMaximum(n); pbar.setValue(0);pbar.paintImmediately(pbar.getVisibleRect());
			for (int i = 1; i <= n; i++) {
				// The size must be set before newPage so that the new page takes the source page's
				// dimensions.
				document.setPageSize(reader.getPageSize(i));
				document.newPage();
				pbar.setValue(i);pbar.paintImmediately(pbar.getVisibleRect());
				PdfImportedPage page = writer.getImportedPage(reader, i);
				for(int j=0;j<np;j++){
					if(pageNum[j]==i) {
						PdfDestination dest=new PdfDestination(PdfDestination.FITH);
						if(pageLevel[j]==0) bmk[0]=new PdfOutline(cb.getRootOutline(),dest,contents[j]);
						else if(bmk[pageLevel[j]-1]==null) {
							JOptionPane.showMessageDialog(null,"「"+contents[j]+"」の上のレベルの見出しがありません","処理を中断します",JOptionPane.INFORMATION_MESSAGE);
							pbar.setValue(0);
							fos.close();
							return false;
						}
						else bmk[pageLevel[j]]=new PdfOutline(bmk[pageLevel[j]-1],dest,contents[j]);	
						// Only the first entry in file order for a page is added; a later entry
						// with the same page number is never reached.
						break;
					}
				}
				// The imported page is drawn unscaled at the origin on a page sized like the
				// source's page.
				cb.addTemplate(page, 1f, 0, 0, 1f, 0, 0);
			}
			// Closing the document writes the pages and the outline tree to the output file.
			document.close();
			pbar.setStringPainted(true);
			pbar.setString("処理完了");
		}
		catch(Exception e){
			// A failed run closes the output file and, in the window, tells the user.
			e.printStackTrace();
			try{ if(fos!=null) fos.close(); }catch(IOException x){}
			// Command-line runs (fg true) only print the stack trace; the window also shows the
			// error text.
			if(!fg) JOptionPane.showMessageDialog(null,e.toString(),"処理を中断します",JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
	@Override
	public void actionPerformed(ActionEvent e){
		JFileChooser fc;
		if(e.getSource().equals(btorg)){
			if(cpath.getPath().equals("")) fc=new JFileChooser();
			else fc=new JFileChooser(cpath);
			FileNameExtensionFilter filter=new FileNameExtensionFilter("PDF document (*.pdf)", "pdf");
			fc.addChoosableFileFilter(filter);
			if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
				cpath=fc.getCurrentDirectory();
				tforg.setText(fc.getSelectedFile().getPath());
			}
		}
		else if(e.getSource().equals(btidx)){
			if(cpath.getPath().equals("")) fc=new JFileChooser();
			else fc=new JFileChooser(cpath);
			FileNameExtensionFilter filter=new FileNameExtensionFilter("Text document (*.txt)", "txt");
			fc.addChoosableFileFilter(filter);
			if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
				cpath=fc.getCurrentDirectory();
				tfidx.setText(fc.getSelectedFile().getPath());
			}
		}
		else if(e.getSource().equals(btdst)){
			if(cpath.getPath().equals("")) fc=new JFileChooser();
			else fc=new JFileChooser(cpath);
			FileNameExtensionFilter filter=new FileNameExtensionFilter("PDF document (*.pdf)", "pdf");
			fc.addChoosableFileFilter(filter);
			if(fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION){
				cpath=fc.getCurrentDirectory();
				tfdst.setText(fc.getSelectedFile().getPath());
			}
		}
		else if(e.getSource().equals(btgo)){
			if(tforg.getText().equals("")) {
				JOptionPane.showMessageDialog(this,"元PDFファイルを指定してください","処理ができません",JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if(tfidx.getText().equals("")) {
				JOptionPane.showMessageDialog(this,"しおりファイルを指定してください","処理ができません",JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if(tfdst.getText().equals("")) {
				JOptionPane.showMessageDialog(this,"保存先ファイルを指定してください","処理ができません",JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Only OK on the overwrite prompt replaces an existing file; the name is checked with
			// ".pdf" appended as putBMK does.
			String spath=tfdst.getText();
			// The same suffix rule as in putBMK is applied here, so the existence check looks at
			// the file that will actually be written.
			if(!spath.regionMatches(true,spath.length()-4,".pdf",0,4)) spath+=".pdf";
			if((new File(spath)).exists())
				if(JOptionPane.showConfirmDialog(this,"上書きをしても良いのですか？","保存先ファイルが既に存在します",JOptionPane.OK_CANCEL_OPTION,JOptionPane.ERROR_MESSAGE)!=JOptionPane.OK_OPTION) return;
			// The raw field text is passed because putBMK appends ".pdf" itself; errors are shown
			// by putBMK, so the return value is not needed here.
			putBMK(tforg.getText(),tfidx.getText(),tfdst.getText(),false);
		}
	}
}
